package com.alvidor.factions;

/**
 * Типы событий отряда. Каждый тип задаёт изменение отношений к фракции.
 */
public enum SquadEventType {
    /** Убийство NPC фракции */
    ENEMY_KILLED(-1),
    /** Победа в бою */
    BATTLE_VICTORY(-8),
    /** Помощь отряду */
    ALLY_ASSISTED(+3),
    /** Враждебное действие */
    HOSTILE_ACT(-5),
    /** Дипломатическое действие */
    DIPLOMATIC(+5);

    /**
     * Negative lowers relations and positive raises them; a BATTLE_VICTORY costs eight times a
     * single kill.
     */
    private final int relationDelta;

    SquadEventType(int relationDelta) {
        this.relationDelta = relationDelta;
    }

    public int getRelationDelta() {
        return relationDelta;
    }
}
