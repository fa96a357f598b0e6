package com.alvidor.entity.npc.patrol;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionCombatTier;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;

import java.util.Random;

/**
 * Gives patrol members a rank, rank-based combat stats and rank-based gear.
 *
 * <p>Pure static — no state: the rank is derived from where a member sits in
 * the squad.</p>
 */
public final class PatrolComposition {

    private PatrolComposition() {}

    public enum Rank { LEADER, DEPUTY, PRIVATE }

    /**
     * Rank of the member at {@code index} in a squad of {@code count}. Index 0 is
     * the LEADER; index 1 a DEPUTY once a squad is big enough (≥3);
     * everyone else a PRIVATE.
     */
    public static Rank rankFor(int index, int count) {
        if (index == 0) return Rank.LEADER;
        if (index == 1 && count >= 3) return Rank.DEPUTY;
        return Rank.PRIVATE;
    }

    /** Rolls a stat for the rank and applies it + the rank's gear. */
    public static void apply(KenshiMobBase mob, FactionId faction, Rank rank, Random rng) {
        applyStat(mob, faction, rank, rollStat(faction, rank, rng), rng);
    }

    /** Random stat for the rank & faction tier. */
    public static int rollStat(FactionId faction, Rank rank, Random rng) {
        // Valkyries: high 60s for every rank, not faction-scaled.
        if (faction == FactionId.VALKYRIES) {
            return switch (rank) {
                case LEADER -> 68 + rng.nextInt(3);        // 68-70
                case DEPUTY -> 64 + rng.nextInt(7);        // 64-70
                case PRIVATE -> 60 + rng.nextInt(11);      // 60-70
            };
        }
        int base = switch (rank) {
                case LEADER -> 46 + rng.nextInt(5);        // 46-50
                case DEPUTY -> 40 + rng.nextInt(7);        // 40-46
                case PRIVATE -> 30 + rng.nextInt(15);      // 30-44
              };
        // …then scaled by this faction's combat tier.
        return Math.round(base * FactionCombatTier.multiplier(faction));
    }
    public static void applyStat(KenshiMobBase mob, FactionId faction, Rank rank, int base, Random rng) {
        for (KenshiSkill s : KenshiSkill.values()) mob.setSkillLevel(s, base);

        // Gear for the rank.
        KenshiCommand.equipRole(mob, faction, rank, rng);
    }
}
