/*
 * Enumerates the behaviour roles an NPC brain can hold, including NONE.
 */
package com.alvidor.entity.npc;

public enum BehaviorRole {
    SOLDIER,
    FERAL,
    GUARD,
    PATROL,
    CITIZEN,
    TRADER,
    WANDERER,
    BANDIT,
    SLAVE,
    RECRUIT,
    ANIMAL,
    NONE
}
