/*
 * Draws HiveWarriorEntity just as HiveWarriorRenderer does, swapping in the deadhive warrior
 * texture for every entity it is given.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.HiveWarriorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class DeadhiveWarriorRenderer extends HiveWarriorRenderer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/deadhive_warrior.png");

    public DeadhiveWarriorRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ResourceLocation m_5478_(HiveWarriorEntity entity) { return TEXTURE; }
}
