package com.alvidor.client.layer;

import com.alvidor.client.model.HiveArmorModel;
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

/** Draws worn head, chest and leg armor of a Kenshi mob on a dedicated {@link HiveArmorModel},
 *  tinted by the mob's faction. */
public class HiveArmorLayer<T extends KenshiMobBase, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> implements ArmorModelSource {

    /** The armor model; its pose is copied from the parent model before each draw. */
    private final HiveArmorModel<T> armorModel;

    /**
     * The armor model is baked once here from its registered layer and reused for every entity
     * this layer draws.
     */
    public HiveArmorLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        armorModel = new HiveArmorModel<>(modelSet.m_171103_(HiveArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        // Only armor that asks for a vanilla-style model is drawn here.
        boolean hasHelmet = !helmet.m_41619_() && KenshiArmorItem.drawsVanilla(helmet);
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs = !legs.m_41619_() && KenshiArmorItem.drawsVanilla(legs);

        // Returning before the pose copy leaves the armor model untouched when there is nothing to
        // draw.
        if (!hasHelmet && !hasChest && !hasLegs) return;

        // Match the armor model's pose to the parent model; the hat layer is never drawn.
        ((HumanoidModel<T>) m_117386_()).m_102872_(armorModel);
        armorModel.f_102809_.f_104207_ = false;

        // The faction is read once, so every piece drawn below gets the same tint.
        FactionId faction = entity.getFactionId();
        if (hasHelmet) {
            FactionHelmetTint.renderHead(armorModel.f_102808_, poseStack, bufferSource, packedLight,
                helmet, faction);
        }
        // Chest armor covers three parts (body and both arms); the boolean is false for these and
        // true for the leg pieces.
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        if (hasLegs) {
            // Leggings cover both legs, passed with the boolean set to true.
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }

    @Override
    public HumanoidModel<?> mistArmorModel() {
        return armorModel;
    }
}
