/*
 * Three priority levels, declared as URGENT, NON_URGENT, FLUFF.
 */
package com.alvidor.entity.npc;

public enum TaskPriority {

    URGENT,

    NON_URGENT,

    FLUFF
}
