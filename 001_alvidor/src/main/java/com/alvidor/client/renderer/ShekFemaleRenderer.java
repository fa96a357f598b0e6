/*
 * Renders the female shek entity with its own model and one fixed texture, stacking blood stain,
 * prosthetic limb, shek armor, weapon, faction cloak and stuck arrow layers in that order.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.ShekArmorLayer;
import com.alvidor.client.model.ShekFemaleModel;
import com.alvidor.entity.ShekFemaleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ShekFemaleRenderer
        extends KenshiMobRenderer<ShekFemaleEntity, ShekFemaleModel<ShekFemaleEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/shek_female.png");

    public ShekFemaleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShekFemaleModel<>(
                ctx.m_174023_(ShekFemaleModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // This is the same ShekArmorLayer class that the male shek renderer uses; like the cloak
        // layer, it also takes ctx.m_174027_().
        this.m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(ShekFemaleEntity entity) {
        // One texture serves every female shek, whatever the entity's state.
        return TEXTURE;
    }
}
