/*
 * Draws hive entities exactly as HiveEntityRenderer does, except that every entity gets the
 * deadhive.png texture instead.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.HiveEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class DeadhiveRenderer extends HiveEntityRenderer {
    private static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/entity/deadhive.png");
    public DeadhiveRenderer(EntityRendererProvider.Context ctx) { super(ctx); }
    @Override
    public ResourceLocation m_5478_(HiveEntity e) { return TEXTURE; }
}
