package com.alvidor.client.layer;

import com.alvidor.client.BloodStainState;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Blood staining overlaid on a mob's full body. The stain level and colour are looked up by
 *  entity id in {@link BloodStainState}; the stain texture is tinted by
 *  {@link BloodStainState#colorOf} and drawn translucent, its alpha following the stain level
 *  (capped at {@link #MAX_ALPHA}). */
public class BloodStainLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private static final ResourceLocation STAIN = new ResourceLocation("alvidor", "textures/entity/blood_stain.png");
    /**
     * Stain levels below this draw nothing, not even a faint pass.
     */
    private static final float MIN_VISIBLE = 0.04F;   // skip the pass entirely when fully faded
    private static final float MAX_ALPHA = 0.85F;

    public BloodStainLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (!KenshiClientConfig.bloodEnabled) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Stain lookup needs the level, so nothing is drawn before a level exists.
        if (level == null) return;
        float stain = BloodStainState.levelOf(entity.m_19879_(), level.m_46467_());
        // Levels above MAX_ALPHA still draw, with alpha clamped below. For example, 1.2 draws at
        // 0.85.
        if (stain < MIN_VISIBLE) return;

        // Per-mob blood colour multiplied onto the stain texture.
        int rgb = BloodStainState.colorOf(entity.m_19879_());
        // Only the low 24 bits are used. For example, 0x8A0303 gives r≈0.54, g≈0.012, b≈0.012.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;

        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(STAIN));
        // no overlay: the stain takes no hurt/white flash.
        this.m_117386_().m_7695_(poseStack, vc, packedLight, OverlayTexture.f_118083_,
                r, g, b, Math.min(MAX_ALPHA, stain));
    }
}
