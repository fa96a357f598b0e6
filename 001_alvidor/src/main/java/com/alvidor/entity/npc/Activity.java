/*
 * Lists the activities an NPC can take, each bound to a fixed TaskPriority: IDLE is FLUFF; FIGHT,
 * FLEE and FIRST_AID are URGENT; the rest are NON_URGENT.
 */
package com.alvidor.entity.npc;

public enum Activity {
    IDLE(TaskPriority.FLUFF),
    PATROL(TaskPriority.NON_URGENT),
    WANDER(TaskPriority.NON_URGENT),
    WORK(TaskPriority.NON_URGENT),
    TRADE(TaskPriority.NON_URGENT),
    REST(TaskPriority.NON_URGENT),
    SLEEP(TaskPriority.NON_URGENT),
    EAT(TaskPriority.NON_URGENT),
    TALK(TaskPriority.NON_URGENT),
    FOLLOW(TaskPriority.NON_URGENT),
    FIGHT(TaskPriority.URGENT),
    FLEE(TaskPriority.URGENT),
    FIRST_AID(TaskPriority.URGENT);

    private final TaskPriority priority;

    Activity(TaskPriority p) { this.priority = p; }
    public TaskPriority priority() { return priority; }
}
