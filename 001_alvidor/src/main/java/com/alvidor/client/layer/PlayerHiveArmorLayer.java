/*
 * Draws a player's worn head, chest and leg armour through a separate humanoid model passed in at
 * construction. A slot counts only if it holds a non-empty ArmorItem; if none do, nothing is
 * drawn. The parent model's state is first handed to the armour model. The helmet then goes
 * through FactionHelmetTint, and each chest and leg part through LeatherArmor.renderPart.
 */
package com.alvidor.client.layer;

import com.alvidor.factions.FactionId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class PlayerHiveArmorLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerHiveArmorLayer(
        RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer,
        HumanoidModel<AbstractClientPlayer> armorModel
    ) {
        super(renderer);
        this.armorModel = armorModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack head = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);

        boolean hasHead = !head.m_41619_() && head.m_41720_() instanceof ArmorItem;
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs = !legs.m_41619_() && legs.m_41720_() instanceof ArmorItem;

        if (!hasHead && !hasChest && !hasLegs) return;

        HumanoidModel<AbstractClientPlayer> playerModel = this.m_117386_();
        // Must run before any part is drawn so the armour parts take on the player's current pose.
        playerModel.m_102872_(armorModel);

        armorModel.f_102809_.f_104207_ = false;

        // Always NONE here, so undyed leather gets the leather colour of NONE, while a dyed piece
        // keeps its dye.
        FactionId localFaction = FactionId.NONE;

        if (hasHead) {
            FactionHelmetTint.renderHead(
                armorModel.f_102808_, poseStack, bufferSource, packedLight, head, localFaction);
        }

        if (hasChest) {
            // The chest piece uses the first texture layer (layer2 false) on the body and both
            // arms.
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, localFaction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, localFaction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, localFaction);
        }

        if (hasLegs) {
            // Leggings use the second texture layer (layer2 true) on both legs.
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, localFaction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, localFaction);
        }
    }
}
