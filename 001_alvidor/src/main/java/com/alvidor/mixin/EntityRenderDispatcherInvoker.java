/*
 * Lets other code call EntityRenderDispatcher's static renderShadow method through a Mixin
 * invoker.
 */
package com.alvidor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntityRenderDispatcher.class)
public interface EntityRenderDispatcherInvoker {
    @Invoker("renderShadow")
    static void alvidor$renderShadow(PoseStack ps, MultiBufferSource buffers, Entity entity, float weight,
                                         float partialTick, LevelReader level, float radius) {
        // Mixin replaces this body with a call to renderShadow when the interface is applied, so
        // the AssertionError is reached only if that never happened.
        throw new AssertionError();
    }
}
