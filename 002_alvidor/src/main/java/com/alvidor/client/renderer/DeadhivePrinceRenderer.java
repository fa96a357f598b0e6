/*
 * Reuses HivePrinceRenderer's drawing unchanged and only swaps the texture, returning
 * deadhive_prince.png for every entity this renderer draws.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.HivePrinceEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class DeadhivePrinceRenderer extends HivePrinceRenderer {
    private static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/entity/deadhive_prince.png");
    public DeadhivePrinceRenderer(EntityRendererProvider.Context ctx) { super(ctx); }
    @Override
    public ResourceLocation m_5478_(HivePrinceEntity e) { return TEXTURE; }
}
