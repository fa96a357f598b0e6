package com.alvidor.mob;

import net.minecraft.core.BlockPos;

/** Куда и зачем моб решил идти. */
public final class Intent {
    /** Ради чего идём. */
    public enum Reason {
        NONE,
        TRAVEL,
        PATROL,
        CARAVAN,
        RELIEF,
        RAID,
        WORK,
        FLEE,
    }

    private Reason reason = Reason.NONE;
    /** Цель (упакованный {@link BlockPos}) или {@link Long#MIN_VALUE}. */
    private long goal = Long.MIN_VALUE;
    /** Текущая вешка (упакованный {@link BlockPos}) или {@link Long#MIN_VALUE}. */
    private long waypoint = Long.MIN_VALUE;
    /** Номер текущей вешки. */
    private int step;
    /** Число вешек в маршруте. */
    private int steps;

    /** Этап, {@code -1} — нет. */
    private int stage = -1;

    /** Когда начат текущий этап. */
    private long stageSince;

    /** Где путь упёрся, или {@link Long#MIN_VALUE}. */
    private long blockedAt = Long.MIN_VALUE;

    public boolean isEmpty() {
        return reason == Reason.NONE;
    }

    public Reason reason() {
        return reason;
    }

    public long goal() {
        return goal;
    }

    /**
     * Leaves the waypoint, route, stage and blocked mark untouched.
     */
    public void set(Reason r, long goal) {
        this.reason = r;
        this.goal = goal;
    }

    public long waypoint() {
        return waypoint;
    }

    public boolean hasWaypoint() {
        return waypoint != Long.MIN_VALUE;
    }

    public void setWaypoint(long packed) {
        this.waypoint = packed;
    }

    public void route(int step, int steps) {
        this.step = step;
        this.steps = steps;
    }

    public int stage() {
        return stage;
    }

    public long stageSince() {
        return stageSince;
    }

    public void toStage(int s, long now) {
        stage = s;
        stageSince = now;
    }

    public void reportBlocked(long at) {
        blockedAt = at;
    }

    /** Упёрлись ли именно в текущую {@link #waypoint}; отметка сбрасывается. */
    public boolean takeBlocked() {
        // A block reported against an earlier waypoint is discarded here. Any call consumes the
        // mark.
        boolean b = blockedAt != Long.MIN_VALUE && blockedAt == waypoint;
        blockedAt = Long.MIN_VALUE;
        return b;
    }

    /** Не идём никуда. */
    public void clear() {
        // stageSince is kept, so it is only meaningful while stage is 0 or more.
        reason = Reason.NONE;
        goal = Long.MIN_VALUE;
        waypoint = Long.MIN_VALUE;
        steps = 0;
        step = 0;
        stage = -1;
        blockedAt = Long.MIN_VALUE;
    }

    @Override
    public String toString() {
        // A waypoint with no reason still prints, shown as NONE.
        if (isEmpty() && !hasWaypoint()) return "нет";
        StringBuilder sb = new StringBuilder();
        sb.append(reason);
        if (goal != Long.MIN_VALUE) sb.append(" → ").append(BlockPos.m_122022_(goal).m_123344_());
        if (steps > 0) sb.append(", вешка ").append(step).append(" из ").append(steps);
        if (stage >= 0) sb.append(", этап ").append(stage);
        sb.append(hasWaypoint() ? ", идёт к " + BlockPos.m_122022_(waypoint).m_123344_() : ", стоит");
        return sb.toString();
    }
}
