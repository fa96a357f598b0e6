package com.alvidor.entity.siege;

/** Роль бойца во время осады. */
public enum SiegeRole {
    NONE,
    WALL_SENTRY,
    GROUND_GUARD,
    SORTIE,
    REPAIR,
    SHELTER,
    FLEE;

    /** Неизвестное имя даёт {@link #NONE}. */
    public static SiegeRole fromString(String s) {
        // A null string is not caught here, because valueOf throws NullPointerException for it.
        // Names are case-sensitive.
        try { return valueOf(s); } catch (IllegalArgumentException e) { return NONE; }
    }
}
