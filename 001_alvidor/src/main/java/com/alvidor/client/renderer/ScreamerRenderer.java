/*
 * Renders the screamer entity with its own model and one fixed texture, adding six layers in a
 * fixed order: blood stains, prosthetic limbs, armor, weapon, faction cloak and stuck arrows.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.ScreamerArmorLayer;
import com.alvidor.client.model.ScreamerModel;
import com.alvidor.entity.ScreamerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ScreamerRenderer
        extends KenshiMobRenderer<ScreamerEntity, ScreamerModel<ScreamerEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/screamer.png");

    public ScreamerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ScreamerModel<>(
                ctx.m_174023_(ScreamerModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // The armor and cloak layers also take ctx.m_174027_(). The arrow layer takes the whole
        // context, and the rest need only this renderer.
        this.m_115326_(new ScreamerArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(ScreamerEntity entity) {
        // Every screamer gets the same texture.
        return TEXTURE;
    }
}
