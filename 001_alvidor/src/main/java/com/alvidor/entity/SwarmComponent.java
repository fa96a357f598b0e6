package com.alvidor.entity;

/** Per-entity swarm data: a circular slot plus hunter and obstacle state labels. */
public final class SwarmComponent {

    // Circular slot (if hasSlot, slotAngle + slotRadius are valid)
    private boolean slotActive      = false;
    /**
     * slotAngle and slotRadius are meaningful only while hasSlot() is true. clearSlot() leaves the
     * old values in place.
     */
    private double  slotAngle       = 0;
    private double  slotRadius      = 0;

    // Hunter state label
    private String hunterState      = "-";
    // Obstacle state label
    private String obstacleState    = "-";

    public boolean hasSlot()      { return slotActive; }
    public double  slotAngle()    { return slotAngle; }
    public double  slotRadius()   { return slotRadius; }

    /**
     * Both values are written before the flag is raised. Calling again simply replaces the slot.
     */
    public void setSlot(double angle, double radius) {
        slotAngle  = angle;
        slotRadius = radius;
        slotActive = true;
    }
    public void clearSlot()                          { slotActive = false; }

    /**
     * Stored as given with no check, so a null replaces the "-" default.
     */
    public void   setHunterState(String s)           { hunterState = s; }
    public String getHunterState()                   { return hunterState; }

    public void   setObstacleState(String s)         { obstacleState = s; }
    public String getObstacleState()                 { return obstacleState; }
}
