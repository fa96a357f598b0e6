/*
 * Draws humanoid race mobs, picking one of several textures by the mob's skin variant. The
 * renderer stacks blood, prosthetic, Shek armor, weapon, cloak and stuck-arrow layers, then hair
 * and face layers last, on top of the base class's elytra layer.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.appearance.FaceLayer;
import com.alvidor.client.appearance.HairClient;
import com.alvidor.client.appearance.HairLayer;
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

public class HumanoidRaceRenderer<T extends KenshiMobBase> extends KenshiMobRenderer<T, HumanoidRaceModel<T>> {

    private final ResourceLocation[] textures;

    public HumanoidRaceRenderer(EntityRendererProvider.Context ctx, ResourceLocation... textures) {
        // Convenience form that builds the default model; use the other constructor to supply a
        // different HumanoidRaceModel.
        this(ctx, new HumanoidRaceModel<T>(ctx.m_174023_(HumanoidRaceModel.LAYER_LOCATION)), textures);
    }

    public HumanoidRaceRenderer(EntityRendererProvider.Context ctx, HumanoidRaceModel<T> model,
                                ResourceLocation... textures) {
        super(ctx, model, 0.5F);
        // The varargs array is kept by reference.
        this.textures = textures;
        m_115326_(new BloodStainLayer<>(this));
        m_115326_(new ProstheticLimbLayer<>(this));
        m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
        m_115326_(new KenshiWeaponLayer<>(this));
        m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
        m_115326_(new HairLayer<>(this, HairClient::of, true));
        m_115326_(new FaceLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(T t) {
        // Variants past the end reuse the last texture, e.g. variant 5 with three textures picks
        // index min(5, 2) = 2.
        return textures[Math.min(t.skinVariant(), textures.length - 1)];
    }
}
