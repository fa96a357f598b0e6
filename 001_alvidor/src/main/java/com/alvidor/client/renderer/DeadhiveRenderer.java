/*
 * Renders HiveEntity through HiveEntityRenderer unchanged, except that the returned texture is the
 * deadhive skin.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.HiveEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class DeadhiveRenderer extends HiveEntityRenderer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/deadhive.png");

    public DeadhiveRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /**
     * Fixed, whatever the entity.
     */
    @Override
    public ResourceLocation m_5478_(HiveEntity entity) { return TEXTURE; }
}
