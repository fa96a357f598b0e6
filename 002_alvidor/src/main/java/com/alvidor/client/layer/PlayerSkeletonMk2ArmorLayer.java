/*
 * Draws Mark II Skeleton chest and leg armor by rendering the whole shared armorModel through
 * LeatherArmor.renderModel, once per qualifying slot. A slot qualifies when its stack is non-empty
 * and KenshiArmorItem.drawsVanilla accepts it, and the layer returns early when none of its three
 * read slots qualify. Each pass sets the visibility of all six body parts itself, then applies
 * LimbPartVisibility.maskOwnArmor before drawing, so the chest pass and the legs pass each show
 * only their own parts, both using FactionId.NONE.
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
 * Renders the vanilla armor model for {@link KenshiArmorItem} Mark II Skeleton armor onto the player.
 * Mirrors {@link PlayerHiveArmorLayer}.
 */
public class PlayerSkeletonMk2ArmorLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Shared by every player this layer draws, so its visibility flags carry over from earlier
     * calls unless a pass resets them.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerSkeletonMk2ArmorLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer,
                               HumanoidModel<AbstractClientPlayer> armorModel) {
        super(renderer);
        this.armorModel = armorModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs  = entity.m_6844_(EquipmentSlot.LEGS);
        boolean hasHelmet = !helmet.m_41619_() && KenshiArmorItem.drawsVanilla(helmet);
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs  = !legs.m_41619_()  && KenshiArmorItem.drawsVanilla(legs);
        // The empty check comes before drawsVanilla, so drawsVanilla only sees non-empty stacks.
        if (!hasHelmet && !hasChest && !hasLegs) return;

        // Runs once before both passes, so both render from the same state passed in from the
        // parent model.
        this.m_117386_().m_102872_(armorModel);
        // Set once and never set back, so f_102809_ stays hidden in both passes.
        armorModel.f_102809_.f_104207_ = false;
        FactionId faction = FactionId.NONE;

        // Chest and legs render as two passes, each showing only its own parts:
        if (hasChest) {
            // All six parts are set explicitly, because renderModel draws whatever is visible and
            // flags left by an earlier call or pass would otherwise be drawn with the chest stack.
            armorModel.f_102808_.f_104207_ = false;
            armorModel.f_102810_.f_104207_ = true;
            armorModel.f_102811_.f_104207_ = true;
            armorModel.f_102812_.f_104207_ = true;
            armorModel.f_102813_.f_104207_ = false;
            armorModel.f_102814_.f_104207_ = false;
            // The mask is applied after this pass's flags are set, since setting them would undo
            // any hiding done earlier.
            LimbPartVisibility.maskOwnArmor(entity, armorModel);
            // The flag false here and true in the legs pass match the chest and leg flags the
            // other armor layers pass to renderPart.
            LeatherArmor.renderModel(armorModel, poseStack, bufferSource, packedLight, chest, false, faction);
        }

        if (hasLegs) {
            // The chest pass left f_102810_, f_102811_ and f_102812_ visible, so they must be
            // hidden again or the leg stack would be drawn over them as well.
            armorModel.f_102808_.f_104207_ = false;
            armorModel.f_102810_.f_104207_ = false;
            armorModel.f_102811_.f_104207_ = false;
            armorModel.f_102812_.f_104207_ = false;
            armorModel.f_102813_.f_104207_ = true;
            armorModel.f_102814_.f_104207_ = true;
            // Masking runs again because this pass's flags replaced whatever the chest-pass mask
            // had hidden.
            LimbPartVisibility.maskOwnArmor(entity, armorModel);
            LeatherArmor.renderModel(armorModel, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }
}
