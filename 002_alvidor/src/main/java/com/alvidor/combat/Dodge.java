package com.alvidor.combat;

import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.Skills;
import com.alvidor.skills.XpFatigue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/** Skill-based dodge of an incoming melee hit (melee defence vs melee attack). */
public final class Dodge {
    private Dodge() {}

    // Entities that dodged an incoming hit, with the game time of the dodge; cleared on consume/forget.
    private static final Map<UUID, Long> DODGED = new ConcurrentHashMap<>();

    /** True if the entity has a dodge recorded. */
    public static boolean pending(UUID id) {
        return DODGED.containsKey(id);
    }

    /** Removes a recorded dodge; true if there was one. */
    public static boolean consume(UUID id) {
        return DODGED.remove(id) != null;
    }

    /**
     * Drops any recorded dodge. Entries otherwise stay until consumed.
     */
    public static void forget(UUID id) {
        DODGED.remove(id);
    }

    /** Rolls a dodge; on success records it, grants defence and agility XP and returns true. */
    public static boolean roll(LivingEntity target, LivingEntity attacker) {
        // Downed or gliding targets never dodge.
        if (BodyRules.isDown(target) || BodyRules.gliding(target)) return false;
        // A blocking target does not dodge.
        if (BlockDefence.isBlocking(target)) return false;
        int md = BodyRules.skill(target, KenshiSkill.MELEE_DEFENCE);
        if (md <= 0) return false; // no defence skill, no dodge
        int ma = BodyRules.skill(attacker, KenshiSkill.MELEE_ATTACK);
        // Succeeds when the random float is below the chance. A chance of 0 never succeeds.
        if (target.m_217043_().m_188501_() >= CombatMath.dodgeChance(md, ma)) return false;
        // The game time is stored, but pending and consume only test whether an entry exists.
        DODGED.put(target.m_20148_(), target.m_9236_().m_46467_());
        String from = XpFatigue.of(attacker);
        // Defence XP scales with the skill matchup. Agility XP has a fixed base of 2.0. Both are
        // passed through XpFatigue keyed on the attacker.
        EntitySkills.addXp(target, KenshiSkill.MELEE_DEFENCE, XpFatigue.scale(target, KenshiSkill.MELEE_DEFENCE, from, 1.5f * Skills.solMultiplier(md, ma)));
        EntitySkills.addXp(target, KenshiSkill.AGILITY, XpFatigue.scale(target, KenshiSkill.AGILITY, from, SkillConfig.AGI_XP_DODGE));
        return true;
    }
}
