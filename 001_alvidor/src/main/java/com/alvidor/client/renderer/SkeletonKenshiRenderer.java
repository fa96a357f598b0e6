/*
 * Renders the skeleton entity with its own model and one of three textures chosen by entity id,
 * adding blood stain, prosthetic limb, armor, weapon, faction cloak and stuck arrow layers in that
 * order.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.SkeletonKenshiArmorLayer;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.entity.SkeletonKenshiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class SkeletonKenshiRenderer
        extends KenshiMobRenderer<SkeletonKenshiEntity, SkeletonKenshiModel<SkeletonKenshiEntity>> {

    /**
     * m_5478_ maps entity ids onto these three entries, and SeveredLimbRenderer lists the same
     * three paths for variants 0 to 2.
     */
    private static final ResourceLocation[] TEXTURES = {
        new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_1.png"),
        new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_2.png"),
        new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_3.png")
    };

    public SkeletonKenshiRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SkeletonKenshiModel<>(
                ctx.m_174023_(SkeletonKenshiModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        // Along with the cloak layer, the armor layer also gets ctx.m_174027_().
        this.m_115326_(new SkeletonKenshiArmorLayer(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * Ids cycle through the three textures: id 7 gives 7 % 3 = 1, which is skeleton_kenshi_2.
     * Java's % keeps the sign of the id, so the index stays in range only for a non-negative id.
     */
    @Override
    public ResourceLocation m_5478_(SkeletonKenshiEntity entity) {
        // Texture variant picked from the entity id.
        return TEXTURES[entity.m_19879_() % TEXTURES.length];
    }
}
