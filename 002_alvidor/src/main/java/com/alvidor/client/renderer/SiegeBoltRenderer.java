/*
 * Draws a bolt with its model, turned by its yaw and then its pitch, both interpolated between
 * ticks. While the bolt's shake counter is above zero, a fading wobble is added about the third
 * axis. The pose is then moved and flipped into model space, drawn, and popped before the base
 * renderer runs. Culling keeps the bolt only within 128 blocks and with a slightly enlarged box in
 * view.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.model.SiegeBoltModel;
import com.alvidor.entity.projectile.SiegeBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders a bolt in flight, laid along its flight direction and shaking
 * after it sticks.
 */
public class SiegeBoltRenderer extends EntityRenderer<SiegeBoltEntity> {

    private final SiegeBoltModel model;

    public SiegeBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new SiegeBoltModel(ctx.m_174023_(SiegeBoltModel.LAYER));
    }

    @Override
    public void m_7392_(SiegeBoltEntity entity, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        // Yaw uses the angle-aware lerp, so a turn across ±180 degrees takes the short way. Pitch
        // below uses a plain lerp and is negated.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_())));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(
                -Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));

        // Subtracting partialTick smooths the per-tick counter. The swing grows with the
        // remainder: at 3.5 it reaches at most 1.75 degrees.
        float shake = entity.f_36706_ - partialTick;
        if (shake > 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(
                    -Mth.m_14031_(shake * 3.0F) * shake * 0.5F));
        }

        // The model's coordinates are laid out upside down and 1.5 units up, so this shift and
        // flip stand it upright at the entity origin.
        poseStack.m_85837_(0.0D, 1.5D, 0.0D);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);

        model.m_7695_(poseStack,
                buffers.m_6299_(model.m_103119_(SiegeBoltModel.TEXTURE)),
                packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);

        // Popping first keeps the base renderer's extras out of the rotated and flipped frame.
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public boolean m_5523_(SiegeBoltEntity entity, Frustum frustum,
                           double x, double y, double z) {
        // 16384 is 128 squared. The box grows by 2.5 so a model longer than its hitbox is not
        // culled while its ends are still on screen.
        return entity.m_20275_(x, y, z) < 16384.0D
                && frustum.m_113029_(entity.m_20191_().m_82400_(2.5));
    }

    @Override
    public ResourceLocation m_5478_(SiegeBoltEntity entity) {
        return SiegeBoltModel.TEXTURE;
    }
}
