/*
 * Renders the hive warrior by pairing its own baked model with one fixed texture. It attaches six
 * layers in this order: blood stain, prosthetic limb, hive armour, weapon, faction cloak and stuck
 * arrow.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.HiveArmorLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.model.HiveWarriorModel;
import com.alvidor.entity.HiveWarriorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class HiveWarriorRenderer
        extends KenshiMobRenderer<HiveWarriorEntity, HiveWarriorModel<HiveWarriorEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/hive_warrior.png");

    public HiveWarriorRenderer(EntityRendererProvider.Context ctx) {
        // The model is built from the part tree baked for the warrior's own layer location, so it
        // differs from the prince and hive models.
        super(ctx, new HiveWarriorModel<>(ctx.m_174023_(HiveWarriorModel.LAYER_LOCATION)), 0.5f);
        this.m_115326_(new BloodStainLayer<>(this));
        this.m_115326_(new ProstheticLimbLayer<>(this));
        this.m_115326_(new HiveArmorLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiWeaponLayer<>(this));
        this.m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        this.m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * Returns the one texture regardless of entity state.
     */
    @Override public ResourceLocation m_5478_(HiveWarriorEntity e) { return TEXTURE; }
}
