/*
 * Gives animation code a model's parts by name and its root part.
 */
package com.alvidor.client.animation.access;

import net.minecraft.client.model.geom.ModelPart;

public interface ModelAccess{

    ModelPart getModelPart(String name);

    ModelPart getRootModelPart();
}
