package com.alvidor.entity.ai.flight;

import com.alvidor.util.Pace;

/**
 * Состояние полёта моба.
 */
public final class FlightState {

    public enum Mode {
        NONE,
        /** Взлёт. */
        TAKEOFF,
        /** Заход на цель. */
        ATTACK,
        /** Выход из пике. */
        PULL_UP,
        /** Круги над целью. */
        ORBIT,
        /** Сопровождение лидера. */
        ESCORT,
        /** Посадка. */
        LANDING
    }

    /**
     * A fresh state starts with no flight mode.
     */
    public Mode mode = Mode.NONE;

    public float yaw, pitch;
    public boolean attitudeSet;
    public int takeoffTicks;
    public long rocketUntil;

    public final Pace enginePace = new Pace();
    public int rocketsSpent;
    public int strikeCd;
    public int shotCd;
    /** Сколько тиков ещё тянуть вверх. */
    public int pullUpTicks;
    /**
     * This is an absolute game time. explain() shows the ticks left until it, never below 0.
     */
    public long retryAt;
    public int strikesLanded;
    public boolean lowRun;
    public int shotsFired;
    boolean raisedOwnRockets;

}
