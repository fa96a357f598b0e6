/*
 * Draws Kenshi armour on skeleton Mk2 bodies by rendering the whole SkeletonMk2ArmorModel through
 * LeatherArmor.renderModel instead of part by part. Each call reads three slots, copies the
 * parent's pose onto the shared armour model, and then, for each qualifying stack, sets f_104207_
 * on six parts so that only that stack's parts are on before the whole-model draw. The flags are
 * rewritten before each draw, so the chest pass and legs pass do not carry settings into each
 * other.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.SkeletonMk2ArmorModel;
import com.alvidor.client.model.SkeletonMk2Model;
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
 * Renders Kenshi armour on the skeleton Mk2 body using the Mk2 armour model.
 *
 * <h3>Equipment routing</h3>
 * <ul>
 *   <li>CHEST slot → body + both arms</li>
 *   <li>LEGS slot → both legs</li>
 * </ul>
 *
 * <p>A helmet only keeps the layer from skipping; it is not drawn here.
 */
public class SkeletonMk2ArmorLayer<T extends KenshiMobBase>
        extends RenderLayer<T, SkeletonMk2Model<T>>
        implements ArmorModelSource {

    /**
     * The parent must be a SkeletonMk2Model renderer, so this layer fits only Mk2 renderers.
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
        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        ItemStack legs = entity.m_6844_(EquipmentSlot.LEGS);

        boolean hasHelmet = !helmet.m_41619_() && KenshiArmorItem.drawsVanilla(helmet);
        boolean hasChest = !chest.m_41619_() && KenshiArmorItem.drawsVanilla(chest);
        boolean hasLegs = !legs.m_41619_() && KenshiArmorItem.drawsVanilla(legs);
        // The helmet flag only feeds this check: with a helmet alone, the pose is copied,
        // f_102809_ is set, and the method ends without drawing.
        if (!hasHelmet && !hasChest && !hasLegs) return;

        // Copy the entity's pose onto the armour model.
        this.m_117386_().m_102872_(this.armorModel);
        this.armorModel.f_102809_.f_104207_ = false;
        FactionId faction = entity.getFactionId();

        // All six flags are set in both branches because the model is shared and the legs pass
        // reuses it right after the chest pass. Chest followed by legs leaves f_102810_ to
        // f_102812_ false when the call ends.
        if (hasChest) {
            this.armorModel.f_102808_.f_104207_ = false;
            this.armorModel.f_102810_.f_104207_ = true;
            this.armorModel.f_102811_.f_104207_ = true;
            this.armorModel.f_102812_.f_104207_ = true;
            this.armorModel.f_102813_.f_104207_ = false;
            this.armorModel.f_102814_.f_104207_ = false;
            LeatherArmor.renderModel(this.armorModel, poseStack, bufferSource, packedLight, chest, false, faction);
        }

        if (hasLegs) {
            this.armorModel.f_102808_.f_104207_ = false;
            this.armorModel.f_102810_.f_104207_ = false;
            this.armorModel.f_102811_.f_104207_ = false;
            this.armorModel.f_102812_.f_104207_ = false;
            this.armorModel.f_102813_.f_104207_ = true;
            this.armorModel.f_102814_.f_104207_ = true;
            // The legs stack passes true as the flag argument and the chest stack passes false,
            // the same split the other armour layers give LeatherArmor.
            LeatherArmor.renderModel(this.armorModel, poseStack, bufferSource, packedLight, legs, true, faction);
        }
    }

    @Override
    public HumanoidModel<?> mistArmorModel() {
        // Returns the shared model. Its f_104207_ flags reflect the last pass drawn, or an earlier
        // call's if this one drew nothing.
        return this.armorModel;
    }
}
