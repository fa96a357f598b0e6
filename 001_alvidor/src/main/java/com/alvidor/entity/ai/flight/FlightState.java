/*
 * Holds one mob's flight state as plain public fields with no logic of its own; FlightPlan.explain
 * reads retryAt against the level's game time to report ticks left before retrying.
 */
package com.alvidor.entity.ai.flight;

/**
 * Состояние полёта моба.
 */
public final class FlightState {
    public enum Mode { NONE, TAKEOFF, ATTACK, PULL_UP, ORBIT, LANDING }

    public Mode mode = Mode.NONE;

    public float yaw;
    public float pitch;

    public boolean attitudeSet;

    public int takeoffTicks;

    public long rocketUntil;

    public int rocketsSpent;

    public int strikeCd;
    public int shotCd;
    public int pullUpTicks;

    public long retryAt;

    public int strikesLanded;

    public boolean lowRun;

    public int shotsFired;

    boolean raisedOwnRockets;
}
