/*
 * Draws a thrown limb as a spinning item model. The entity's item is used, or a bone when it holds
 * none. That item is lifted a quarter block, spun about the vertical axis with the entity's age,
 * tipped 30° and shrunk to 0.7 before the item renderer draws it. The base renderer then runs with
 * the pose restored.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.projectile.ThrownLimbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ThrownLimbRenderer extends EntityRenderer<ThrownLimbEntity> {

    public ThrownLimbRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Radius of a quarter block for the base entity renderer's shadow.
        this.f_114477_ = 0.25f;
    }

    @Override
    public void m_7392_(ThrownLimbEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Fall back to a bone when the limb carries no item
        ItemStack stack = entity.m_7846_();
        if (stack.m_41619_()) {
            stack = new ItemStack(Items.f_42500_);
        }

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0.25, 0);
        // Spins 20° per tick, with partialTick added so it turns smoothly between ticks; for
        // example, tick 9 at partialTick 0.5 gives 190°.
        float rotation = (entity.f_19797_ + partialTick) * 20f;
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(30f));
        poseStack.m_85841_(0.7f, 0.7f, 0.7f);

        Minecraft.m_91087_().m_91291_().m_269128_(
            stack, ItemDisplayContext.GROUND, packedLight,
            OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_()
        );
        poseStack.m_85849_();

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ThrownLimbEntity entity) {
        // Always the bone texture, whatever the entity; the visible model comes from the item
        // stack drawn in the render method.
        return new ResourceLocation("minecraft", "textures/item/bone.png");
    }
}
