/*
 * Exposes the renderChunks set of the nested chunk storage, so the raw object held by
 * LevelRendererChunkLayerInvoker's reference can be cast to this interface and read.
 */
package com.alvidor.mixin.gfx;

import java.util.LinkedHashSet;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Аксессор на вложенный {@code LevelRenderer.RenderChunkStorage} —
 * набор его {@code renderChunks}.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(targets = "net.minecraft.client.renderer.LevelRenderer$RenderChunkStorage")
public interface RenderChunkStorageAccessor {

    @Accessor("renderChunks")
    LinkedHashSet<Object> alvidor$renderChunks();
}
