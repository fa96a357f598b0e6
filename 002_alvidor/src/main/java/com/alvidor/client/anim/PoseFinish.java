/*
 * Finishes the humanoid pose after the animation engine has run. A player or KenshiMobBase mob
 * gets a knockout, crawl or (mobs only) riding pose only when the engine did not return
 * POSED_FULL. The carry hold and air-strike pose are then applied to every entity. Outer layers
 * are copied from their base parts only after all of these rotation writes, so the layers match
 * the final pose. Limb visibility and the arm twist check run last.
 */
package com.alvidor.client.anim;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.event.CarryClientEvents;
import com.alvidor.client.flight.AirStrikeClient;
import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.Mounts;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Stage after humanoid pose: combat overrides, carry and air-strike poses, outer-layer sync,
 * limb visibility and arm-twist diagnostics.
 */
public final class PoseFinish {

    private PoseFinish() {}

    public static void apply(LivingEntity living, HumanoidModel<?> m,
                             KenshiAnimEngine.Result res, float limbSwing, float limbSwingAmount) {
        // Any result other than POSED_FULL lets the knockout and crawl overrides replace the
        // engine's rotations; a fully posed model keeps them.
        if (res != KenshiAnimEngine.Result.POSED_FULL) {
            if (living instanceof Player player) {
                applyCombatPose(player, m, limbSwing, limbSwingAmount);
            } else if (living instanceof KenshiMobBase mob) {
                applyMobCombatPose(mob, m, limbSwing, limbSwingAmount);
            }
        }
        // Pose the carrier's own arms while carrying someone.
        applyCarryHold(living, m);
        // Air strike pose.
        AirStrikeClient.pose(living, m);
        // Keep outer layers aligned to the procedurally-posed parts.
        syncOuterLayers(m);
        LimbPartVisibility.apply(m, living);
        // Arm twist diagnostics.
        ArmTwistWatch.check(living, m);
    }

    /** Keep head/body/arm/leg outer layers aligned to the procedurally-posed parts. */
    private static void syncOuterLayers(HumanoidModel<?> m) {
        // The hat exists on every HumanoidModel; jacket, sleeves and pants exist only on
        // PlayerModel, so other models sync just the hat.
        copyPart(m.f_102809_, m.f_102808_);
        if (m instanceof PlayerModel<?> pm) {
            copyPart(pm.f_103378_, m.f_102810_); // jacket
            copyPart(pm.f_103374_, m.f_102812_); // left sleeve
            copyPart(pm.f_103375_, m.f_102811_); // right sleeve
            copyPart(pm.f_103376_, m.f_102814_); // left pants
            copyPart(pm.f_103377_, m.f_102813_); // right pants
        }
    }

    private static void copyPart(ModelPart to,
                                 ModelPart from) {
        // A null on either side skips the pair. Scale is copied alongside the m_104315_ call so a
        // layer follows a part whose scale the pose changed.
        if (to != null && from != null) {
            to.m_104315_(from);
            to.f_233553_ = from.f_233553_;
            to.f_233554_ = from.f_233554_;
            to.f_233555_ = from.f_233555_;
        }
    }

    /**
     * Carrier pose. In-arms carries hold both arms forward at the chest; otherwise only
     * the left arm is raised over the shoulder.
     */
    private static void applyCarryHold(LivingEntity living, HumanoidModel<?> m) {
        // Carry state is looked up by entity id; a non-carrier keeps its arms untouched.
        if (!CarryClientEvents.isCarrier(living.m_19879_())) return;
        if (CarryClientEvents.holdsInArms(living.m_19879_())) {
            // Both arms get X -1.4 rad (about -80°), with mirrored Y of ∓0.5 rad.
            m.f_102811_.f_104203_ = -1.4F; m.f_102811_.f_104204_ = -0.5F; m.f_102811_.f_104205_ = 0.0F;
            m.f_102812_.f_104203_ = -1.4F; m.f_102812_.f_104204_ = 0.5F; m.f_102812_.f_104205_ = 0.0F;
        } else {
            // Left arm raised over the shoulder; right arm keeps its pose.
            m.f_102812_.f_104203_ = -2.6F;
            m.f_102812_.f_104204_ = 0.0F;
            m.f_102812_.f_104205_ = 0.35F;
        }
    }

    private static void applyCombatPose(Player player, HumanoidModel<?> m, float limbSwing, float limbSwingAmount) {
        Minecraft.m_91087_();

        UUID uuid = player.m_20148_();
        // Playing dead uses the same pose as being down, and both are checked before crawl, so a
        // downed player who is also crawling shows the knockout pose.
        if (ClientKoPoseTracker.isDown(uuid)
                || ClientKoPoseTracker.isPlayingDead(uuid)) {
            applyKoPose(m);
        } else if (ClientKoPoseTracker.isCrawl(uuid)) {
            // The limb data may be null; applyCrawlPose then treats both legs as usable.
            LimbHealthData limbs = BodyRules.limbs(player);
            applyCrawlPose(m, limbSwing, limbSwingAmount, limbs);
        }
    }

    private static void applyMobCombatPose(KenshiMobBase mob, HumanoidModel<?> m,
                                           float limbSwing, float limbSwingAmount) {
        // Priority is knockout, then crawl, then riding; riding needs both m_20159_ and
        // Mounts.mounted to be true.
        if (mob.isKnockedOut()) {
            applyKoPose(m);
        } else if (mob.isCrawling()) {
            applyCrawlPose(m, limbSwing, limbSwingAmount, BodyRules.limbs(mob));
        } else if (mob.m_20159_() && Mounts.mounted(mob)) {
            applyRidingPose(m);
        }
    }

    /** Seated pose for a mounted mob (−36°/+9°/∓9° legs, +5.7° body). */
    private static void applyRidingPose(HumanoidModel<?> m) {
        m.f_102813_.f_104203_ = -0.62831855F;
        m.f_102814_.f_104203_ = -0.62831855F;
        m.f_102813_.f_104204_ = 0.15707964F;
        m.f_102814_.f_104204_ = -0.15707964F;
        m.f_102813_.f_104205_ = 0.0F;
        m.f_102814_.f_104205_ = 0.0F;
        m.f_102810_.f_104203_ = 0.1F;
    }

    private static void applyKoPose(HumanoidModel<?> m) {
        // All rotations are zeroed except Z on the limbs, which splay them: arms ±0.98174775 rad
        // (about 56°), legs ±0.44879895 rad (about 26°). Head Z is not set and keeps its earlier
        // value.
        m.f_102810_.f_104203_ = 0.0F; m.f_102810_.f_104204_ = 0.0F; m.f_102810_.f_104205_ = 0.0F;
        m.f_102808_.f_104203_ = 0.0F; m.f_102808_.f_104204_ = 0.0F;
        m.f_102809_.f_104203_ = 0.0F; m.f_102809_.f_104204_ = 0.0F; m.f_102809_.f_104205_ = 0.0F;
        m.f_102811_.f_104203_ = 0.0F; m.f_102811_.f_104204_ = 0.0F; m.f_102811_.f_104205_ = 0.98174775F;
        m.f_102812_.f_104203_ = 0.0F; m.f_102812_.f_104204_ = 0.0F; m.f_102812_.f_104205_ = -0.98174775F;
        m.f_102813_.f_104203_ = 0.0F; m.f_102813_.f_104204_ = 0.0F; m.f_102813_.f_104205_ = 0.44879895F;
        m.f_102814_.f_104203_ = 0.0F; m.f_102814_.f_104204_ = 0.0F; m.f_102814_.f_104205_ = -0.44879895F;
    }

    private static void applyCrawlPose(HumanoidModel<?> m, float limbSwing, float limbSwingAmount, LimbHealthData limbs) {
        // Crawl: arms reach forward and paddle, usable legs swing; unusable legs stay still.
        float swing = Mth.m_14089_(limbSwing * 1.3F) * limbSwingAmount;
        // swing is cos(limbSwing × 1.3) × limbSwingAmount, so it lies in [-amount, amount].
        // Example: limbSwing 0 and amount 1 give swing 1, so the right arm X is -2.9 + 0.5 = -2.4
        // and the left is -3.4. The arms paddle in opposite phase around -2.9 rad.
        float armBase = -2.9F;
        m.f_102810_.f_104203_ = 0.0F; m.f_102810_.f_104204_ = 0.0F; m.f_102810_.f_104205_ = 0.0F;
        m.f_102808_.f_104203_ = 0.0F; m.f_102808_.f_104204_ = 0.0F;
        m.f_102809_.f_104203_ = 0.0F; m.f_102809_.f_104204_ = 0.0F; m.f_102809_.f_104205_ = 0.0F;
        m.f_102811_.f_104203_ = armBase + swing * 0.5F; m.f_102811_.f_104204_ = 0.0F; m.f_102811_.f_104205_ = 0.15F;
        m.f_102812_.f_104203_ = armBase - swing * 0.5F; m.f_102812_.f_104204_ = 0.0F; m.f_102812_.f_104205_ = -0.15F;
        // A leg counts as bad only when limb data exists and reports it unusable. A bad leg is
        // held at 0.08 rad X; a good leg swings at ±0.35 × swing, with the two legs in opposite
        // phase.
        boolean rBad = limbs != null && !limbs.isUsable(LimbType.RIGHT_LEG);
        boolean lBad = limbs != null && !limbs.isUsable(LimbType.LEFT_LEG);
        m.f_102813_.f_104203_ = rBad ? 0.08F : swing * 0.35F; m.f_102813_.f_104204_ = 0.0F; m.f_102813_.f_104205_ = 0.08F;
        m.f_102814_.f_104203_ = lBad ? 0.08F : -swing * 0.35F; m.f_102814_.f_104204_ = 0.0F; m.f_102814_.f_104205_ = -0.08F;
    }
}
