/*
 * Draws the hive mob with its own baked model and one fixed texture. It adds blood stain,
 * prosthetic limb, hive armour, weapon, faction cloak and stuck arrow layers in that order.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.HiveArmorLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.entity.HiveEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class HiveEntityRenderer
        extends KenshiMobRenderer<HiveEntity, HiveEntityModel<HiveEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/hive.png");

    public HiveEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HiveEntityModel<>(ctx.m_174023_(HiveEntityModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // The armour and cloak layers also receive the same context-supplied object, unlike the
        // other four.
        this.m_115326_(new HiveArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * No per-entity variant here: every hive mob returns the one texture.
     */
    @Override public ResourceLocation m_5478_(HiveEntity e) { return TEXTURE; }
}
