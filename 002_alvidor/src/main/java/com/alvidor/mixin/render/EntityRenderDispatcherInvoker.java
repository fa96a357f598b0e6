/*
 * Makes the dispatcher's static renderShadow callable from other code through a static interface
 * method.
 */
package com.alvidor.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the dispatcher's static entity shadow renderer.
 */
@Mixin(EntityRenderDispatcher.class)
public interface EntityRenderDispatcherInvoker {
    /**
     * Mixin replaces this body with a direct call to renderShadow, so the parameter types must
     * match it in order.
     */
    @Invoker("renderShadow")
    static void alvidor$renderShadow(PoseStack ps, MultiBufferSource buffers, Entity entity,
                                         float opacity, float partialTick, LevelReader level, float radius) {
        // Reached only if the invoker was not applied, which makes that failure loud.
        throw new AssertionError();
    }
}
