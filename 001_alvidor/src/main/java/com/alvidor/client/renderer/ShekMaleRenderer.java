/*
 * Renders the male shek entity with its own model and one fixed texture, adding blood stain,
 * prosthetic limb, shek armor, weapon, faction cloak and stuck arrow layers in that order.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.ShekArmorLayer;
import com.alvidor.client.model.ShekMaleModel;
import com.alvidor.entity.ShekMaleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ShekMaleRenderer
        extends KenshiMobRenderer<ShekMaleEntity, ShekMaleModel<ShekMaleEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/shek_male.png");

    public ShekMaleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShekMaleModel<>(
                ctx.m_174023_(ShekMaleModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // The armor and cloak layers receive ctx.m_174027_() in addition to this renderer; the
        // arrow layer takes the full context.
        this.m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(ShekMaleEntity entity) {
        // The same texture path is used by SeveredLimbRenderer for variant 6, so a cut shek limb
        // matches the body.
        return TEXTURE;
    }
}
