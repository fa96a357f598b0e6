package com.alvidor.mob;

import net.minecraft.core.BlockPos;

/**
 * Восприятие — результат {@link PerceptionSystem}. Моб НЕ сканирует мир
 * сам: поля пишет система, в свою фазу, по фиксированному радиусу.
 */
public final class Perception {

    /** Сколько своих рядом. Пишет {@link PerceptionSystem}. */
    public int allies;

    /** Сколько чужих рядом. Пишет {@link PerceptionSystem}. */
    public int enemies;

    /** Квадрат расстояния до ближайшего СВОЕГО. */
    public double nearestMateSq = Double.MAX_VALUE;

    /** Тик, когда {@code allies}/{@code enemies} подсчитаны. -1 — не было ни одного прохода. */
    public long surroundAt = -1L;

    /** Где цель видели последний раз. null — так и не видел. */
    public BlockPos lastSeenEnemyPos;
    /** Тик, когда {@link #lastSeenEnemyPos} был вписан. -1 — не видел. */
    public int lastSeenEnemyTick = -1;
    /** id цели, чей след. -1 — след пуст. */
    public int lastSeenEnemyId = -1;
}
