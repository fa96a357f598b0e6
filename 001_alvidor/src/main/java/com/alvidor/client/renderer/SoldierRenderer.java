/*
 * Draws the soldier mob: a baked SoldierModel goes to KenshiMobRenderer, six layers stack on it in
 * a fixed order, and one texture serves every instance.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.SoldierArmorLayer;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.entity.SoldierEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class SoldierRenderer extends KenshiMobRenderer<SoldierEntity, SoldierModel<SoldierEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/soldier.png");

    public SoldierRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked from SoldierModel.LAYER_LOCATION, which must have a registered layer
        // definition first.
        super(ctx, new SoldierModel<>(ctx.m_174023_(SoldierModel.LAYER_LOCATION)), 0.5f);

        // Layers render in insertion order; reordering these lines changes which layer draws over
        // which.
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // SoldierArmorLayer takes the context's model set to bake its own armour parts.
        this.m_115326_(new SoldierArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * The entity argument plays no part in the result.
     */
    @Override
    public ResourceLocation m_5478_(SoldierEntity entity) {
        return TEXTURE;
    }
}
