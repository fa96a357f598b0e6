/*
 * Draws the player's held items so they follow the animated arms of the player model. The render
 * entry reads the main-hand and off-hand stacks and publishes the entity through
 * CurrentRenderEntity for the duration of the draws. A finally block clears it again, even when a
 * draw throws. The main hand and any non-shield off-hand item share the WeaponPositions drawn
 * offset and sword rotations. An off-hand shield instead takes one of two placements, chosen by
 * whether the entity is blocking. Each pass runs inside its own push/pop pair, so one hand's
 * transforms never reach the next pass.
 */
package com.alvidor.client.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import org.joml.Quaternionf;

/**
 * Renders the player's held items in the player's hands using the
 * {@link WeaponPositions} offsets.
 *
 * Main hand: right arm pose, weapon animation, drawn offset, then
 *   QuaternionZ(rot_z), QuaternionY(rot_y), QuaternionX(rot_x); drawn as third-person right hand.
 * Off hand (non-shield): left arm pose, the same drawn offset and rotations;
 *   drawn as third-person left hand.
 * Off-hand shield: left arm pose, idle (shield_drawn) or blocking (shield_block) placement.
 */
public class PlayerRaceWeaponLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {

    public PlayerRaceWeaponLayer(
            RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light,
                        AbstractClientPlayer entity,
                        float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        ItemStack main = entity.m_6844_(EquipmentSlot.MAINHAND);
        ItemStack off = entity.m_6844_(EquipmentSlot.OFFHAND);
        HumanoidModel<AbstractClientPlayer> model = this.m_117386_();

        // Set before any hand is drawn, so every pass below runs with this entity current; the
        // finally clear keeps it from outliving this call.
        CurrentRenderEntity.set(entity);
        try {
            // An empty stack skips its pass entirely, so with both hands empty only the set/clear
            // pair runs.
            if (!main.m_41619_()) renderMainHand(ps, buffers, light, entity, main, model);
            if (!off.m_41619_()) {
                // A ShieldItem gets the dedicated shield placement, and any other off-hand item is
                // drawn with the main hand's sword offset and rotations.
                if (off.m_41720_() instanceof ShieldItem) {
                    renderShield(ps, buffers, light, entity, off, model);
                } else {
                    renderOffHandDuplicated(ps, buffers, light, entity, off, model);
                }
            }
        } finally {
            CurrentRenderEntity.clear();
        }
    }

    // ── mainhand: right arm pose, weapon animation, drawn offset + rotations ──
    private void renderMainHand(PoseStack ps, MultiBufferSource buffers, int light,
                                LivingEntity entity, ItemStack stack,
                                HumanoidModel<AbstractClientPlayer> model) {
        WeaponPositions p = WeaponPositions.get();
        ps.m_85836_();
        // The arm transform is applied first so the offset and rotations below work in the arm's
        // local space, and the item swings with the arm.
        model.f_102811_.m_104299_(ps); // right_arm: live anim pose + hand pivot
        // The weapon animation comes after the arm pose but before the drawn offset. Only the main
        // hand gets it; the off-hand pass has no such call.
        WeaponAnimHook.apply(ps, entity);
        // Drawn-weapon offset from WeaponPositions.
        ps.m_252880_(p.drawnX(stack), p.drawnY(stack), p.drawnZ(entity, stack));
        // Rotations are applied Z, then Y, then X, and because each multiplies onto the stack, the
        // X turn acts on the item first. An angle of exactly 0 skips its call, which is the same
        // as an identity rotation.
        if (p.sword_drawn_rot_z != 0f)
            ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(p.sword_drawn_rot_z)));
        if (p.sword_drawn_rot_y != 0f)
            ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(p.sword_drawn_rot_y)));
        if (p.sword_drawn_rot_x != 0f)
            ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(p.sword_drawn_rot_x)));
        // The right-hand display context lets the item's own third-person right-hand transform
        // apply on top of this placement.
        renderItem(entity, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ps, buffers, light);
        ps.m_85849_();
    }

    // ── offhand duplicate: the model left-arm part, then the drawn offset
    // + rotations, drawn as third-person left hand.
    private void renderOffHandDuplicated(PoseStack ps, MultiBufferSource buffers, int light,
                                         LivingEntity entity, ItemStack stack,
                                         HumanoidModel<AbstractClientPlayer> model) {
        WeaponPositions p = WeaponPositions.get();
        ps.m_85836_();
        // Same scheme as the main hand but from the left arm part, with no weapon animation step.
        model.f_102812_.m_104299_(ps); // left_arm: live anim pose + hand pivot
        // Uses the same drawn offset and sword rotation fields as the main hand, unchanged, with
        // the left-hand display context chosen at the draw.
        ps.m_252880_(p.drawnX(stack), p.drawnY(stack), p.drawnZ(entity, stack));
        if (p.sword_drawn_rot_z != 0f)
            ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(p.sword_drawn_rot_z)));
        if (p.sword_drawn_rot_y != 0f)
            ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(p.sword_drawn_rot_y)));
        if (p.sword_drawn_rot_x != 0f)
            ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(p.sword_drawn_rot_x)));
        renderItem(entity, stack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, ps, buffers, light);
        ps.m_85849_();
    }

    // ── shield: idle (shield_drawn) vs blocking (shield_block) ──
    private void renderShield(PoseStack ps, MultiBufferSource buffers, int light,
                              LivingEntity entity, ItemStack stack,
                              HumanoidModel<AbstractClientPlayer> model) {
        // This one flag picks the whole set of eight placement values below, so idle and blocking
        // are tuned independently; for example, while blocking the shield_block_x/y/z offset is
        // used instead of shield_drawn_x/y/z.
        boolean blocking = entity.m_21254_(); // LivingEntity.isBlocking
        WeaponPositions p = WeaponPositions.get();
        ps.m_85836_();
        model.f_102812_.m_104299_(ps); // left_arm: live anim pose + hand pivot

        double sx = blocking ? p.shield_block_x : p.shield_drawn_x;
        double sy = blocking ? p.shield_block_y : p.shield_drawn_y;
        double sz = blocking ? p.shield_block_z : p.shield_drawn_z;
        boolean flip = blocking ? p.shield_block_flip : p.shield_drawn_flip;
        float rx = blocking ? p.shield_block_rot_x : p.shield_drawn_rot_x;
        float ry = blocking ? p.shield_block_rot_y : p.shield_drawn_rot_y;
        float rz = blocking ? p.shield_block_rot_z : p.shield_drawn_rot_z;
        float sc = blocking ? p.shield_block_scale : p.shield_drawn_scale;

        // Translate, QuaternionZ(180) if flip, QuaternionX(-90) stand-up,
        // Quaternion{Z,Y,X}(rot), scale.
        ps.m_85837_(sx, sy, sz);
        // A flip is a half-turn about Z, applied before the stand-up turn.
        if (flip) ps.m_252781_(new Quaternionf().rotationZ((float) Math.PI)); // flip_horizontal
        // Always applied, turning the shield -90 degrees about X before the tunable rotations.
        ps.m_252781_(new Quaternionf().rotationX(-(float) (Math.PI / 2)));    // stand the face up
        if (rz != 0f) ps.m_252781_(new Quaternionf().rotationZ((float) Math.toRadians(rz)));
        if (ry != 0f) ps.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(ry)));
        if (rx != 0f) ps.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(rx)));
        // The scale comes last, so it resizes the shield about its own origin and leaves the
        // translation above unscaled; 1 keeps the natural size.
        ps.m_85841_(sc, sc, sc);

        // With the NONE context the item adds no hand display transform, so the placement above
        // fully decides where the shield sits.
        renderItem(entity, stack, ItemDisplayContext.NONE, ps, buffers, light);
        ps.m_85849_();
    }

    private static void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                                   PoseStack ps, MultiBufferSource buffers, int light) {
        // Shared by all three passes; it draws through the client's item renderer with the given
        // context and light and the default overlay texture, along with the entity's level and
        // numeric id.
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ctx, light, OverlayTexture.f_118083_, ps, buffers, entity.m_9236_(), entity.m_19879_());
    }
}
