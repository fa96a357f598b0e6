package com.alvidor.client.layer;

import com.alvidor.client.anim.BendablePart;
import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

/**
 * Renders the equipped main-hand and off-hand items on player entities.
 *
 * <p>The main-hand item rides the main arm (the left arm for a left-handed
 * player), placed at {@code THIRD_PERSON_LEFT_HAND} or
 * {@code THIRD_PERSON_RIGHT_HAND} to match.
 *
 * <p>The off-hand item rides the other arm; a shield held by a right-handed
 * player gets its own placement.
 *
 * <p>Items are suppressed when {@link LimbPartVisibility#armEmpty} reports the
 * corresponding arm as empty.
 */
public class PlayerRaceWeaponLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    public PlayerRaceWeaponLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack mainHand = player.m_6844_(EquipmentSlot.MAINHAND);
        ItemStack offHand  = player.m_6844_(EquipmentSlot.OFFHAND);
        HumanoidModel<AbstractClientPlayer> model = m_117386_();
        // The main weapon always rides the main-hand arm, which follows the
        // player's vanilla "Player Hand" option. The off hand rides the other arm.
        boolean mainLeft = player.m_5737_() == HumanoidArm.LEFT;
        // The main arm is f_102812_ when mainLeft, else f_102811_. The off arm is always the other
        // one, so the two hands never share a part.
        ModelPart mainArm = mainLeft ? model.f_102812_ : model.f_102811_;
        ModelPart offArm  = mainLeft ? model.f_102811_ : model.f_102812_;

        // Expose this player as the entity currently being rendered.
        CurrentRenderEntity.set(player);
        // Because of the finally, CurrentRenderEntity is cleared even if drawing throws, so a
        // later render never sees this player as current.
        try {
            // Weapon only on an arm that isn't empty.
            if (!mainHand.m_41619_() && !LimbPartVisibility.armEmpty(player, !mainLeft)) {
                renderInHand(poseStack, bufferSource, packedLight, player, mainHand, mainArm, mainLeft);
            }
            // An off hand locked by the main weapon renders nothing.
            if (!offHand.m_41619_() && !LimbPartVisibility.armEmpty(player, mainLeft)
                    && !AttackMoves.offhandLocked(player)) {
                // renderShield always draws on f_102812_, so a shield gets it only when the main
                // hand is right. A left-handed player's shield goes through renderInHand on
                // f_102811_.
                if (offHand.m_41720_() instanceof ShieldItem && !mainLeft) {
                    renderShield(poseStack, bufferSource, packedLight, player, offHand, model);
                } else {
                    // The off hand is on the left exactly when the main hand is on the right.
                    renderInHand(poseStack, bufferSource, packedLight, player, offHand, offArm, !mainLeft);
                }
            }
        } finally {
            CurrentRenderEntity.clear();
        }
    }

    /**
     * Draws a held item on the given arm. The arm part's transform is applied
     * and its bake scale cancelled; items held by the handle take the drawn
     * pose from {@link HandWeapon#drawn}, others the vanilla hold.
     */
    private void renderInHand(PoseStack poseStack, MultiBufferSource buffer, int light,
                               LivingEntity entity, ItemStack stack,
                               ModelPart arm, boolean left) {
        // Every step up to the pop composes onto this pushed pose. That keeps the arm transform
        // from leaking into later layers.
        poseStack.m_85836_();
        arm.m_104299_(poseStack);
        // Order matters here: arm transform, then toHand, then unscale, then grip. Each step acts
        // on the pose left by the one before.
        BendablePart.toHand(arm, poseStack, entity);
        HandWeapon.unscale(poseStack, arm);
        if (HandWeapon.byHandle(entity, stack))
            HandWeapon.drawn(poseStack, entity, stack, arm, left);
        else HandWeapon.vanillaHold(poseStack, left);
        // The display context follows the same left flag as the grip, so an item on the left arm
        // uses the left-hand transforms.
        renderItem(entity, stack, left
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                poseStack, buffer, light);
        poseStack.m_85849_();
    }

    /**
     * Draws the shield in the off hand of a right-handed player. The shield
     * rides the left arm and is placed via {@link WeaponPlacement#apply} with
     * the drawn ({@code SHIELD_DRAWN}) or brace ({@code SHIELD_BLOCK}) grip,
     * then rendered with {@code NONE}.
     */
    private void renderShield(PoseStack poseStack, MultiBufferSource buffer, int light,
                               LivingEntity entity, ItemStack stack,
                               HumanoidModel<AbstractClientPlayer> model) {
        poseStack.m_85836_();
        // The arm is fixed to f_102812_; callers route here only for a right-handed player's off
        // hand.
        model.f_102812_.m_104299_(poseStack);
        BendablePart.toHand(model.f_102812_, poseStack, entity);
        HandWeapon.unscale(poseStack, model.f_102812_);
        // The grip is chosen every frame: SHIELD_BLOCK while shieldRaised is true, otherwise
        // SHIELD_DRAWN.
        WeaponPlacement.apply(poseStack, entity, new WeaponPlacement.Held(stack,
                BlockDefence.shieldRaised(entity)
                        ? WeaponPlacement.Grip.SHIELD_BLOCK : WeaponPlacement.Grip.SHIELD_DRAWN,
                3, ItemDisplayContext.NONE));
        // NONE matches the context given to WeaponPlacement, so the hand display transforms are
        // not stacked on top of that placement.
        renderItem(entity, stack, ItemDisplayContext.NONE, poseStack, buffer, light);
        poseStack.m_85849_();
    }

    private static void renderItem(LivingEntity entity, ItemStack stack,
                                    ItemDisplayContext ctx, PoseStack poseStack,
                                    MultiBufferSource buffer, int light) {
        Minecraft.m_91087_().m_91291_().m_269128_(
                stack, ctx, light,
                OverlayTexture.f_118083_,
                poseStack, buffer, entity.m_9236_(), entity.m_19879_()
        );
    }
}
