package com.alvidor.mixin;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the protected {@code getParentModel()} of a {@link RenderLayer}.
 */
@Mixin(RenderLayer.class)
public interface RenderLayerAccessor {

    /**
     * Cast a RenderLayer to this interface to call getParentModel from outside its subclasses.
     */
    @Invoker("getParentModel")
    EntityModel<?> alvidor$parentModel();
}
