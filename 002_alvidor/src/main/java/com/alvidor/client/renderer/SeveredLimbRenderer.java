package com.alvidor.client.renderer;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer of a severed limb on the ground: the detached part (arm/leg) of the mob's
 * model, lying flat, with the mob variant's texture.
 */
public class SeveredLimbRenderer extends EntityRenderer<SeveredLimbEntity> {

    /**
     * This is built once per renderer, so all severed limbs share these model parts. renderBare
     * restores them after each draw.
     */
    private final SeveredLimbParts parts;

    public SeveredLimbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.parts = new SeveredLimbParts(ctx.m_174027_());
    }

    @Override
    public ResourceLocation m_5478_(SeveredLimbEntity entity) {
        // The texture follows the mob variant, with the same clamping as SeveredLimbParts.texture.
        return parts.texture(entity.getMobVariant());
    }

    @Override
    public void m_7392_(SeveredLimbEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ModelPart part = parts.part(entity.getMobVariant(), entity.getLimbType());
        // Limb types without a part draw nothing here, but the base render below still runs.
        if (part != null) {
            VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110458_(m_5478_(entity)));
            // The push and pop both sit inside the null check, so the stack stays balanced either
            // way.
            poseStack.m_85836_();
            // The limb is turned by 180 minus the entity yaw.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - entityYaw));
            poseStack.m_85841_(-1f, -1f, 1f); // model space → world, like the vanilla mobs
            // Bare rendering, tilted 90° so the limb lies flat.
            SeveredLimbParts.renderBare(part, poseStack, vc, packedLight, (float) (Math.PI / 2), 0f);
            poseStack.m_85849_();
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
