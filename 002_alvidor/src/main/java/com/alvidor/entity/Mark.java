package com.alvidor.entity;

/** Метка роли/статуса моба. */
public enum Mark {
    /**
     * The declaration order defines the int codes read by of(), so inserting a constant shifts
     * every code after it.
     */
    NONE, TRADER, LEADER, FACTION_LEADER, RECRUIT, TARGET, BARBER;

    /** {@code values()} аллоцирует массив на каждый вызов — кэш один на класс. */
    private static final Mark[] VALUES = values();

    /** Из int-кода (индекса); неверный → NONE. */
    public static Mark of(int ordinal) {
        // 0 maps to NONE either way; negative values and values from 7 up also give NONE. For
        // example, of(3) gives FACTION_LEADER.
        return ordinal > 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
    }

    /** Из имени константы ({@link #name}). Неверное → NONE. */
    public static Mark byName(String name) {
        for (Mark m : VALUES) if (m.name().equals(name)) return m;
        return NONE;
    }

    /** LEADER или FACTION_LEADER. */
    public boolean isLeader() {
        return this == LEADER || this == FACTION_LEADER;
    }
}
