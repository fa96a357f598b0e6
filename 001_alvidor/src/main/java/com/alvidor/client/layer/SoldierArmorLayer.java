/*
 * Draws chest and leg armor over SoldierEntity mobs, reusing SkeletonKenshiArmorModel and its
 * LAYER_LOCATION. It checks the two slots each frame and returns when neither holds an ArmorItem.
 * Otherwise it passes the model to the parent model's m_102872_ and hides f_102809_. It then draws
 * each covered part through LeatherArmor.renderPart with the entity's faction.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.SkeletonKenshiArmorModel;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.entity.SoldierEntity;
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

/** Faction-tinted leather armor over {@link SoldierEntity}s. Reuses the
 *  skeleton-Kenshi armor model. */
public class SoldierArmorLayer<T extends SoldierEntity> extends RenderLayer<T, SoldierModel<T>>
        implements ArmorModelSource {

    /**
     * Baked once per layer, with the generic T carried through so the model's entity type matches
     * this layer's.
     */
    private final SkeletonKenshiArmorModel<T> armorModel;

    public SoldierArmorLayer(RenderLayerParent<T, SoldierModel<T>> renderer,
                             EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new SkeletonKenshiArmorModel<>(
                modelSet.m_171103_(SkeletonKenshiArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                      T entity, float limbSwing, float limbSwingAmount,
                      float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs  = entity.m_6844_(EquipmentSlot.LEGS);
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs  = !legs.m_41619_()  && legs.m_41720_()  instanceof ArmorItem;
        // When neither slot holds an ArmorItem, nothing is drawn and the parent model is not
        // touched.
        if (!hasChest && !hasLegs) return;

        this.m_117386_().m_102872_(armorModel);
        armorModel.f_102809_.f_104207_ = false;

        FactionId faction = entity.getFactionId();
        // Each chest stack draws on three parts, all with false.
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        if (hasLegs) {
            // Only the leg parts pass true.
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }

    /**
     * Returns the instance used for drawing.
     */
    @Override public HumanoidModel<?> mistArmorModel() { return armorModel; }
}
