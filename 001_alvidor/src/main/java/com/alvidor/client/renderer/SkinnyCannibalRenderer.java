/*
 * Draws the skinny cannibal with a baked SkinnyCannibalModel, six layers stacked in a fixed order
 * and one texture for all instances. The type parameter lets any KenshiMobBase subtype use this
 * renderer.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.ShekArmorLayer;
import com.alvidor.client.model.SkinnyCannibalModel;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class SkinnyCannibalRenderer<T extends KenshiMobBase>
        extends KenshiMobRenderer<T, SkinnyCannibalModel<T>> {
    private static final ResourceLocation TEX =
            new ResourceLocation("alvidor", "textures/entity/cannibal_skinny.png");

    public SkinnyCannibalRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked from SkinnyCannibalModel.LAYER_LOCATION, which must be registered
        // before construction.
        super(ctx, new SkinnyCannibalModel<>(ctx.m_174023_(SkinnyCannibalModel.LAYER_LOCATION)), 0.5f);
        // Layers render in insertion order, so this list is also the draw order.
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // The armour layer used here is ShekArmorLayer, fed the context's model set for baking its
        // parts.
        this.m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * The entity is ignored, so every instance looks the same.
     */
    @Override
    public ResourceLocation m_5478_(T e) { return TEX; }
}
