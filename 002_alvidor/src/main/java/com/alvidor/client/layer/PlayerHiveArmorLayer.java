/*
 * Draws Kenshi armor from the player's head, chest and leg slots onto a shared armorModel,
 * counting a slot only when its stack is non-empty and KenshiArmorItem.drawsVanilla accepts it.
 * When at least one slot qualifies, the parent model is passed to armorModel through m_102872_,
 * every part except f_102809_ is shown, and LimbPartVisibility.maskOwnArmor then hides parts. The
 * head stack goes through FactionHelmetTint.renderHead on f_102808_, and chest and leg stacks
 * through LeatherArmor.renderPart one part at a time, always with FactionId.NONE.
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
 * Renders the vanilla armor model for {@link KenshiArmorItem} kenshi armor
 * (Hive armor) onto the player.
 */
public class PlayerHiveArmorLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Reused for every player this layer draws, so its visibility flags are reset on each call
     * that gets past the early return.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerHiveArmorLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer,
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
        // The empty check runs first, so drawsVanilla is never reached for an empty stack.
        boolean hasHead  = !head.m_41619_()  && KenshiArmorItem.drawsVanilla(head);
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs  = !legs.m_41619_()  && KenshiArmorItem.drawsVanilla(legs);
        // Returning here leaves armorModel untouched when no slot qualifies.
        if (!hasHead && !hasChest && !hasLegs) return;

        // Runs before any part is drawn, so every renderPart call below works on the state passed
        // in from the parent model for this call.
        this.m_117386_().m_102872_(armorModel);
        // Show every part except the hat, then keep only the parts the
        // player still has.
        armorModel.m_8009_(true);
        armorModel.f_102809_.f_104207_ = false;
        // Must come after m_8009_(true), which would otherwise show again any part the mask hid.
        LimbPartVisibility.maskOwnArmor(entity, armorModel);
        // No faction context on the player -> NONE.
        FactionId faction = FactionId.NONE;

        // Head gear rides the modeled head box.
        if (hasHead) FactionHelmetTint.renderHead(armorModel.f_102808_, poseStack, bufferSource, packedLight, head, faction);
        // The chest stack is drawn three times, on f_102810_, f_102811_ and f_102812_, each with
        // the flag false.
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        // The leg stack is drawn on f_102813_ and f_102814_ with the flag true, the only flag
        // difference from the chest calls.
        if (hasLegs) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }
}
