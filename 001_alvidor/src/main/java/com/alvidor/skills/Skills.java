package com.alvidor.skills;

import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * skill helpers: read levels, gain xp, and compute the sol multiplier
 * (see {@link #solMultiplier}).
 */
public final class Skills {

    private Skills() {}

    // -- read -----------------------------------------------------------------

    public static int get(Player player, KenshiSkill skill) {
        return PlayerSkillState.getLevel(player, skill);
    }

    // -- gain + level-up ------------------------------------------------------

    /**
     * grants {@code rawXp} to a skill (scaled by the global and race multipliers),
     * fills it into the level bar and levels up for every bar that is crossed.
     * returns false when nothing was added (non-positive xp or already at max level).
     *
     * per-level bar = {@link SkillConfig#LEVEL_COST_FACTOR} x targetLevel.
     */
    public static boolean addXp(Player player, KenshiSkill skill, float rawXp) {
        // Zero or negative raw xp is refused before the race lookup.
        if (rawXp <= 0f) return false;
        // per-race xp multiplier (1.0 when no race is set)
        KenshiRace race = PlayerRaceState.current(player);
        float raceMult = race != null ? race.profile().xpMult(skill) : 1.0f;
        // global multiplier on all xp gains
        float effectiveXp = rawXp * SkillConfig.GLOBAL_XP_MULT * raceMult;

        int level = get(player, skill);
        // At max level the gain is dropped and false returned; nothing is stored.
        if (level >= SkillConfig.MAX_LEVEL) return false;
        float xp = PlayerSkillState.getXp(player, skill) + effectiveXp;

        // Example: level 0, xp 0, 10 raw at x1.0 gives 25. The 20 for level 1 is paid, and 5 stays
        // because level 2 needs 40.
        while (level < SkillConfig.MAX_LEVEL) {
            // The full 0 to 100 climb costs 20 x (1 + ... + 100) = 101000 xp, i.e. 40400 raw at
            // race x1.0.
            float needed = SkillConfig.LEVEL_COST_FACTOR * (level + 1);
            if (xp < needed) break;
            xp -= needed;
            level++;
        }
        // A gain that reaches MAX_LEVEL keeps its leftover xp in the store, though getXpFraction
        // shows a full bar from then on.
        PlayerSkillState.setLevel(player, skill, level);
        PlayerSkillState.setXp(player, skill, xp);
        return true;
    }

    /** 0..1 progress toward the next level, for the xp hud bar. */
    public static float getXpFraction(Player player, KenshiSkill skill) {
        int level = get(player, skill);
        // Example: level 4 with 50 xp against 100 needed gives 0.5.
        if (level >= SkillConfig.MAX_LEVEL) return 1f;
        float xp = PlayerSkillState.getXp(player, skill);
        float needed = SkillConfig.LEVEL_COST_FACTOR * (level + 1);
        return Math.min(1f, xp / needed);
    }

    // -- sol system -----------------------------------------------------------

    /**
     * the "sol" multiplier from the level gap to an opponent: a linear bonus per
     * level the opponent is above {@code myLevel}, a linear penalty per level below.
     *
     * <pre>
     *   mult = 1 + 0.10*(opp - my)   when opp >= my
     *   mult = 1 + 0.04*(opp - my)   when opp <  my
     * </pre>
     * clamped to [{@link SkillConfig#SOL_MIN}, {@link SkillConfig#SOL_MAX}].
     */
    public static float solMultiplier(int myLevel, int opponentLevel) {
        // Example: my 30 against opponent 10 gives 1 - 0.8 = 0.2. An opponent 80 levels above
        // would give 9.0, which is clamped to 6.0.
        float diff = opponentLevel - myLevel;
        float mult = diff >= 0
                ? 1f + diff * SkillConfig.SOL_BONUS_PER_LEVEL_ABOVE
                : 1f + diff * SkillConfig.SOL_PENALTY_PER_LEVEL_BELOW;
        return Math.max(SkillConfig.SOL_MIN, Math.min(SkillConfig.SOL_MAX, mult));
    }

    // -- cleanup --------------------------------------------------------------

    /** evict a player's cached skill state. */
    public static void evict(UUID id) {
        PlayerSkillState.evict(id);
    }
}
