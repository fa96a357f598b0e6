/*
 * Draws a player with a race-specific humanoid model and one fixed texture. The constructor
 * registers a fixed stack of layers, plus one armor layer picked by ArmorStyle. The rotation
 * override gives control first to jet flight and then to the superclass, followed by at most one
 * of FlightRotation or SwimRotation. The setup override applies bodyScale after the superclass, on
 * all three axes. The render entry wraps the buffer through CrowdBatch, and both the ghost trail
 * and the superclass render then draw into that wrapped buffer.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.armor.KenshiArmorLayer;
import com.alvidor.client.cosmetic.CrownLayer;
import com.alvidor.client.cosmetic.LaserLayer;
import com.alvidor.client.flight.JetFlightClient;
import com.alvidor.client.flight.JetWingsLayer;
import com.alvidor.client.layer.BackpackLayer;
import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.HeldBabyLayer;
import com.alvidor.client.layer.KenshiElytraLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.PlayerBodyGearLayer;
import com.alvidor.client.layer.PlayerHiveArmorLayer;
import com.alvidor.client.layer.PlayerRaceWeaponLayer;
import com.alvidor.client.layer.PlayerShekArmorLayer;
import com.alvidor.client.layer.PlayerSkeletonKenshiArmorLayer;
import com.alvidor.client.layer.PlayerSkeletonMk2ArmorLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer de corps de joueur pour les races : modèle humanoïde avec la texture du corps
 * de la race, échelle = taille du corps / 1.95.
 */
public class RaceBodyRenderer extends LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /** Layer d'armure dédié à la race du joueur. */
    public enum ArmorStyle {
        /**
         * The constructor switch covers all four constants, so every renderer gets exactly one
         * race armor layer; a null style would throw a NullPointerException at that switch.
         */
        SHEK, HIVE, SKELETON_KENSHI, SKELETON_MK2
    }

    /**
     * Returned by m_5478_ for every player, whatever the entity's state.
     */
    private final ResourceLocation texture;
    /**
     * modelHeight divided by 1.95: for example 2.34 gives 1.2, and 1.95 gives exactly 1.0, which
     * m_7546_ then skips.
     */
    private final float bodyScale;

    public RaceBodyRenderer(EntityRendererProvider.Context ctx,
                            HumanoidModel<AbstractClientPlayer> model,
                            ResourceLocation texture, float modelHeight,
                            ArmorStyle armorStyle,
                            HumanoidModel<AbstractClientPlayer> armorModel) {
        super(ctx, model, 0.5F);
        this.texture = texture;
        this.bodyScale = modelHeight / 1.95F;
        // Layers are added in the order written; the race armor layer is inserted after the ten
        // shared ones, and the blood stain and stuck-arrow layers come last.
        this.m_115326_(new PlayerRaceWeaponLayer(this));
        this.m_115326_(new PlayerBodyGearLayer<>(this));
        this.m_115326_(new HeldBabyLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // The same ctx.m_174027_() model set is handed to both the elytra and the backpack layers.
        this.m_115326_(new KenshiElytraLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new BackpackLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiArmorLayer<>(this));
        this.m_115326_(new JetWingsLayer<>(this));
        this.m_115326_(new CrownLayer<>(this));
        this.m_115326_(new LaserLayer<>(this));
        // armorModel is used only here, passed to whichever armor layer the style selects.
        switch (armorStyle) {
            case SHEK -> this.m_115326_(new PlayerShekArmorLayer(this, armorModel));
            case HIVE -> this.m_115326_(new PlayerHiveArmorLayer(this, armorModel));
            case SKELETON_KENSHI -> this.m_115326_(new PlayerSkeletonKenshiArmorLayer(this, armorModel));
            case SKELETON_MK2 -> this.m_115326_(new PlayerSkeletonMk2ArmorLayer(this, armorModel));
        }
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer entity) {
        // Ignores the entity, so every player drawn by one renderer shares the texture given at
        // construction.
        return texture;
    }

    @Override
    protected void m_7523_(AbstractClientPlayer entity, PoseStack poseStack,
                           float ageInTicks, float rotationYaw, float partialTick) {
        // Jetpack flight: the body rotation comes entirely from the jet flight client.
        if (JetFlightClient.planeBody(entity)) {
            // When the jet flight client takes the body, the superclass rotation and both the
            // flight and swim rotations are skipped.
            poseStack.m_252781_(JetFlightClient.bodyRotation(partialTick));
            return;
        }
        // The superclass rotation always runs first in the normal case; FlightRotation or
        // SwimRotation then adds to it, never both.
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // Mid-air rotation; when applied, the swim rotation is skipped.
        if (FlightRotation.apply(entity, poseStack, partialTick)) return;
        SwimRotation.apply(entity, poseStack, partialTick);
    }

    @Override
    protected void m_7546_(AbstractClientPlayer entity, PoseStack poseStack, float partialTickTime) {
        super.m_7546_(entity, poseStack, partialTickTime);
        // Exactly 1.0 adds no extra transform; any other value, including values below 1, is
        // applied to X, Y and Z alike.
        if (this.bodyScale != 1.0F) {
            poseStack.m_85841_(this.bodyScale, this.bodyScale, this.bodyScale);
        }
    }

    @Override
    public void m_7392_(AbstractClientPlayer entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Buffer routed through CrowdBatch.
        buffer = CrowdBatch.wrap(buffer, entity);
        // The trail receives the wrapped buffer, so it goes through CrowdBatch like the body. The
        // time argument is f_19797_ plus partialTicks, divided by 20; for example, 40 and 0.5 give
        // 2.025.
        GhostTrailRenderer.render(entity, this.m_7200_(), poseStack,
                buffer, packedLight, partialTicks, (entity.f_19797_ + partialTicks) / 20f);
        // Called after the trail, with the wrapped buffer rather than the one the caller passed.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
