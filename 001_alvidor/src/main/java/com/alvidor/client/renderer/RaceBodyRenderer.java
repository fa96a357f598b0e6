/*
 * Renders a player's body with a race-specific humanoid model and one fixed texture, scaled
 * uniformly so the model matches the race's height. The constructor fixes the layer stack once,
 * adding only the armor layer that ArmorStyle selects. Each frame the render override draws a
 * ghost trail from the body model first, then runs the normal living-entity render. During that
 * render the rotation override adds flight or swim tilt and the scale override applies bodyScale.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.KenshiElytraLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.PlayerHiveArmorLayer;
import com.alvidor.client.layer.PlayerProstheticLimbLayer;
import com.alvidor.client.layer.PlayerRaceWeaponLayer;
import com.alvidor.client.layer.PlayerShekArmorLayer;
import com.alvidor.client.layer.PlayerSkeletonKenshiArmorLayer;
import com.alvidor.client.layer.PlayerSkeletonMk2ArmorLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class RaceBodyRenderer extends LivingEntityRenderer<AbstractClientPlayer,
        HumanoidModel<AbstractClientPlayer>> {

    /**
     * Returned for every player regardless of state; set once in the constructor.
     */
    private final ResourceLocation texture;

    /**
     * Uniform scale derived from the race's model height, relative to a 1.95-block body.
     */
    private final float bodyScale;

    @Override
    protected void m_7523_(AbstractClientPlayer entity, PoseStack poseStack, float ageInTicks,
                           float rotationYaw, float partialTick) {
        // The base rotation runs first, so any flight or swim tilt is stacked on top of it.
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // Flight rotation takes precedence over swim rotation.
        if (FlightRotation.apply(entity, poseStack, partialTick)) {
            return;
        }
        SwimRotation.apply(entity, poseStack, partialTick);
    }

    public enum ArmorStyle {
        /**
         * Selects which single armor layer the constructor adds.
         */
        SHEK, HIVE, SKELETON_KENSHI, SKELETON_MK2
    }

    public RaceBodyRenderer(EntityRendererProvider.Context ctx,
                            HumanoidModel<AbstractClientPlayer> model,
                            ResourceLocation texture, float modelHeight,
                            ArmorStyle armorStyle,
                            HumanoidModel<AbstractClientPlayer> armorModel) {
        // 0.5f is the shadow radius passed to the base renderer.
        super(ctx, model, 0.5f);
        this.texture = texture;
        // A race 2.1 blocks tall gives 2.1 / 1.95 ≈ 1.077; a 1.95-block race gives exactly 1, and
        // the scale override then skips its scale step.
        this.bodyScale = modelHeight / 1.95F;

        // Layers render in the order they are added, so weapon and prosthetic come before the
        // elytra, the armor, the blood stains and the stuck arrows.
        this.m_115326_(new PlayerRaceWeaponLayer(this));
        this.m_115326_(new PlayerProstheticLimbLayer(this));
        this.m_115326_(new KenshiElytraLayer<>(this, ctx.m_174027_()));
        // armorStyle must be non-null, because a switch on a null enum throws
        // NullPointerException; armorModel is only used by the armor layer picked here.
        switch (armorStyle) {
            case SHEK -> this.m_115326_(new PlayerShekArmorLayer(this, armorModel));
            case HIVE -> this.m_115326_(new PlayerHiveArmorLayer(this, armorModel));
            case SKELETON_KENSHI -> this.m_115326_(new PlayerSkeletonKenshiArmorLayer(this, armorModel));
            case SKELETON_MK2   -> this.m_115326_(new PlayerSkeletonMk2ArmorLayer(this, armorModel));
            default -> { }
        }
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer entity) {
        return texture;
    }

    @Override
    protected void m_7546_(AbstractClientPlayer entity, PoseStack pose, float partialTickTime) {
        super.m_7546_(entity, pose, partialTickTime);
        // When the factor is exactly 1 the scale would change nothing, so the call is skipped.
        if (bodyScale != 1.0F) {
            pose.m_85841_(bodyScale, bodyScale, bodyScale);
        }
    }

    @Override
    public void m_7392_(AbstractClientPlayer entity, float entityYaw,
                       float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The trail is drawn before the body, with a time of (f_19797_ + partialTicks) / 20; for
        // example 100 and 0.5 give 5.025.
        GhostTrailRenderer.render(entity, m_7200_(), poseStack, buffer, packedLight,
                partialTicks, (entity.f_19797_ + partialTicks) / 20.0F);
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
