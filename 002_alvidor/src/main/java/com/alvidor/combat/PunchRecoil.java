package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.world.entity.LivingEntity;

/**
 * Punching a robot bare-handed hurts the fist. Toughness and Martial Arts lessen the injury.
 */
public final class PunchRecoil {
    private static final float TOUGHNESS_XP_HIT = 0.15f;

    private PunchRecoil() {}

    /** Server side. Punching a robot really is a bad idea. */
    public static void apply(LivingEntity attacker, LivingEntity target, LimbType hand) {
        // Only a bare main hand counts. A null attacker is ignored.
        if (attacker == null || !attacker.m_21205_().m_41619_()) return;
        // Robot attackers never hurt their fists.
        if (com.alvidor.combat.FirstAid.isRobot(attacker)) return;
        // The body is steel; the fist is not.
        if (!com.alvidor.combat.FirstAid.isRobot(target)) return;

        // XP is given before the injury check, so even a negligible injury trains Toughness.
        EntitySkills.addXp(attacker, KenshiSkill.TOUGHNESS,
            com.alvidor.skills.XpFatigue.scale(attacker, KenshiSkill.TOUGHNESS, com.alvidor.skills.XpFatigue.of(target), TOUGHNESS_XP_HIT));

        int tough = EntitySkills.get(attacker, KenshiSkill.TOUGHNESS);
        float[] inj = com.alvidor.combat.kenshi.Kenshi.fistInjuryHard(tough,
            EntitySkills.get(attacker, KenshiSkill.MARTIAL_ARTS));
        // Negligible injury: nothing to apply.
        if (inj[0] + inj[1] <= 0.01f) return;

        // Without limb data the Toughness XP is kept, but no injury is applied.
        LimbHealthData limbs = com.alvidor.combat.FirstAid.limbsOf(attacker);
        if (limbs == null) return;
        // The injury goes to the arm on the attacker's main-hand side.
        LimbType fist = attacker.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT
            ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
        limbs.applyHit(fist, inj[0], inj[1], 0f, 0f, 1f,
            FirstAid.bleedMult(attacker), tough, false);
        // Only the injured arm is saved.
        com.alvidor.character.KenshiCharacter.of(attacker).saveLimbs(limbs, fist);
    }
}
