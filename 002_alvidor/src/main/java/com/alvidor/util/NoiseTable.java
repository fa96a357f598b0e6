package com.alvidor.util;

/**
 * Постоянная 32-байтная таблица.
 */
public final class NoiseTable {
    private NoiseTable() {
    }

    /**
     * Возвращает новую копию таблицы: вызывающий может менять её, не портя значения для остальных.
     */
    public static byte[] table() {
        // Each call allocates a new 32-element array.
        return new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }
}
