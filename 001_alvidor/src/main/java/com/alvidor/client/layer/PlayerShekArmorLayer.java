/*
 * Draws worn armour over the player by copying the parent model's current pose onto a separate
 * armour model, then rendering the needed parts one at a time. A slot counts only when it is
 * non-empty and holds an ArmorItem. When none of head, chest, legs or feet qualifies, the layer
 * returns before touching the armour model. The helmet goes through FactionHelmetTint, and every
 * other piece goes through LeatherArmor. The faction is always FactionId.NONE.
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
 * Greater-Shek armour overlay for the PLAYER character.
 *
 * <p>The player renders with the VANILLA player entity model, so this layer copies
 * the player's pose onto a separate armour model and draws the worn helmet, chest,
 * legs and feet pieces part by part over it.
 */
public class PlayerShekArmorLayer
        extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    /**
     * Supplied by the caller and reused every frame; its pose is overwritten at the start of each
     * draw that has armour.
     */
    private final HumanoidModel<AbstractClientPlayer> armorModel;

    public PlayerShekArmorLayer(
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
        ItemStack head = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        ItemStack feet = entity.m_6844_(EquipmentSlot.FEET);
        // A non-armour item in a slot, such as a block on the head, counts the same as an empty
        // slot here.
        boolean hasHead = !head.m_41619_() && head.m_41720_() instanceof ArmorItem;
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs = !legs.m_41619_() && legs.m_41720_() instanceof ArmorItem;
        boolean hasFeet = !feet.m_41619_() && feet.m_41720_() instanceof ArmorItem;
        if (!hasHead && !hasChest && !hasLegs && !hasFeet) return;

        // The pose copy must come before any part is drawn, or the parts would render at whatever
        // pose the model last held.
        this.m_117386_().m_102872_(this.armorModel);
        armorModel.f_102809_.f_104207_ = false; // hat is second-layer skin art

        // The player has no faction here, so every piece is drawn with NONE.
        FactionId faction = FactionId.NONE;
        if (hasHead) FactionHelmetTint.renderHead(armorModel.f_102808_, poseStack,
                bufferSource, packedLight, head, faction);
        // A chest piece covers three parts: the body and both arms.
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight,
                    chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight,
                    chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight,
                    chest, false, faction);
        }
        // Leg pieces are the only ones passed true for the flag; chest, feet and helmet pass false
        // or use the helmet path.
        if (hasLegs) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight,
                    legs, true, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight,
                    legs, true, faction);
        }
        // Boots reuse the same two leg parts as the leggings, so with both worn each leg part is
        // drawn twice, once per stack.
        if (hasFeet) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight,
                    feet, false, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight,
                    feet, false, faction);
        }
    }
}
