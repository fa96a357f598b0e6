/*
 * Draws worn chest and leg armour over the player. The layer copies the parent model's current
 * pose onto a separate armour model and renders each covered part on its own through LeatherArmor.
 * Only the chest and legs slots are read, and each counts only when it holds an ArmorItem. The
 * faction is always FactionId.NONE.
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
 * Skeleton-kenshi armour overlay for the PLAYER character.
 *
 * <p>The player renders with the VANILLA player entity model, so this layer copies
 * the player's pose onto a separate armour model and draws the worn chest and leg
 * pieces part by part over it.
 */
public class PlayerSkeletonKenshiArmorLayer
        extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Supplied by the caller and reused each frame; the pose copy below overwrites it before any
     * part is drawn.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerSkeletonKenshiArmorLayer(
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
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        // Empty slots and non-armour items are both treated as not worn.
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs = !legs.m_41619_() && legs.m_41720_() instanceof ArmorItem;
        // Returning here leaves the armour model's pose and hat visibility untouched when neither
        // slot qualifies.
        if (!hasChest && !hasLegs) return;

        // Copies the live pose first, so the parts drawn below line up with the player's current
        // animation.
        this.m_117386_().m_102872_(this.armorModel);
        armorModel.f_102809_.f_104207_ = false;

        // The player is drawn with no faction, so LeatherArmor gets NONE for every part.
        FactionId faction = FactionId.NONE;
        if (hasChest) {
            // Draw each represented armour part separately.
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight,
                    chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight,
                    chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight,
                    chest, false, faction);
        }
        // The leggings pass is the only one here that passes true, and it draws the two leg parts.
        if (hasLegs) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight,
                    legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight,
                    legs, true, faction);
        }
    }
}
