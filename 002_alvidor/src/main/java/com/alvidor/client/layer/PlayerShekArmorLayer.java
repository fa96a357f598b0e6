/*
 * Draws Kenshi armor from all four of the player's armor slots onto a shared armorModel, counting
 * a slot only when its stack is non-empty and KenshiArmorItem.drawsVanilla accepts it. When any
 * slot qualifies, the parent model is passed to armorModel through m_102872_, every part except
 * f_102809_ is shown, and LimbPartVisibility.maskOwnArmor hides parts. The head stack is drawn by
 * FactionHelmetTint.renderHead on f_102808_, and the other stacks by LeatherArmor.renderPart per
 * part, all with FactionId.NONE.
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
 * Renders the vanilla armor model for {@link KenshiArmorItem} shek armor
 * onto the player.
 */
public class PlayerShekArmorLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Shared across every player this layer draws; its visibility is rewritten on each call that
     * passes the early return.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerShekArmorLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer,
                                HumanoidModel<AbstractClientPlayer> armorModel) {
        super(renderer);
        this.armorModel = armorModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack head  = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs  = entity.m_6844_(EquipmentSlot.LEGS);
        ItemStack feet  = entity.m_6844_(EquipmentSlot.FEET);
        // Each flag needs a non-empty stack first, so drawsVanilla is only ever called with a
        // non-empty stack.
        boolean hasHead  = !head.m_41619_()  && KenshiArmorItem.drawsVanilla(head);
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs  = !legs.m_41619_()  && KenshiArmorItem.drawsVanilla(legs);
        boolean hasFeet  = !feet.m_41619_()  && KenshiArmorItem.drawsVanilla(feet);
        // All four slots must fail before the layer skips, so boots alone are enough to run the
        // full setup below.
        if (!hasHead && !hasChest && !hasLegs && !hasFeet) return;

        // Runs before any drawing, so all parts drawn below use the state passed from the parent
        // model on this call.
        this.m_117386_().m_102872_(armorModel);
        // Show every part except the hat, then keep only the parts the
        // player still has.
        armorModel.m_8009_(true);
        armorModel.f_102809_.f_104207_ = false;
        // Comes after m_8009_(true) so that the parts it hides stay hidden for every draw below.
        LimbPartVisibility.maskOwnArmor(entity, armorModel);
        // No faction context on the player -> NONE.
        FactionId faction = FactionId.NONE;

        // Head gear rides the modeled head box.
        if (hasHead) FactionHelmetTint.renderHead(armorModel.f_102808_, poseStack, bufferSource, packedLight, head, faction);
        // The chest stack is drawn separately on f_102810_, f_102811_ and f_102812_ with the flag
        // false.
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        // Leg stacks use the flag true on f_102813_ and f_102814_.
        if (hasLegs) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
        // Feet reuse f_102813_ and f_102814_ with the flag false; a player wearing both leggings
        // and boots gets two draws on each of those parts, legs first, then feet.
        if (hasFeet) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, feet, false, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, feet, false, faction);
        }
    }
}
