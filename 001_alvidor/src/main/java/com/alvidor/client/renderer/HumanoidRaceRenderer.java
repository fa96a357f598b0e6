/*
 * Renders any humanoid-skeleton mob type with a shared model and a per-instance skin chosen from a
 * texture list. It attaches Shek armour where the hive renderers attach hive armour.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.ShekArmorLayer;
import com.alvidor.client.model.HumanoidRaceModel;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for humanoid-skeleton mobs. Picks {@code textures[skinVariant()]},
 * clamped to the last texture.
 */
public class HumanoidRaceRenderer<T extends KenshiMobBase>
        extends KenshiMobRenderer<T, HumanoidRaceModel<T>> {

    /**
     * Textures in the order the caller gives them; an entity's skin variant indexes into this
     * array.
     */
    private final ResourceLocation[] textures;

    /**
     * Builds the default model from its baked layer and delegates, so both constructors attach the
     * same layers.
     */
    public HumanoidRaceRenderer(EntityRendererProvider.Context ctx, ResourceLocation... textures) {
        this(ctx, new HumanoidRaceModel<>(ctx.m_174023_(HumanoidRaceModel.LAYER_LOCATION)), textures);
    }

    /// Constructor that accepts a custom model instance, reusing the shared texture/layer hookup.
    public HumanoidRaceRenderer(EntityRendererProvider.Context ctx, HumanoidRaceModel<T> model,
                                ResourceLocation... textures) {
        super(ctx, model, 0.5f);
        this.textures = textures;
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        this.m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // Variants past the end reuse the last texture: with three textures, variant 5 gives
        // min(5, 2) = 2, the third entry.
        return textures[Math.min(entity.skinVariant(), textures.length - 1)];
    }
}
