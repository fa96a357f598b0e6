/*
 * Renders the acid rain entity, which has no model of its own; the visible rain comes from the
 * particles the entity spawns on the server, so this renderer only returns the shared atlas
 * location and answers false to its frustum check.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.AcidRainEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class AcidRainRenderer extends EntityRenderer<AcidRainEntity> {

    public AcidRainRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ResourceLocation m_5478_(AcidRainEntity entity) { return TextureAtlas.f_118259_; }

    @Override
    public boolean m_5523_(AcidRainEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The answer ignores the frustum and camera position, so it is false wherever the entity
        // sits.
        return false;
    }
}
