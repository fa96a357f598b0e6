/*
 * Draws worn chest and leg armour over the player using whole-model passes rather than single
 * parts. After the parent pose is copied onto the armour model, each pass sets the visibility of
 * all six main parts, then asks LeatherArmor to render the whole model with only the chosen parts
 * showing. The helmet slot is read and counts toward the early exit, but there is no helmet pass.
 * The faction is always FactionId.NONE.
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

/**
 * Skeleton Mk2 armour overlay for the PLAYER character.
 *
 * <p>The player renders with the VANILLA player entity model, so this layer copies
 * the player's pose onto a separate armour model and draws the worn chest and leg
 * pieces as whole-model passes with only the matching parts visible.
 */
public class PlayerSkeletonMk2ArmorLayer
        extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Shared across frames; its part visibility flags stay as the last pass left them until the
     * next draw sets them again.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerSkeletonMk2ArmorLayer(
            RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer,
            HumanoidModel<AbstractClientPlayer> armorModel) {
        super(renderer);
        this.armorModel = armorModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer entity,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        boolean hasHelmet = !helmet.m_41619_() && helmet.m_41720_() instanceof ArmorItem;
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs = !legs.m_41619_() && legs.m_41720_() instanceof ArmorItem;
        // The pose copy and the visibility changes happen only when at least one of the three
        // slots holds an ArmorItem.
        if (!hasHelmet && !hasChest && !hasLegs) return;

        this.m_117386_().m_102872_(this.armorModel);
        armorModel.f_102809_.f_104207_ = false;

        FactionId faction = FactionId.NONE;
        // All six flags are set explicitly because the whole-model render draws every visible
        // part; this chest pass shows only the body and both arms.
        if (hasChest) {
            armorModel.f_102808_.f_104207_ = false; armorModel.f_102810_.f_104207_ = true;
            armorModel.f_102811_.f_104207_ = true; armorModel.f_102812_.f_104207_ = true;
            armorModel.f_102813_.f_104207_ = false; armorModel.f_102814_.f_104207_ = false;
            LeatherArmor.renderModel(armorModel, poseStack, bufferSource, packedLight,
                    chest, false, faction);
        }
        // The flags are reset again so the body and arms from the chest pass aren't redrawn with
        // the leg stack; only the two leg parts remain visible.
        if (hasLegs) {
            armorModel.f_102808_.f_104207_ = false; armorModel.f_102810_.f_104207_ = false;
            armorModel.f_102811_.f_104207_ = false; armorModel.f_102812_.f_104207_ = false;
            armorModel.f_102813_.f_104207_ = true; armorModel.f_102814_.f_104207_ = true;
            LeatherArmor.renderModel(armorModel, poseStack, bufferSource, packedLight,
                    legs, true, faction);
        }
    }
}
