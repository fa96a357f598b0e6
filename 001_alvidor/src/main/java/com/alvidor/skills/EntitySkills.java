package com.alvidor.skills;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * level accessors that work for any living entity.
 *
 * dispatches on the entity type: a player reads PlayerSkillState, a
 * KenshiMobBase reads its own levels + gains xp. everything else gets 0 /
 * is ignored, so callers never need their own instanceof checks.
 */
public final class EntitySkills {

    private EntitySkills() {}

    /**
     * Any entity that is neither a Player nor a KenshiMobBase reads as level 0. The Player check
     * runs first.
     */
    public static int get(LivingEntity entity, KenshiSkill skill) {
        if (entity instanceof Player p) return PlayerSkillState.getLevel(p, skill);
        if (entity instanceof KenshiMobBase m) return m.getSkillLevel(skill);
        return 0;
    }

    /**
     * For other entity types this returns false and stores nothing, the same result as a refused
     * gain.
     */
    public static boolean addXp(LivingEntity entity, KenshiSkill skill, float rawXp) {
        if (entity instanceof Player p) return Skills.addXp(p, skill, rawXp);
        if (entity instanceof KenshiMobBase m) return m.addSkillXp(skill, rawXp);
        return false;
    }
}
