package com.alvidor.client.layer;

import com.alvidor.client.BloodStainState;
import com.alvidor.client.blood.BleedStreams;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Blood overlay: a translucent tinted wash over the entity's model, with strength and colour taken from
 * {@link BloodStainState}. Humanoid models also feed {@link BleedStreams}.
 */
public class BloodStainLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private static final ResourceLocation STAIN = new ResourceLocation("alvidor", "textures/entity/blood_stain.png");
    /** Stains below this level render nothing. */
    private static final float MIN_VISIBLE = 0.04f;
    /** Upper bound of the overlay alpha. */
    private static final float MAX_ALPHA = 0.85f;

    public BloodStainLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // This check comes first, so turning blood off also stops the bleed stream capture.
        if (!KenshiClientConfig.bloodEnabled) {
            return;
        }
        // Bleed streams are captured before the crowd-batch check, so they run for batched entities too.
        if (m_117386_() instanceof HumanoidModel<?> humanoid) {
            BleedStreams.capture(entity, humanoid, poseStack);
        }
        if (CrowdBatch.capturing()) {
            return; // no wash while capturing a crowd batch
        }
        // Without a client level there is no game time to compute the stain level from.
        ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
        if (clientLevel == null) {
            return;
        }
        float level = BloodStainState.levelOf(entity.m_19879_(), clientLevel.m_46467_());
        if (level < MIN_VISIBLE) {
            return;
        }
        int rgb = BloodStainState.colorOf(entity.m_19879_());
        // The colour is packed as 0xRRGGBB, so 0x8A0303 gives r = 138/255, g = 3/255 and b =
        // 3/255.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(STAIN));
        // For levels from 0.04 to 0.85 the alpha equals the level. Above that it stays at
        // MAX_ALPHA, so even the heaviest stain never fully covers the model.
        m_117386_().m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                r, g, b, Math.min(MAX_ALPHA, level));
    }
}
