/*
 * Draws Kenshi armor from the player's chest and leg slots onto a shared armorModel, counting a
 * slot only when its stack is non-empty and KenshiArmorItem.drawsVanilla accepts it. The layer
 * returns early unless one of the two qualifies; otherwise the parent model is passed to
 * armorModel through m_102872_, all parts but f_102809_ are shown, LimbPartVisibility.maskOwnArmor
 * hides parts, and LeatherArmor.renderPart draws each stack part by part with FactionId.NONE.
 */
package com.alvidor.client.layer;

import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.factions.FactionId;
import com.alvidor.item.armor.KenshiArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the vanilla armor model for {@link KenshiArmorItem} skeletonkenshi
 * armor onto the player. Mirrors {@link PlayerHiveArmorLayer}.
 * Only chest and legs are rendered.
 */
public class PlayerSkeletonKenshiArmorLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Shared by every player this layer draws; its visibility is reset on each call that gets past
     * the early return.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerSkeletonKenshiArmorLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer,
                               HumanoidModel<AbstractClientPlayer> armorModel) {
        super(renderer);
        this.armorModel = armorModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs  = entity.m_6844_(EquipmentSlot.LEGS);
        // Checking emptiness first means drawsVanilla only sees non-empty stacks.
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs  = !legs.m_41619_()  && KenshiArmorItem.drawsVanilla(legs);
        // With neither slot qualifying, armorModel is left as it was.
        if (!hasChest && !hasLegs) return;

        // Comes before the visibility steps and all drawing, so each part drawn uses the state
        // passed from the parent model on this call.
        this.m_117386_().m_102872_(armorModel);
        // Show every part except the hat, then keep only the parts the
        // player still has.
        armorModel.m_8009_(true);
        armorModel.f_102809_.f_104207_ = false;
        // Placed after m_8009_(true) because that call would show again any part hidden here.
        LimbPartVisibility.maskOwnArmor(entity, armorModel);
        // No faction context on the player -> NONE.
        FactionId faction = FactionId.NONE;

        // The chest stack is drawn on f_102810_, f_102811_ and f_102812_ with the flag false.
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        // The leg stack is drawn on f_102813_ and f_102814_ with the flag true, so the flag is
        // what separates the two slot kinds in renderPart.
        if (hasLegs) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }
}
