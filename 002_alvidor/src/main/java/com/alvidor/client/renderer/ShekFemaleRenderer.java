/*
 * Renders the female shek mob through KenshiMobRenderer, with a model baked from
 * ShekFemaleModel.LAYER_LOCATION and a single texture. Seven layers are registered in a fixed
 * order. Face features are added right after blood stains. Shek armor and the faction cloak both
 * take the context's model set.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.appearance.FaceLayer;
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

public class ShekFemaleRenderer extends KenshiMobRenderer<ShekFemaleEntity, ShekFemaleModel<ShekFemaleEntity>> {

    /**
     * One texture for every female shek, returned by m_5478_ without looking at the entity.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/shek_female.png");

    public ShekFemaleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShekFemaleModel<>(ctx.m_174023_(ShekFemaleModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        // Placed second, directly after blood stains, and ahead of the prosthetic, armor, weapon,
        // cloak and arrow layers.
        this.m_115326_(new FaceLayer<>(this)); // traits faciaux
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // Shek armor takes the model set from ctx.m_174027_(), as the cloak layer below does.
        this.m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(ShekFemaleEntity entity) {
        return TEXTURE;
    }
}
