package com.alvidor.mixin.render;

import com.alvidor.client.render.crowd.CrowdBatch;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item meshes drawn into a {@link CrowdBatch} consumer are handed to {@link CrowdBatch}; when it takes one, the
 * vanilla {@code renderModelLists} draw is skipped.
 */
@Mixin(ItemRenderer.class)
public class ItemRendererCrowdMixin {

    @Inject(method = "renderModelLists", at = @At("HEAD"), cancellable = true)
    private void alvidor$crowdItem(BakedModel model, ItemStack stack, int light, int overlay,
                                       PoseStack pose, VertexConsumer vc, CallbackInfo ci) {
        // Only CrowdBatch's own consumer type is checked. If CrowdBatch.item returns false, the
        // vanilla draw goes ahead, so a refused mesh still shows.
        if (vc instanceof CrowdBatch.CrowdConsumer cc
                && CrowdBatch.item(model, stack, pose.m_85850_(), cc, light, overlay)) {
            ci.cancel();
        }
    }
}
