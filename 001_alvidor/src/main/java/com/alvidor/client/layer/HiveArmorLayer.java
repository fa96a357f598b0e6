/*
 * Draws a Hive entity's worn helmet, chestplate and leggings on its own armour model, which copies
 * the parent model's pose on each render before any piece is drawn. The same model is handed out
 * through ArmorModelSource, so other layers can pose against the armour exactly as it was drawn.
 * The helmet goes through FactionHelmetTint, while the chest and leg pieces go through
 * LeatherArmor, each given the entity's faction for tinting.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.HiveArmorModel;
import com.alvidor.entity.HiveEntity;
import com.alvidor.factions.FactionId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Renders a Hive's worn helmet, chest and leg armour on {@link HiveArmorModel}, with the
 *  faction tint of {@link FactionHelmetTint} and {@link LeatherArmor}. Modelled on
 *  {@link net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer}. */
public class HiveArmorLayer<T extends HiveEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M>
        implements ArmorModelSource {

    /**
     * Built once from the baked HiveArmorModel layer and reused every frame, so its part poses and
     * visibility are overwritten on each render.
     */
    private final HiveArmorModel<T> armorModel;

    public HiveArmorLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new HiveArmorModel<>(modelSet.m_171103_(HiveArmorModel.LAYER_LOCATION));
    }

    /** The armour model this layer renders with. */
    @Override
    public HumanoidModel<?> mistArmorModel() {
        // Returns the live model, so a caller sees whatever pose the last render copied onto it.
        return armorModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        // A piece counts only when the stack is non-empty and its item is an ArmorItem;
        // FactionHelmetTint casts the item to ArmorItem, so this check must come first.
        boolean hasHelmet = !helmet.m_41619_() && helmet.m_41720_() instanceof ArmorItem;
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs = !legs.m_41619_() && legs.m_41720_() instanceof ArmorItem;
        // With nothing worn, the pose copy and the faction lookup are skipped.
        if (!hasHelmet && !hasChest && !hasLegs) return;

        // Copy the body's pose onto the armour model, then draw each worn piece.
        this.m_117386_().m_102872_(armorModel);
        armorModel.f_102809_.f_104207_ = false;   // hide the hat part
        FactionId faction = entity.getFactionId();
        if (hasHelmet) FactionHelmetTint.renderHead(armorModel.f_102808_, poseStack, bufferSource, packedLight, helmet, faction);
        if (hasChest) {
            // The chest stack is drawn on three parts: the body and both arms.
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        if (hasLegs) {
            // Leggings cover both leg parts and are the only calls that pass true for
            // LeatherArmor's boolean argument.
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }
}
