/*
 * Skills reads and writes player skill levels through PlayerSkillState and turns raw xp into
 * levels. addXp scales a grant by the global, racial and world xp rates, then spends it on level
 * costs that grow with each level. getXpFraction reports progress toward the next level, and
 * solMultiplier scales grants by the level gap to an opponent.
 */
package com.alvidor.skills;

import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.rules.WorldRules;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * player skill levels and the xp maths; the state itself lives in PlayerSkillState.
 **/
public final class Skills {
    private Skills() {}

    public static int get(Player player, KenshiSkill skill) {
        return PlayerSkillState.getLevel(player, skill);
    }

    /** resets every skill's level and xp together. */
    public static void wipe(Player player) {
        for (KenshiSkill skill : KenshiSkill.values()) {
            PlayerSkillState.setLevel(player, skill, 0);
            PlayerSkillState.setXp(player, skill, 0.0f);
        }
    }

    /**
     * Returns false without touching state for non-positive xp or a skill already at MAX_LEVEL;
     * otherwise it returns true even if no level was gained, and callers sync on true.
     */
    public static boolean addXp(Player player, KenshiSkill skill, float rawXp) {
        if (rawXp <= 0.0f) return false;
        // racial learning rate
        KenshiRace race =
                PlayerRaceState.current(player);
        float raceMult = race != null
                ? race.profile().xpMult(skill) : 1.0f;
        // the world xp rate
        float worldXp = player.m_9236_() instanceof ServerLevel sl
                ? WorldRules.of(sl,
                        WorldRules.Rule.XP) : 1.0f;
        float effectiveXp = rawXp * SkillConfig.GLOBAL_XP_MULT * raceMult * worldXp;

        int level = PlayerSkillState.getLevel(player, skill);
        if (level >= SkillConfig.MAX_LEVEL) return false;
        float xp = PlayerSkillState.getXp(player, skill) + effectiveXp;
        // Level n+1 costs LEVEL_COST_FACTOR * (n+1), so one grant can pass several levels. With a
        // factor of 10, level 2 holding 25 xp plus 20 reaches 45, pays 30 for level 3 and keeps
        // 15.
        while (level < SkillConfig.MAX_LEVEL) {
            float needed = SkillConfig.LEVEL_COST_FACTOR * (level + 1);
            if (xp >= needed) { xp -= needed; level++; }
            else break;
        }
        PlayerSkillState.setLevel(player, skill, level);
        PlayerSkillState.setXp(player, skill, xp);
        return true;
    }

    public static float getXpFraction(Player player, KenshiSkill skill) {
        int level = PlayerSkillState.getLevel(player, skill);
        // A maxed skill shows a full bar rather than dividing leftover xp.
        if (level >= SkillConfig.MAX_LEVEL) return 1.0f;
        float xp = PlayerSkillState.getXp(player, skill);
        float needed = SkillConfig.LEVEL_COST_FACTOR * (level + 1);
        return Math.min(1.0f, xp / needed);
    }

    public static float solMultiplier(int myLevel, int opponentLevel) {
        float diff = opponentLevel - myLevel;
        float mult;
        // A positive diff means the opponent is stronger and earns a bonus; a negative diff gives
        // a penalty. Both are clamped to SOL_MIN..SOL_MAX.
        if (diff >= 0) mult = 1.0f + diff * SkillConfig.SOL_BONUS_PER_LEVEL_ABOVE;
        else mult = 1.0f + diff * SkillConfig.SOL_PENALTY_PER_LEVEL_BELOW;
        return Math.max(SkillConfig.SOL_MIN, Math.min(SkillConfig.SOL_MAX, mult));
    }

    /** player logged out: drop their cached skill state. */
    public static void evict(UUID id) {
        PlayerSkillState.evict(id);
    }

}
