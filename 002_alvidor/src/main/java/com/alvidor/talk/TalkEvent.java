/*
 * Lists the occasions on which NPCs can speak, giving each constant a default Mood and an integer
 * priority that are fixed when the enum initialises. Callers read both values through public final
 * fields, and ambient() sorts constants into ambient ones (priority 0) and the rest. The listed
 * constants only use priorities 0 to 3 and the moods NORMAL, AGGRESSIVE and RAGE. Inserting or
 * reordering constants changes their ordinal() values.
 */
package com.alvidor.talk;

import com.alvidor.entity.KenshiMobSpeech.Mood;

/**
 * All the things NPCs talk about. Each lists its default Mood and a priority.
 */
public enum TalkEvent {

    // ===== Sight & social =====
    I_SEE_NEUTRAL_SQUAD(Mood.NORMAL, 0),
    /**
     * Of the three player sightings only this one is non-ambient; the neutral and ally sightings
     * sit at priority 0.
     */
    I_SEE_ENEMY_PLAYER(Mood.AGGRESSIVE, 2),
    I_SEE_ALLY_PLAYER(Mood.NORMAL, 0),
    I_SEE_ANIMAL_SQUAD(Mood.AGGRESSIVE, 1),
    I_SEE_RAGDOLL(Mood.NORMAL, 1),

    // ===== Stealth / building lines =====
    THIEF_CAUGHT_STEALING_FROM_ME(Mood.RAGE, 2),
    SHOO_FROM_MY_BUILDING(Mood.AGGRESSIVE, 1),
    /**
     * Priority 3 is the highest value in the enum, and every constant given 3 here also uses RAGE.
     */
    MARKED_FOR_DEATH(Mood.RAGE, 3),
    SCREAMING_TORTURE(Mood.RAGE, 3),
    UNLOCK_MY_CAGE_OR_SHACKLES(Mood.NORMAL, 2), // begging a player to unlock their cage / shackles
    /**
     * An unlock attempt scores 1, one below the begging line above it, though both keep the NORMAL
     * mood.
     */
    UNLOCK_MY_CAGE_ATTEMPT(Mood.NORMAL, 1),
    I_DEFEATED_SQUAD(Mood.AGGRESSIVE, 2),
    INTRUDER_FOUND(Mood.AGGRESSIVE, 2),

    // ===== Medical =====
    HEALING_OTHER_START(Mood.NORMAL, 1),
    BEING_HEALED_START(Mood.NORMAL, 1),
    HEALING_OTHER_FINISHED(Mood.NORMAL, 1),
    BEING_HEALED_FINISHED(Mood.NORMAL, 1),
    FIRSTAID_KIT_EMPTY(Mood.NORMAL, 1),

    // ===== Get-up / harassment =====
    GET_UP_PEACE(Mood.NORMAL, 1),
    GET_UP_FIGHT(Mood.AGGRESSIVE, 2),
    GET_UP_UNNECCESSARY_FIGHT(Mood.AGGRESSIVE, 2),
    HARRASSMENT_SHOUTS(Mood.AGGRESSIVE, 1),

    // ===== Talk lifecycle =====
    SPEECH_INTERRUPTED_ATTACKED_BY_TARGET(Mood.RAGE, 2),
    SPEECH_INTERRUPTED_ATTACKED_BY_STRANGERS(Mood.RAGE, 2),
    CONTRACT_JOB_ENDED(Mood.NORMAL, 1),
    BETRAYAL(Mood.RAGE, 3),

    // ===== Loot =====
    LOOTING_WEAPON_ONLY(Mood.NORMAL, 1),
    LOOTING_EVERYTHING(Mood.NORMAL, 1),

    // ===== Spotting / law =====
    I_SEE_UNIFORM_IMPOSTER(Mood.AGGRESSIVE, 2),
    ESCAPING_SLAVE_SPOTTED(Mood.AGGRESSIVE, 2),
    ESCAPED_EX_SLAVE_SPOTTED(Mood.AGGRESSIVE, 2),
    WITNESS_GENERIC_ASSAULT(Mood.AGGRESSIVE, 2),
    WITNESS_LOOTING_ALLY(Mood.AGGRESSIVE, 2),
    WITNESS_THIEF_OR_LOCKPICK(Mood.AGGRESSIVE, 2),
    BOUNTY_SPOTTED(Mood.AGGRESSIVE, 2),
    ESCAPED_PRISONER_SPOTTED(Mood.AGGRESSIVE, 2),
    PRISONER_FREE_TO_GO(Mood.NORMAL, 1),

    // ===== Slave / social =====
    ALMOST_WOKE_UP(Mood.NORMAL, 0),
    BOUGHT_ME_FROM_SLAVERY(Mood.NORMAL, 2),
    EATING_SOMETHING_SOUNDS(Mood.NORMAL, 0),
    WORSHIPING_SOMETHING(Mood.NORMAL, 0),
    SLAVE_ESCAPE_OPPORTUNITY_SAVIOR(Mood.NORMAL, 2),
    SLAVE_ESCAPE_OPPORTUNITY_ALONE(Mood.NORMAL, 2),

    // ===== Gameplay reactions =====
    ASSASSINATION_FAILED(Mood.RAGE, 3),        // knows you came to kill them
    EATING_MY_CROPS(Mood.AGGRESSIVE, 1),
    KIDNAPPING_MY_ALLY(Mood.RAGE, 3),          // attempting to take their friend
    USING_MY_TRAINING_EQUIPMENT(Mood.NORMAL, 1),
    GIVE_UP_CHASE(Mood.AGGRESSIVE, 1),         // pursuer giving up

    // ===== Environment, biome & status =====
    ACID_FEET(Mood.RAGE, 2),
    ACID_RAIN(Mood.NORMAL, 1),
    ACID_WATER(Mood.RAGE, 2),
    WINDY(Mood.NORMAL, 0),
    POISON_GAS(Mood.RAGE, 2),
    BURNING(Mood.RAGE, 3),
    LOST_LEG(Mood.RAGE, 3),
    LOST_ARM(Mood.RAGE, 3),

    // ===== Faction & conquest =====
    TAKEN_OVER_PLAYER_TOWN(Mood.AGGRESSIVE, 2),

    // ===== Crowd & bystander reactions =====
    CROWD_TRIGGERED(Mood.AGGRESSIVE, 1),

    // ===== Combat chatter =====
    COMBAT_START(Mood.AGGRESSIVE, 2),
    HIT_TAKEN(Mood.AGGRESSIVE, 1),
    LOW_HP(Mood.RAGE, 2),
    KILLED_ENEMY(Mood.RAGE, 2),
    WINNING(Mood.AGGRESSIVE, 1),
    LOSING(Mood.AGGRESSIVE, 2),

    // ===== Player skill & retreat =====
    TARGET_EVADES(Mood.AGGRESSIVE, 1),
    TARGET_SKILLED(Mood.AGGRESSIVE, 1),
    TARGET_FLEES(Mood.AGGRESSIVE, 1),
    TARGET_FLIES(Mood.AGGRESSIVE, 1),

    // ===== Fleeing / calling for help =====
    FLEEING(Mood.RAGE, 2),
    CALL_FOR_HELP(Mood.RAGE, 2),

    // ===== Allies down =====
    ALLY_DOWN(Mood.RAGE, 3),
    ALLY_KILLED(Mood.RAGE, 3),

    // ===== Mourning =====
    MOURN(Mood.NORMAL, 2),
    REMEMBER_FRIEND(Mood.NORMAL, 0),

    // ===== Revenge (avenge a dead teammate) =====
    AVENGE_SPOTTED(Mood.RAGE, 3),
    AVENGE_WON(Mood.RAGE, 3),
    AVENGE_LOSING(Mood.RAGE, 3),

    // ===== Gear assessment / hostile reads =====
    ASSESS_PLAYER(Mood.NORMAL, 0),
    PLAYER_ODDITY(Mood.NORMAL, 1),
    DISGUISE_BLOWN(Mood.RAGE, 3),
    CARRYING_BODY(Mood.AGGRESSIVE, 1),

    // ===== Ambient / barks =====
    STREET_TALK(Mood.NORMAL, 0),
    TIME_OF_DAY(Mood.NORMAL, 0),
    WEATHER(Mood.NORMAL, 0),
    BIOME_REMARK(Mood.NORMAL, 0),
    WORKING(Mood.NORMAL, 0),
    REPAIRING(Mood.NORMAL, 0),
    TRADE_DONE(Mood.NORMAL, 1),
    TRADE_NO_MONEY(Mood.NORMAL, 1),

    // ===== Special / set-piece =====
    SIEGE_ADVICE(Mood.NORMAL, 1),
    CANNIBAL_FEAST(Mood.AGGRESSIVE, 1),
    PILLAR_TAUNT(Mood.AGGRESSIVE, 1),

    // ===== World & roster events =====
    WORLD_NEWS(Mood.NORMAL, 0),
    LOCAL_INCIDENT(Mood.NORMAL, 1),
    RECRUITED(Mood.NORMAL, 2),
    SQUAD_IDLE(Mood.NORMAL, 0),
    SKILL_UP(Mood.NORMAL, 1),

    // ===== Slave-conversion lifecycle =====
    SLAVE_STAYS_AFRAID(Mood.NORMAL, 2),
    SLAVE_STAYS_FED(Mood.NORMAL, 2),
    SLAVE_FREED_THANKS(Mood.NORMAL, 2),
    SLAVE_PRAY_ORDER(Mood.AGGRESSIVE, 1),
    SLAVE_PRAYS(Mood.NORMAL, 1),
    SLAVE_PRAY_JUDGE(Mood.AGGRESSIVE, 1),
    SLAVE_WORK_ORDER(Mood.AGGRESSIVE, 1),
    SLAVE_SYMPATHY(Mood.NORMAL, 1),

    // ===== Tamed pet events =====
    PET_SPAWN(Mood.NORMAL, 1),
    PET_PERCH(Mood.NORMAL, 1),
    PET_SHOOT(Mood.NORMAL, 1),
    PET_RIDE(Mood.NORMAL, 1),
    PET_OWNER_UP(Mood.NORMAL, 2),

    // Pet gear / capability lines
    PET_NO_CROSSBOW(Mood.AGGRESSIVE, 2),
    PET_GOT_CROSSBOW(Mood.NORMAL, 2),
    PET_NO_ELYTRA(Mood.AGGRESSIVE, 2),
    PET_GOT_ELYTRA(Mood.NORMAL, 2),
    PET_TAKEOFF(Mood.NORMAL, 1),
    /**
     * The semicolon ends the constant list, so a new constant goes above this line and takes over
     * the semicolon.
     */
    PET_LAND(Mood.NORMAL, 0);

    /**
     * Only the default mood travels with the event; nothing in this enum changes it after
     * construction.
     */
    public final Mood mood;
    /**
     * Every constant here uses a value from 0 to 3; ambient() tests this field alone.
     */
    public final int priority; // 0 = ambient

    /**
     * An enum constructor is implicitly private, so it runs only for the constants declared above.
     */
    TalkEvent(Mood mood, int priority) { this.mood = mood; this.priority = priority; }

    /**
     * For example, WINDY (priority 0) returns true and ACID_RAIN (priority 1) returns false.
     */
    public boolean ambient() { return priority == 0; }
}
