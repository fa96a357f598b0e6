package com.alvidor.mount;

/**
 * Riding state stored on each horse: current ride speed, AI yaw and ride distance.
 */
public interface RiddenHorse {
    /**
     * All are read and written each tick by NpcRiding.drive.
     */
    float alvidor$rideSpeed();
    void alvidor$setRideSpeed(float v);
    /**
     * May be NaN; NpcRiding then uses the horse's own yaw.
     */
    float alvidor$aiYaw();
    void alvidor$setAiYaw(float v);
    float alvidor$rideDist();
    void alvidor$setRideDist(float v);
}
