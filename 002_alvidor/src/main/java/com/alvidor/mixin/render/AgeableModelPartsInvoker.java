package com.alvidor.mixin.render;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the protected head- and body-part iterables of an ageable model. */
@Mixin(AgeableListModel.class)
public interface AgeableModelPartsInvoker {
    /**
     * Invokers call the protected methods from outside the model. Each returns whatever iterable
     * the model class builds.
     */
    @Invoker("headParts")
    Iterable<ModelPart> alvidor$headParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> alvidor$bodyParts();
}
