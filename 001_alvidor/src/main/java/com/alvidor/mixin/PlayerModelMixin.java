/*
 * Poses the player model for knockout and crawling on top of vanilla: at the end of each setupAnim
 * call it overwrites the rotations vanilla just set. The local player's state is computed from the
 * last limb data in PlayerLimbHud plus the toughness level from SkillXpHud, while other players
 * use ClientKoPoseTracker flags by UUID. Both pose helpers finish by copying the limb poses onto
 * the skin's outer layers so those layers stay aligned.
 */
package com.alvidor.mixin;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Поза KO / ползания накладывается поверх ванильного {@code setupAnim} модели игрока:
 * для своего игрока — по данным конечностей, для чужих — по {@link ClientKoPoseTracker}.
 */
@Mixin(PlayerModel.class)
public class PlayerModelMixin {

    /**
     * At TAIL the vanilla pose is already in place, so whatever the helpers assign wins for this
     * frame; when no state applies, the vanilla pose stays.
     */
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void alvidor$proneLimbs(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                        float ageInTicks, float netHeadYaw, float headPitch,
                                        CallbackInfo ci) {
        HumanoidModel<?> m = (HumanoidModel<?>) (Object) this;

        Minecraft mc = Minecraft.m_91087_();
        if (entity == mc.f_91074_) {
            // свой игрок: состояние по данным конечностей и навыку стойкости
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            // Until limb data has arrived, the local player keeps the vanilla pose, and the
            // tracker is not used as a fallback.
            if (limbs == null) return;
            int toughness = SkillXpHud.getLevel(KenshiSkill.TOUGHNESS);
            // Both checks receive the toughness level; knockout is tested first, so it wins when
            // both would hold.
            if (limbs.isKnockedOut(toughness)) {
                applyKoPose(m);
            } else if (limbs.isCrawling(toughness)) {
                applyCrawlPose(m, limbSwing, limbSwingAmount, limbs);
            }
            // Returning here stops the tracker branch below from overriding the local player's
            // limb-based state.
            return;
        }

        // чужой игрок: состояние из трекера по UUID
        if (entity instanceof Player remotePlayer) {
            UUID uuid = remotePlayer.m_20148_();
            if (ClientKoPoseTracker.isKo(uuid)) {
                applyKoPose(m);
            } else if (ClientKoPoseTracker.isCrawl(uuid)) {
                // Remote players have no limb data here, so null makes both legs swing.
                applyCrawlPose(m, limbSwing, limbSwingAmount, null);
            }
        }
    }

    /** KO: корпус и голова ровно, руки и ноги разведены. */
    private static void applyKoPose(HumanoidModel<?> m) {
        m.f_102810_.f_104203_ = 0.0F;
        m.f_102810_.f_104204_ = 0.0F;
        m.f_102810_.f_104205_ = 0.0F;

        m.f_102808_.f_104203_ = 0.0F;
        m.f_102808_.f_104204_ = 0.0F;
        m.f_102809_.f_104203_ = 0.0F;
        m.f_102809_.f_104204_ = 0.0F;
        m.f_102809_.f_104205_ = 0.0F;

        m.f_102811_.f_104203_ = 0.0F;
        m.f_102811_.f_104204_ = 0.0F;
        m.f_102811_.f_104205_ = 0.98174775F;
        m.f_102812_.f_104203_ = 0.0F;
        m.f_102812_.f_104204_ = 0.0F;
        m.f_102812_.f_104205_ = -0.98174775F;

        m.f_102813_.f_104203_ = 0.0F;
        m.f_102813_.f_104204_ = 0.0F;
        m.f_102813_.f_104205_ = 0.44879895F;
        m.f_102814_.f_104203_ = 0.0F;
        m.f_102814_.f_104204_ = 0.0F;
        m.f_102814_.f_104205_ = -0.44879895F;
        copyOuterLayers(m);
    }

    /**
     * Ползание. Для своего игрока передаются {@code limbs} (негодная нога не двигается),
     * для чужого — {@code limbs = null}.
     */
    private static void applyCrawlPose(HumanoidModel<?> m, float limbSwing, float limbSwingAmount,
                                       LimbHealthData limbs) {
        // With limbSwingAmount 0 (standing still), swing is 0: arms rest at armBase and legs at
        // pitch 0. With swing 1, the right arm is armBase+0.5, the left armBase-0.5, the right leg
        // 0.35 and the left leg -0.35, so the two sides move in opposite phase.
        float swing = Mth.m_14089_(limbSwing * 1.3F) * limbSwingAmount;
        float armBase = (float) KenshiClientConfig.crawlArmPitch;

        m.f_102810_.f_104203_ = 0.0F;
        m.f_102810_.f_104204_ = 0.0F;
        m.f_102810_.f_104205_ = 0.0F;
        m.f_102808_.f_104203_ = 0.0F;
        m.f_102808_.f_104204_ = 0.0F;
        m.f_102809_.f_104203_ = 0.0F;
        m.f_102809_.f_104204_ = 0.0F;
        m.f_102809_.f_104205_ = 0.0F;

        m.f_102811_.f_104203_ = armBase + swing * 0.5F;
        m.f_102811_.f_104204_ = 0.0F;
        m.f_102811_.f_104205_ = 0.15F;
        m.f_102812_.f_104203_ = armBase - swing * 0.5F;
        m.f_102812_.f_104204_ = 0.0F;
        m.f_102812_.f_104205_ = -0.15F;

        // A leg counts as bad only when limb data exists and marks it unusable; it then holds
        // pitch 0.08 instead of following swing.
        boolean rBad = limbs != null
                && !limbs.isUsable(LimbType.RIGHT_LEG);
        boolean lBad = limbs != null
                && !limbs.isUsable(LimbType.LEFT_LEG);
        m.f_102813_.f_104203_ = rBad ? 0.08F : swing * 0.35F;
        m.f_102813_.f_104204_ = 0.0F;
        m.f_102813_.f_104205_ = 0.08F;
        m.f_102814_.f_104203_ = lBad ? 0.08F : -swing * 0.35F;
        m.f_102814_.f_104204_ = 0.0F;
        m.f_102814_.f_104205_ = -0.08F;
        copyOuterLayers(m);
    }

    /** Внешние слои скина (рукава, штанины, куртка) повторяют позу конечностей. */
    private static void copyOuterLayers(HumanoidModel<?> m) {
        // Only a PlayerModel has these layers; for any other HumanoidModel nothing is copied.
        if (m instanceof PlayerModel<?> pm) {
            pm.f_103374_.m_104315_(m.f_102812_);
            pm.f_103375_.m_104315_(m.f_102811_);
            pm.f_103376_.m_104315_(m.f_102814_);
            pm.f_103377_.m_104315_(m.f_102813_);
            pm.f_103378_.m_104315_(m.f_102810_);
        }
    }
}
