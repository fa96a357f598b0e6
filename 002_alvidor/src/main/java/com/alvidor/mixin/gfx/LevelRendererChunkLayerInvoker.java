package com.alvidor.mixin.gfx;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Доступ к {@code renderChunkLayer} — проходу по видимым чанкам для одного
 * слоя, к списку чанков в пирамиде видимости и к хранилищу рендер-чанков.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(LevelRenderer.class)
public interface LevelRendererChunkLayerInvoker {

    /**
     * Calls the private vanilla method directly. Arguments must match its signature: layer, pose,
     * camera position, projection matrix.
     */
    @Invoker("renderChunkLayer")
    void alvidor$renderChunkLayer(RenderType type, PoseStack pose,
                                      double camX, double camY, double camZ, Matrix4f projection);

    /**
     * Returns the list held by the field, not a copy. Elements are typed as Object, so callers
     * cast them themselves.
     */
    @Accessor("renderChunksInFrustum")
    ObjectArrayList<Object> alvidor$frustumChunks();

    /**
     * Сама ссылка {@code renderChunkStorage}, а не её содержимое: хранилище
     * может заменяться, поэтому читать его нужно через эту ссылку. Значение —
     * raw-{@code Object}; его содержимое читается через
     * {@link com.alvidor.mixin.gfx.RenderChunkStorageAccessor}.
     */
    @Accessor("renderChunkStorage")
    java.util.concurrent.atomic.AtomicReference<Object> alvidor$chunkStorage();
}
