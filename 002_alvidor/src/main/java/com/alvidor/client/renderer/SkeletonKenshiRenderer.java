/*
 * Renders the skeleton mob with its own model, passing 0.5f to the base renderer. The constructor
 * stacks seven layers on it, covering blood stains, prosthetic limbs, the head, armour, the
 * weapon, the faction cloak and stuck arrows. The head, armour and cloak layers also receive the
 * context's model set. Each entity keeps one of three skins chosen from its id.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.SkeletonHeadLayer;
import com.alvidor.client.layer.SkeletonKenshiArmorLayer;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.entity.SkeletonKenshiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class SkeletonKenshiRenderer extends KenshiMobRenderer<SkeletonKenshiEntity, SkeletonKenshiModel<SkeletonKenshiEntity>> {

    private static final ResourceLocation[] TEXTURES = {
            new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_1.png"),
            new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_2.png"),
            new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_3.png"),
    };

    public SkeletonKenshiRenderer(EntityRendererProvider.Context context) {
        super(context, new SkeletonKenshiModel<>(
                context.m_174023_(SkeletonKenshiModel.LAYER_LOCATION)), 0.5f);
        m_115326_(new BloodStainLayer<>(this));
        m_115326_(new ProstheticLimbLayer<>(this));
        m_115326_(new SkeletonHeadLayer<>(this, context.m_174027_()));
        m_115326_(new SkeletonKenshiArmorLayer<>(this, context.m_174027_()));
        m_115326_(new KenshiWeaponLayer<>(this));
        m_115326_(new FactionCloakLayer<>(this, context.m_174027_()));
        m_115326_(new KenshiStuckArrowLayer<>(context, this));
    }

    @Override
    public ResourceLocation m_5478_(SkeletonKenshiEntity entity) {
        // The id picks the skin, so an entity always shows the same one. For example, id 7 gives 7
        // % 3 = 1, which is skeleton_kenshi_2.
        return TEXTURES[entity.m_19879_() % TEXTURES.length];
    }
}
