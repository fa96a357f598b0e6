/*
 * Draws a faction-tinted coat over a Screamer mob. The layer copies the parent model's pose onto a
 * SkeletonKenshiArmorModel and renders the chest and leg parts one at a time through LeatherArmor.
 * A slot draws only when it is non-empty and holds an ArmorItem. The tint follows each entity's
 * own faction id. The same armour model instance is exposed through ArmorModelSource.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.ScreamerModel;
import com.alvidor.client.model.SkeletonKenshiArmorModel;
import com.alvidor.entity.ScreamerEntity;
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
 * Screamer faction-coat overlay. The armour model takes the mob's pose and is drawn
 * part by part over it. Only a worn slot renders; the tint comes from the
 * {@link ScreamerEntity} faction id.
 */
public class ScreamerArmorLayer<T extends ScreamerEntity> extends RenderLayer<T, ScreamerModel<T>>
        implements ArmorModelSource {

    /**
     * Built once in the constructor and reused for every Screamer this layer draws, so its pose
     * holds the last entity rendered.
     */
    private final SkeletonKenshiArmorModel<T> armorModel;

    public ScreamerArmorLayer(RenderLayerParent<T, ScreamerModel<T>> renderer, EntityModelSet modelSet) {
        super(renderer);
        // Baked from the model set at construction, which gives the layer its own armour model
        // instead of one passed in.
        this.armorModel = new SkeletonKenshiArmorModel<>(
                modelSet.m_171103_(SkeletonKenshiArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);
        boolean hasChest = !chest.m_41619_() && chest.m_41720_() instanceof ArmorItem;
        boolean hasLegs = !legs.m_41619_() && legs.m_41720_() instanceof ArmorItem;
        // With neither slot worn, the method returns before the pose copy.
        if (!hasChest && !hasLegs) return;

        // The pose copy comes before any part render, so the coat matches this mob's current
        // animation.
        this.m_117386_().m_102872_(this.armorModel);
        armorModel.f_102809_.f_104207_ = false; // hide the hat layer

        // Read per entity, so two Screamers of different factions get different tints in the same
        // frame.
        FactionId factionId = entity.getFactionId();
        if (hasChest) {
            LeatherArmor.renderPart(armorModel.f_102810_, poseStack, bufferSource, packedLight,
                    chest, false, factionId);
            LeatherArmor.renderPart(armorModel.f_102811_, poseStack, bufferSource, packedLight,
                    chest, false, factionId);
            LeatherArmor.renderPart(armorModel.f_102812_, poseStack, bufferSource, packedLight,
                    chest, false, factionId);
        }
        // The leg parts are the only ones drawn with the flag set to true.
        if (hasLegs) {
            LeatherArmor.renderPart(armorModel.f_102813_, poseStack, bufferSource, packedLight,
                    legs, true, factionId);
            LeatherArmor.renderPart(armorModel.f_102814_, poseStack, bufferSource, packedLight,
                    legs, true, factionId);
        }
    }

    /**
     * Returns the same instance drawn above, so a caller sees the pose copied during the most
     * recent render.
     */
    @Override public HumanoidModel<?> mistArmorModel() { return armorModel; }
}
