/*
 * Draws the hive warrior mob with a HiveWarriorModel built from its layer location, a 0.5 shadow
 * radius argument and one fixed texture. The constructor hands six layers to m_115326_ in this
 * order: blood stain, prosthetic limb, hive armor, weapon, faction cloak and stuck arrows. These
 * come after the elytra layer that the KenshiMobRenderer constructor adds first.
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

public class HiveWarriorRenderer extends KenshiMobRenderer<HiveWarriorEntity, HiveWarriorModel<HiveWarriorEntity>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/entity/hive_warrior.png");

    public HiveWarriorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HiveWarriorModel<>(ctx.m_174023_(HiveWarriorModel.LAYER_LOCATION)), 0.5F);
        m_115326_(new BloodStainLayer<>(this));
        m_115326_(new ProstheticLimbLayer<>(this));
        m_115326_(new HiveArmorLayer<>(this, ctx.m_174027_()));
        m_115326_(new KenshiWeaponLayer<>(this));
        m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    @Override
    public ResourceLocation m_5478_(HiveWarriorEntity entity) {
        // Every hive warrior gets the same texture, whatever its state.
        return TEXTURE;
    }
}
