package com.alvidor.entity;

/**
 * Единый учёт ПРИЧИН, по которым моб остановлен. Источники встречаются и
 * пересекаются: например, нокаутированный моб на лечении — это
 * {@code KNOCKED_OUT} + {@code MED_REST}.
 * Каждый снимает СВОЮ причину, возобновляет AI реально только пустой набор.
 *
 * Переживание релоада — в самой причине: постоянный дебаг-сон и витрина
 * переживают его, временные причины — нет.
 */
public final class AiSuspension {

    public enum Reason {
        KNOCKED_OUT, CAGED, MED_REST, CARRIED, SIEGE_GUNNER,
        MARCHING, SIM_WANDER,
        SHOWCASE, DEBUG;

        /**
         * Пережить релоад: постоянный дебаг-сон — да, куклы витрины — да,
         * временные — нет.
         */
        public boolean survivesReload() {
            return this == SHOWCASE || this == DEBUG;
        }
    }

    /**
     * Reasons form a set, not counters: two sources suspending with the same reason share one
     * entry, and the first resume of that reason clears it for both.
     */
    private final java.util.Set<Reason> reasons = java.util.EnumSet.noneOf(Reason.class);

    /** true — до этого причин не было и AI реально выключается. */
    public boolean suspend(Reason reason) {
        // Emptiness is read before the add, so only the first reason reports true and a repeated
        // suspend with the same reason reports false.
        boolean wasFree = reasons.isEmpty();
        reasons.add(reason);
        return wasFree;
    }

    /** true — причина была И после её снятия набор опустел. Иначе false. */
    public boolean resume(Reason reason) {
        // Resuming a reason that is not held returns false even when the set is already empty, so
        // a stray resume never triggers a second AI restart.
        if (!reasons.remove(reason)) return false;
        return reasons.isEmpty();
    }

    /** Снять все причины разом. true — реально что-то снимал. */
    public boolean resumeAll() {
        if (reasons.isEmpty()) return false;
        reasons.clear();
        return true;
    }

    public boolean isSuspended() { return !reasons.isEmpty(); }
    public boolean has(Reason reason) { return reasons.contains(reason); }
    public int count() { return reasons.size(); }

    /** Снимок текущего набора причин. */
    public java.util.Set<Reason> reasons() {
        // Returns a copy, so callers cannot change the live set through it.
        return java.util.EnumSet.copyOf(reasons.isEmpty()
                ? java.util.EnumSet.noneOf(Reason.class) : reasons);
    }

    @Override
    public String toString() {
        return reasons.isEmpty() ? "свободен" : reasons.toString();
    }
}
