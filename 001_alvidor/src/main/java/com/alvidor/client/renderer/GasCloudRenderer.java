package com.alvidor.client.renderer;

import com.alvidor.entity.GasCloudEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Toxic Gas Cloud — intentionally invisible; this renderer draws nothing.
 */
public class GasCloudRenderer extends EntityRenderer<GasCloudEntity> {

    /**
     * Only the base setup: no model and no layers, since nothing is drawn.
     */
    public GasCloudRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(GasCloudEntity e) {
        return TextureAtlas.f_118259_; // unused — nothing is rendered
    }

    /** Never submit a render pass — entity is invisible by design. */
    @Override
    public boolean m_5523_(GasCloudEntity e, Frustum frustum, double x, double y, double z) {
        return false;
    }
}
