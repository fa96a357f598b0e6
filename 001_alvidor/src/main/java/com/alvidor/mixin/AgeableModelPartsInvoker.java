/*
 * Exposes AgeableListModel's headParts and bodyParts methods through a Mixin invoker interface,
 * each returning that model's parts as an Iterable.
 */
package com.alvidor.mixin;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AgeableListModel.class)
public interface AgeableModelPartsInvoker {
    @Invoker("headParts")
    Iterable<ModelPart> alvidor$headParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> alvidor$bodyParts();
}
