package com.alvidor.entity.ai;

import net.minecraft.core.BlockPos;

/**
 * Эскалация при отсутствии прогресса к цели: считает тики, за которые расстояние до goal
 * не сократилось, и по порогам выдаёт действие — перепостроить путь, выбрать другое место,
 * пробиваться физически, сдаться.
 */
public final class StuckEscalator {

    /** Минимальное сокращение дистанции, которое считается прогрессом. */
    private static final double PROGRESS = 1.5;
    private static final int T_REPATH = 100;     // ~5 c без прогресса
    private static final int T_ALT = 240;        // ~12 c
    private static final int T_PHYSICAL = 400;   // ~20 c
    private static final int T_GIVE_UP = 900;    // ~45 c
    /** На стадии PHYSICAL действие повторяется раз в столько тиков. */
    private static final int PHYSICAL_REPEAT = 40; // ~2 c

    public enum Action { NONE, REPATH, ALT_SPOT, PHYSICAL, GIVE_UP }

    /**
     * Only ever decreases until reset or a new goal.
     */
    private double bestDist = Double.MAX_VALUE;
    private int stuckTicks = 0;
    private int stage = 0;
    private BlockPos goal = null;

    public void reset() {
        bestDist = Double.MAX_VALUE;
        stuckTicks = 0;
        stage = 0;
        goal = null;
    }

    /** Вызывать каждый тик, когда есть активная цель. Возвращает действие на этот тик. */
    public Action tick(BlockPos currentGoal, double dist) {
        // новая цель — сброс
        if (!currentGoal.equals(goal)) {
            // goal is null at first, so the first call always lands here; currentGoal must not be
            // null.
            reset();
            // An immutable copy is stored, so a mutable position passed in can't change the stored
            // goal later.
            goal = currentGoal.m_7949_();
            bestDist = dist;
            return Action.NONE;
        }
        // есть прогресс — счётчики с нуля
        if (dist < bestDist - PROGRESS) {
            bestDist = dist;
            stuckTicks = 0;
            stage = 0;
            return Action.NONE;
        }
        stuckTicks++;
        // эскалация
        if (stage == 0 && stuckTicks >= T_REPATH) { stage = 1; return Action.REPATH; }
        if (stage == 1 && stuckTicks >= T_ALT)    { stage = 2; return Action.ALT_SPOT; }
        if (stage == 2 && stuckTicks >= T_PHYSICAL){ stage = 3; return Action.PHYSICAL; }
        if (stage == 3) {
            if (stuckTicks >= T_GIVE_UP) {
                stage = 4; return Action.GIVE_UP;
            }
            // Tick 400 returns from the stage-2 branch, so repeats come at 440, 480, … up to 880.
            if (stuckTicks % PHYSICAL_REPEAT == 0) return Action.PHYSICAL;
        }
        return Action.NONE;
    }
}
