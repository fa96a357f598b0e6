package com.alvidor.client.renderer;

import com.alvidor.client.appearance.FaceLayer;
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

/**
 * Renders the male shek mob through KenshiMobRenderer, with a model baked from
 * ShekMaleModel.LAYER_LOCATION and a single texture. It registers the same seven layers as the
 * female renderer, in the same order, so the two differ only in model and texture.
 */
public class ShekMaleRenderer extends KenshiMobRenderer<ShekMaleEntity, ShekMaleModel<ShekMaleEntity>> {

    /**
     * One texture for every male shek; SeveredLimbParts also uses this texture for variant 6.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/shek_male.png");

    public ShekMaleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShekMaleModel<>(ctx.m_174023_(ShekMaleModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        // Face features sit directly after blood stains and ahead of all gear layers.
        this.m_115326_(new FaceLayer<>(this)); // traits faciaux
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // Shek armor and the faction cloak layer each take the context's model set.
        this.m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(ShekMaleEntity entity) {
        return TEXTURE;
    }
}
