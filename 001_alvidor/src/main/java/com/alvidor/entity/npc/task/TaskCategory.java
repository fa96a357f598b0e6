/*
 * Lists the categories an NPC task can belong to; declaration order fixes each constant's ordinal
 * and the order values() returns.
 */
package com.alvidor.entity.npc.task;

/**
 * Категории задач NPC.
 */
public enum TaskCategory {
    COMBAT,
    RANGED,
    MOVEMENT,
    GUARD,
    TOWN_LIFE,
    WORK,
    MEDICAL,
    DOORS_LOCKS,
    BUILDING,
    SLAVERY,
    POLICE_BOUNTY,
    CANNIBAL,
    KIDNAP,
    ANIMAL,
    LOOT_ITEMS,
    DIALOGUE,
    ORDER,
    MISC
}
