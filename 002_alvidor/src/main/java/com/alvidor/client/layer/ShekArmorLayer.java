/*
 * Draws Kenshi armour on shek mobs with a single ShekArmorModel. Each render call reads the four
 * armour slots and returns early when none qualifies. Otherwise it copies the parent model's pose
 * onto the armour model and passes individual parts, with the entity's faction, to
 * FactionHelmetTint.renderHead for the helmet and LeatherArmor.renderPart for everything else. The
 * armour model is shared by every entity this layer draws, so its state is rewritten on each call
 * before anything is drawn. mistArmorModel hands out that same instance.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.ShekArmorModel;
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

/**
 * Renders Kenshi armour on a shek using the shek armour model. Helmets are tinted through
 * {@link FactionHelmetTint}; chest, leg and boot pieces are faction-tinted through {@link LeatherArmor}.
 */
public class ShekArmorLayer<T extends KenshiMobBase, M extends HumanoidModel<T>> extends RenderLayer<T, M>
        implements ArmorModelSource {
    /**
     * Built once in the constructor and reused for every entity and frame. Because each render
     * call overwrites its pose before drawing, it carries nothing meaningful from one entity to
     * the next.
     */
    private final ShekArmorModel<T> armorModel;

    public ShekArmorLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new ShekArmorModel<>(modelSet.m_171103_(ShekArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        ItemStack head = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        ItemStack feet = entity.m_6844_(EquipmentSlot.FEET);
        // A slot counts only when m_41619_ is false and KenshiArmorItem.drawsVanilla accepts the
        // stack. The four flags are independent, so a helmet plus boots draws the head and the two
        // leg parts with no chest.
        boolean hasHead = !head.m_41619_() && KenshiArmorItem.drawsVanilla(head);
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs = !legs.m_41619_() && KenshiArmorItem.drawsVanilla(legs);
        boolean hasFeet = !feet.m_41619_() && KenshiArmorItem.drawsVanilla(feet);
        // Returning before the pose copy means an unarmoured entity never touches the shared
        // model.
        if (!hasHead && !hasChest && !hasLegs && !hasFeet) {
            return;
        }

        // Copy the entity's pose onto the armour model.
        this.m_117386_().m_102872_(this.armorModel);
        // This is set on every call, after the pose copy, and f_102809_ is never passed to a
        // render call below.
        this.armorModel.f_102809_.f_104207_ = false;
        // Read once per call so every piece on one entity gets the same faction tint.
        FactionId faction = entity.getFactionId();

        if (hasHead) {
            FactionHelmetTint.renderHead(this.armorModel.f_102808_, poseStack, bufferSource, packedLight, head,
                    faction);
        }

        if (hasChest) {
            LeatherArmor.renderPart(this.armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(this.armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(this.armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }

        if (hasLegs) {
            // The legs stack uses true for the flag argument, while chest and boots stacks pass
            // false, even though boots go to these same two parts.
            LeatherArmor.renderPart(this.armorModel.f_102813_, poseStack, bufferSource, packedLight, legs, true, faction);
            LeatherArmor.renderPart(this.armorModel.f_102814_, poseStack, bufferSource, packedLight, legs, true, faction);
        }

        // Feet share the same proxy parts as legs, rendered from the boot item.
        if (hasFeet) {
            // This runs after the legs block, so when both legs and boots qualify, f_102813_ and
            // f_102814_ are drawn twice and the boots pass comes last.
            LeatherArmor.renderPart(this.armorModel.f_102813_, poseStack, bufferSource, packedLight, feet, false, faction);
            LeatherArmor.renderPart(this.armorModel.f_102814_, poseStack, bufferSource, packedLight, feet, false, faction);
        }
    }

    @Override
    public HumanoidModel<?> mistArmorModel() {
        // Returns the shared instance itself, so callers see whatever pose the last render call
        // left on it.
        return this.armorModel;
    }
}
