package com.alvidor.client.limbo;

/**
 * Клиентный кэш числа смертей локального игрока.
 *
 * <p>Хранилище — int через volatile, без мьютекса.</p>
 */
public final class LocalRebirthCache {

    private static volatile int deaths = 0;

    private LocalRebirthCache() {}

    /** Установить число смертей. Отрицательные значения приводятся к 0. */
    public static void set(int newDeaths) {
        // Clamping keeps reborn() consistent: a negative count reads as zero deaths, never as a
        // rebirth.
        deaths = Math.max(0, newDeaths);
    }

    /** Текущее число смертей локального игрока. */
    public static int deaths() { return deaths; }

    /** {@code true} если хотя бы одна смерть. */
    public static boolean reborn() { return deaths > 0; }
}
