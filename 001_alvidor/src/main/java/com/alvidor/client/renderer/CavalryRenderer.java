/*
 * Renders cavalry entities on the Mk2 skeleton model with one fixed texture. Five layers go on top
 * of the base model: blood, prosthetics, armor, weapon and a faction cloak.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.SkeletonMk2ArmorLayer;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.entity.CavalryEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class CavalryRenderer<T extends CavalryEntity> extends KenshiMobRenderer<T, SkeletonMk2Model<T>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/skeleton_mk2.png");

    public CavalryRenderer(EntityRendererProvider.Context ctx) {
        // 0.5 = shadow radius
        super(ctx, new SkeletonMk2Model<>(ctx.m_174023_(SkeletonMk2Model.LAYER_LOCATION)), 0.5f);
        // Layers are drawn in the order they are added, so the cloak comes last.
        m_115326_(new BloodStainLayer<>(this));
        m_115326_(new ProstheticLimbLayer<>(this));
        // Armor and cloak layers also take the context's model set, which the other layers are
        // built without.
        m_115326_(new SkeletonMk2ArmorLayer<>(this, ctx.m_174027_()));
        m_115326_(new KenshiWeaponLayer<>(this));
        m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // Shared by every cavalry subtype T.
        return TEXTURE;
    }
}
