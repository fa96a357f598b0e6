package com.alvidor.client.renderer;

import com.alvidor.entity.DustStormEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Dust Storm entity — intentionally invisible; this renderer draws nothing.
 */
public class DustStormRenderer extends EntityRenderer<DustStormEntity> {

    /**
     * Only the base setup: no model, no layers.
     */
    public DustStormRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(DustStormEntity e) {
        // Returned only to satisfy the override. The visibility check below always answers false,
        // so this texture is never drawn.
        return TextureAtlas.f_118259_;
    }

    /** Never submit a render pass — entity is invisible by design. */
    @Override
    public boolean m_5523_(DustStormEntity e, Frustum frustum, double x, double y, double z) {
        return false;
    }
}
