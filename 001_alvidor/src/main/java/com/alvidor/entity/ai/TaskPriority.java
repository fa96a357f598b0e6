/*
 * Integer priorities for NPC tasks, where a larger number outranks a smaller one, from
 * self-defense at 100 down to civilian routine at 20.
 */
package com.alvidor.entity.ai;

/**
 * Приоритеты задач НПЦ: чем больше число, тем важнее задача.
 */
public final class TaskPriority {
    private TaskPriority() {}

    public static final int SELF_DEFENSE = 100;
    public static final int CRIMINAL = 95;
    public static final int INTRUDER = 90;
    public static final int WOUNDED = 85;

    public static final int GUNNER = 80;
    public static final int MEDEVAC = 70;
    public static final int SORTIE = 60;
    /**
     * COMBAT_POST and SIEGE_CREW share 50, so their values alone never rank one above the other.
     */
    public static final int COMBAT_POST = 50;
    public static final int SIEGE_CREW = 50;
    public static final int SETTLEMENT_DEFENSE = 45;
    public static final int ALERT = 40;
    public static final int SURVIVAL_FLEE = 35;
    public static final int CIVILIAN = 20;
}
