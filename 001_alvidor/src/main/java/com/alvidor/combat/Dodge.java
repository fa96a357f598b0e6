package com.alvidor.combat;

import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Melee Defence dodging (+ Agility growth). {@link #roll} is called per
 * incoming melee hit: a successful dodge stamps a per-victim token that a
 * later check can consume. XP is granted only on a successful dodge.
 */
public final class Dodge {
    private Dodge() {}

    /**
     * Value is the game time of the dodge; the methods shown read only whether a key is present. A
     * token stays until consumed or forgotten.
     */
    private static final Map<UUID, Long> DODGED = new ConcurrentHashMap<>();

    /** Is there a dodge stamped for {@code id} that no hit has consumed yet? */
    public static boolean pending(UUID id) {
        return DODGED.containsKey(id);
    }

    /** Consume the pending dodge token (true if one was present). */
    public static boolean consume(UUID id) {
        return DODGED.remove(id) != null;
    }

    /**
     * Same as consume, with the result discarded.
     */
    public static void forget(UUID id) {
        DODGED.remove(id);
    }

    /**
     * Roll the dodge for one incoming melee hit. Returns true (stamps the
     * token and grants Melee Defence + Agility XP) when the defender dodges.
     * Chance = {@link CombatMath#dodgeChance}; no skill means no dodge.
     */
    public static boolean roll(LivingEntity target, LivingEntity attacker) {
        // Downed or blocking defenders can't dodge.
        if (BodyRules.isDown(target)) return false;
        // Checked before any skill lookup, so a blocking defender earns no XP.
        if (BlockDefence.isBlocking(target)) return false;
        int md = EntitySkills.get(target, KenshiSkill.MELEE_DEFENCE);
        if (md <= 0) return false; // no defence → no dodge, and no XP either
        int ma = EntitySkills.get(attacker, KenshiSkill.MELEE_ATTACK);
        // The random roll is never below 0, so a zero chance never dodges.
        if (target.m_217043_().m_188501_() >= CombatMath.dodgeChance(md, ma)) return false;
        // put overwrites an unconsumed token, so two dodges before one consume leave a single
        // token.
        DODGED.put(target.m_20148_(), target.m_9236_().m_46467_());
        EntitySkills.addXp(target,
                KenshiSkill.MELEE_DEFENCE,
                1.5f * Skills.solMultiplier(md, ma));
        // Agility gain is a flat 2.0, not scaled by the skill gap like Melee Defence.
        EntitySkills.addXp(target,
                KenshiSkill.AGILITY, 2.0f);
        return true;
    }
}
