/*
 * Before the body of BlockEntityRenderDispatcher.render runs, swaps its buffer source argument for
 * whatever CrowdBatch.wrapBlock returns.
 */
package com.alvidor.mixin.render;

import com.alvidor.client.render.crowd.CrowdBatch;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Routes block-entity rendering through the buffers {@link CrowdBatch#wrapBlock} supplies. */
@Mixin(BlockEntityRenderDispatcher.class)
public class BlockEntityCrowdMixin {
    /**
     * argsOnly limits the search to the method's parameters, so only the MultiBufferSource
     * argument is replaced.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource alvidor$crowdBuffers(MultiBufferSource buffers) {
        return CrowdBatch.wrapBlock(buffers);
    }
}
