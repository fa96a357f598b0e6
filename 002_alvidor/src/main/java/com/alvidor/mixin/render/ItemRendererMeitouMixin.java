/*
 * Hooks the start of ItemRenderer.render so that MeitouGlint.shown sees each stack before vanilla
 * draws it, whatever the display context or hand. The injection is not cancellable, so vanilla's
 * draw always continues afterwards.
 */
package com.alvidor.mixin.render;

import com.alvidor.client.render.MeitouGlint;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every stack passing through {@link ItemRenderer#render} to {@link MeitouGlint}.
 */
@Mixin(ItemRenderer.class)
public class ItemRendererMeitouMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void alvidor$meitouShown(ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
                                          PoseStack ps, MultiBufferSource buffers, int light, int overlay,
                                          BakedModel model, CallbackInfo ci) {
        // This runs before vanilla touches the pose stack or buffers, and only the stack is passed
        // on.
        MeitouGlint.shown(stack);
    }
}
