/*
 * Draws Kenshi chest and leg armour on skeleton mobs with one shared SkeletonKenshiArmorModel.
 * Each render call checks only the CHEST and LEGS slots and returns when neither qualifies.
 * Otherwise it copies the parent model's pose onto the armour model and passes single parts with
 * the entity's faction to LeatherArmor.renderPart. Stacks in the head and feet slots are never
 * read here.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.SkeletonKenshiArmorModel;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.item.armor.KenshiArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Renders Kenshi chest and leg armour on a skeleton using the skeleton armour model. Armour is faction-tinted through
 * {@link LeatherArmor}.
 */
public class SkeletonKenshiArmorLayer<T extends KenshiMobBase, M extends HumanoidModel<T>> extends RenderLayer<T, M>
        implements ArmorModelSource {
    private final SkeletonKenshiArmorModel<T> armorModel;

    public SkeletonKenshiArmorLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new SkeletonKenshiArmorModel<>(modelSet.m_171103_(SkeletonKenshiArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        // The test is the same as in the other armour layers: m_41619_ false and
        // KenshiArmorItem.drawsVanilla true. Either slot alone is enough to continue.
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs = !legs.m_41619_() && KenshiArmorItem.drawsVanilla(legs);
        if (!hasChest && !hasLegs) {
            return;
        }

        // Copy the entity's pose onto the armour model.
        this.m_117386_().m_102872_(this.armorModel);
        // This is reset on every draw after the pose copy, and f_102809_ is not among the parts
        // rendered below.
        this.armorModel.f_102809_.f_104207_ = false;
        FactionId faction = entity.getFactionId();

        if (hasChest) {
            // The chest stack goes to f_102810_, f_102811_ and f_102812_ with the flag false; the
            // legs stack below passes true.
            LeatherArmor.renderPart(this.armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(this.armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(this.armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }

        if (hasLegs) {
            LeatherArmor.renderPart(this.armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(this.armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }

    @Override
    public HumanoidModel<?> mistArmorModel() {
        // Returns the shared model, so its pose is whatever the last render call set.
        return this.armorModel;
    }
}
