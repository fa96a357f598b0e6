/*
 * Draws chest and leg armor over SkeletonMk2 mobs by rendering the whole SkeletonMk2ArmorModel
 * once per piece. Part visibility flags choose which parts each pass shows. Each frame it reads
 * three slots and returns when none holds an ArmorItem. Otherwise it passes the model to the
 * parent's m_102872_ and hides f_102809_. It then runs a chest pass and a leg pass through
 * LeatherArmor.renderModel with the entity's faction.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.SkeletonMk2ArmorModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.entity.SkeletonMk2Entity;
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
 * Renders faction-tinted leather armor over SkeletonMk2 mobs using
 * {@link SkeletonMk2ArmorModel}, showing only the parts of the model that
 * belong to the piece being drawn.
 */
public class SkeletonMk2ArmorLayer<T extends SkeletonMk2Entity>
        extends RenderLayer<T, SkeletonMk2Model<T>>
        implements ArmorModelSource {

    /**
     * Kept across frames; its f_104207_ flags stay as the last pass left them.
     */
    private final SkeletonMk2ArmorModel<T> armorModel;

    public SkeletonMk2ArmorLayer(RenderLayerParent<T, SkeletonMk2Model<T>> renderer,
                              EntityModelSet modelSet) {
        super(renderer);
        this.armorModel = new SkeletonMk2ArmorModel<>(
                modelSet.m_171103_(SkeletonMk2ArmorModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                      T entity, float limbSwing, float limbSwingAmount,
                      float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        ItemStack chest  = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs   = entity.m_6844_(EquipmentSlot.LEGS);
        // Each flag needs m_41619_ to be false for the stack and its item to be an ArmorItem.
        boolean hasHelmet = !helmet.m_41619_() && helmet.m_41720_() instanceof ArmorItem;
        boolean hasChest  = !chest.m_41619_()  && chest.m_41720_()  instanceof ArmorItem;
        boolean hasLegs   = !legs.m_41619_()   && legs.m_41720_()   instanceof ArmorItem;
        if (!hasHelmet && !hasChest && !hasLegs) return;

        this.m_117386_().m_102872_(armorModel);
        // Neither pass below touches f_102809_, so it stays hidden during both.
        armorModel.f_102809_.f_104207_ = false;

        FactionId faction = entity.getFactionId();
        if (hasChest) {
            // Each pass writes all six flags, so what it shows never depends on the previous pass
            // or frame; any new pass must also set every flag. Here only f_102810_, f_102811_ and
            // f_102812_ show.
            armorModel.f_102808_.f_104207_ = false;
            armorModel.f_102810_.f_104207_ = true;
            armorModel.f_102811_.f_104207_ = true;
            armorModel.f_102812_.f_104207_ = true;
            armorModel.f_102813_.f_104207_ = false;
            armorModel.f_102814_.f_104207_ = false;
            LeatherArmor.renderModel(armorModel, poseStack, bufferSource, packedLight, chest, false, faction);
        }
        if (hasLegs) {
            // This mirrors the chest pass: only f_102813_ and f_102814_ show, and the boolean
            // passed is true.
            armorModel.f_102808_.f_104207_ = false;
            armorModel.f_102810_.f_104207_ = false;
            armorModel.f_102811_.f_104207_ = false;
            armorModel.f_102812_.f_104207_ = false;
            armorModel.f_102813_.f_104207_ = true;
            armorModel.f_102814_.f_104207_ = true;
            LeatherArmor.renderModel(armorModel, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }

    /**
     * Callers see the model with whatever visibility the last pass set.
     */
    @Override public HumanoidModel<?> mistArmorModel() { return armorModel; }
}
