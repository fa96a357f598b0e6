package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.Mob;

/**
 * Movement helpers for combat goals.
 */
public final class CombatMoves {
    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private CombatMoves() {}

    /** Hands the move intent to {@link MobLocomotion}. */
    public static void move(Mob mob, MoveIntent intent) {
        MobLocomotion.move(mob, intent);
    }

    /** Stops the mob with {@link Urgency#COMBAT}. */
    public static void stop(Mob mob) {
        MobLocomotion.stop(mob, Urgency.COMBAT);
    }

    /** Holds a Kenshi mob in place; any other mob is stopped with {@link Urgency#COMBAT}. */
    public static void hold(Mob mob) {
        // Kenshi mobs hold through their own locomotion. Every other mob type falls back to a
        // COMBAT stop.
        if (mob instanceof KenshiMobBase k) k.locomotion.hold();
        else MobLocomotion.stop(mob, Urgency.COMBAT);
    }
}
