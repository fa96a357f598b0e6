/*
 * Draws up to four armor slots over a KenshiMobBase mob with one ShekArmorModel baked in the
 * constructor. Each frame it reads the head, chest, legs and feet stacks and returns early when
 * none holds an ArmorItem. Otherwise it passes the armor model to the parent model's m_102872_ and
 * hides f_102809_. It then draws the head through FactionHelmetTint and the other pieces through
 * LeatherArmor.renderPart, all with the entity's faction.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.ShekArmorModel;
import com.alvidor.entity.KenshiMobBase;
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

/**
 * Renders leather armor over {@link KenshiMobBase} mobs using
 * {@link ShekArmorModel}, with a faction-tinted helmet.
 */
public class ShekArmorLayer<T extends KenshiMobBase, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> implements ArmorModelSource {

    /**
     * Baked once and reused every frame; rendering writes its f_102809_ visibility, so each layer
     * instance keeps its own model.
     */
    private final ShekArmorModel<T> armorModel;

    public ShekArmorLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new ShekArmorModel<>(
                modelSet.m_171103_(ShekArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                      T entity, float limbSwing, float limbSwingAmount,
                      float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack head  = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs  = entity.m_6844_(EquipmentSlot.LEGS);
        ItemStack feet  = entity.m_6844_(EquipmentSlot.FEET);

        // A slot counts only when m_41619_ is false for its stack and its item is an ArmorItem, so
        // any other item in an armor slot draws nothing here.
        boolean hasHead  = !head.m_41619_()  && head.m_41720_()  instanceof ArmorItem;
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs  = !legs.m_41619_()  && legs.m_41720_()  instanceof ArmorItem;
        boolean hasFeet  = !feet.m_41619_()  && feet.m_41720_()  instanceof ArmorItem;
        // With every slot unfilled, the layer skips both the m_102872_ call and all drawing.
        if (!hasHead && !hasChest && !hasLegs && !hasFeet) return;

        this.m_117386_().m_102872_(armorModel);
        // This is assigned after m_102872_, so false is the value in place while the parts draw.
        armorModel.f_102809_.f_104207_ = false;

        FactionId faction = entity.getFactionId();
        if (hasHead) FactionHelmetTint.renderHead(
                armorModel.f_102808_, poseStack, bufferSource, packedLight, head, faction);
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight, chest, false, faction);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        if (hasLegs) {
            // The leg slot is the only one that passes true as the boolean to renderPart.
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, legs,  true,  faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, legs,  true,  faction);
        }
        // Feet draw on the same two parts as legs but with false, so when both slots are filled
        // those parts draw twice, legs first, once per stack.
        if (hasFeet) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight, feet,  false, faction);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight, feet,  false, faction);
        }
    }

    /**
     * Returns the instance this layer draws with, not a copy.
     */
    @Override public HumanoidModel<?> mistArmorModel() { return armorModel; }
}
