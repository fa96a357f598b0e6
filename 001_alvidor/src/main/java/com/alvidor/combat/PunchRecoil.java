/*
 * Hurts the fist of an attacker who strikes a mechanical or armoured limb, dealing less damage as
 * the attacker's toughness skill rises. It applies only when the attacker's m_21205_ stack reports
 * m_41619_ and the attacker is not a robot. Limb data is read through FirstAid and damaged on the
 * arm chosen by m_5737_. It is then written back to a mob, or stored in PlayerLimbState for a
 * server player and synced to that player with the hit arm's ordinal.
 */
package com.alvidor.combat;

import com.alvidor.combat.limb.ArmorCalc;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

public final class PunchRecoil {

    private PunchRecoil() {}

    private static final float BASE_RECOIL = 1.5F;
    private static final float TOUGHNESS_CAP = 50.0F;
    private static final float TOUGHNESS_XP_HIT = 0.15F;

    public static void apply(LivingEntity attacker, LivingEntity target, LimbType hitLimb) {
        if (attacker == null || !attacker.m_21205_().m_41619_()) return;
        if (FirstAid.isRobot(attacker)) return;
        boolean hardTarget = FirstAid.isMechanicalLimb(target, hitLimb)
                || ArmorCalc.getArmor(target, hitLimb) > 0.0F;
        if (!hardTarget) return;

        // Toughness XP is granted before the skill is read, and even when no recoil follows, so
        // every hard hit counts toward the skill.
        EntitySkills.addXp(attacker, KenshiSkill.TOUGHNESS, TOUGHNESS_XP_HIT);
        int toughness = EntitySkills.get(attacker, KenshiSkill.TOUGHNESS);
        // With toughness 20, recoil is 1.5 × (1 − 20/50) = 0.9. At 50 or above it is 0 and the
        // method returns, while 49 still gives 0.03, above the 0.01 cutoff.
        float recoil = BASE_RECOIL * Math.max(0.0F, 1.0F - (float) toughness / TOUGHNESS_CAP);
        if (recoil <= 0.01F) return;

        LimbHealthData limbs = FirstAid.limbsOf(attacker);
        if (limbs == null) return;
        LimbType fist = attacker.m_5737_() == HumanoidArm.RIGHT
                ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
        limbs.damageLimb(fist, recoil, false);

        if (attacker instanceof KenshiMobBase mob) {
            mob.setLimbs(limbs);
        } else if (attacker instanceof ServerPlayer sp) {
            PlayerLimbState.set(sp, limbs);
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PlayerLimbSyncPacket(limbs.toNbt(), fist.ordinal()));
        }
    }
}
