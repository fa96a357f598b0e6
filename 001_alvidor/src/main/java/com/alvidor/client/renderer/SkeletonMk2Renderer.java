/*
 * Draws the Skeleton Mk2 mob: a SkeletonMk2Model baked from the renderer context is handed to
 * KenshiMobRenderer, six render layers are stacked on it in a fixed order, and every instance gets
 * one fixed texture.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.SkeletonMk2ArmorLayer;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.entity.SkeletonMk2Entity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class SkeletonMk2Renderer extends KenshiMobRenderer<SkeletonMk2Entity, SkeletonMk2Model<SkeletonMk2Entity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/skeleton_mk2.png");

    public SkeletonMk2Renderer(EntityRendererProvider.Context ctx) {
        // The model is baked from SkeletonMk2Model.LAYER_LOCATION, so that location needs a
        // registered layer definition before this renderer is built.
        super(ctx, new SkeletonMk2Model<>(ctx.m_174023_(SkeletonMk2Model.LAYER_LOCATION)), 0.5f);
        // Layers draw in the order added, so blood stains and prosthetics go under the armour,
        // weapon, cloak and stuck arrows added after them.
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // The armour layer gets the context's model set so it can bake its own armour parts.
        this.m_115326_(new SkeletonMk2ArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * The entity is ignored; every instance shares TEXTURE.
     */
    @Override
    public ResourceLocation m_5478_(SkeletonMk2Entity e) { return TEXTURE; }
}
