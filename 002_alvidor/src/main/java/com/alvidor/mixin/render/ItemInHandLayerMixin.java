package com.alvidor.mixin.render;

import com.alvidor.client.anim.BendablePart;
import com.alvidor.client.layer.CurrentRenderEntity;
import com.alvidor.client.layer.HandWeapon;
import com.alvidor.client.layer.WeaponAnimHook;
import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.mixin.RenderLayerAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hand-slot layer: skips held-item drawing for locked offhands and empty limb arms, draws weapon handles held by
 * players at the posed arm itself, and adds the arm bend and weapon swing to the vanilla hand transform.
 */
@Mixin(ItemInHandLayer.class)
public class ItemInHandLayerMixin {

    /** The model vanilla installed as our {@code parentModel}. */
    private EntityModel<?> alvidor$model() {
        // The cast holds only at runtime, where RenderLayerAccessor is mixed into the same layer
        // instance.
        return ((RenderLayerAccessor) this).alvidor$parentModel();
    }

    /**
     * When this hook cancels, the RETURN hook below does not run, so any clearing of
     * CurrentRenderEntity on those paths has to happen here.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private <T extends LivingEntity> void alvidor$armRenderHead(
            T entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
            PoseStack ps, MultiBufferSource buffers, int light,
            CallbackInfo ci) {
        // Publish the entity being rendered for the rest of this call.
        CurrentRenderEntity.set(entity);
        // While an attack locks the offhand, the off arm draws no held item.
        if (AttackMoves.offhandLocked(entity) && arm != entity.m_5737_()) {
            CurrentRenderEntity.clear();
            ci.cancel();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();

        // No held item is drawn for an arm that counts as empty for this entity.
        if (LimbPartVisibility.armEmpty(entity, arm == HumanoidArm.RIGHT)) {
            CurrentRenderEntity.clear();
            ci.cancel();
            return;
        }

        // A player holding a weapon handle: draw the weapon at the posed arm ourselves
        // instead of the vanilla item draw.
        if (entity instanceof Player
                && HandWeapon.byHandle(entity, stack)
                && alvidor$model() instanceof ArmedModel armed) {
            // Matched by the pop below, so the caller's PoseStack is left as it was found.
            ps.m_85836_();
            armed.m_6002_(arm, ps);
            if (armed instanceof HumanoidModel<?> hm) {
                // This repeats the bend from alvidor$weaponAnim, because cancelling here means
                // vanilla never reaches the translateToHand call that hook follows. Only a
                // HumanoidModel has the per-arm part; other armed models skip the bend.
                BendablePart.toHand(arm == HumanoidArm.RIGHT ? hm.f_102811_ : hm.f_102812_, ps, entity);
            }
            // Undo the arm's scale before the weapon is placed.
            if (armed instanceof HumanoidModel<?> hmScale) {
                HandWeapon.unscale(ps,
                        arm == HumanoidArm.RIGHT ? hmScale.f_102811_ : hmScale.f_102812_);
            }
            // The part is null for armed models that are not a HumanoidModel. The flag is true
            // only for the left arm.
            HandWeapon.drawn(ps, entity, stack,
                    armed instanceof HumanoidModel<?> hmArm
                            ? (arm == HumanoidArm.RIGHT ? hmArm.f_102811_ : hmArm.f_102812_) : null,
                    /*leftHand*/ arm == HumanoidArm.LEFT);
            mc.m_91291_().m_269128_(stack, ctx, light, OverlayTexture.f_118083_,
                    ps, buffers, entity.m_9236_(), entity.m_19879_());
            ps.m_85849_();
            // Cleared by hand, since the cancel below also skips the RETURN hook.
            CurrentRenderEntity.clear();
            // Without the cancel, vanilla would draw the same stack a second time.
            ci.cancel();
            return;
        }
    }

    /**
     * Runs right after vanilla's {@code translateToHand}: follows the arm bend to the hand, then applies the
     * weapon swing on the main hand.
     */
    @Inject(method = "renderArmWithItem",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                    target = "Lnet/minecraft/client/model/ArmedModel;translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V"),
            require = 0)
    private <T extends LivingEntity> void alvidor$weaponAnim(T entity, ItemStack stack, ItemDisplayContext ctx,
                                                HumanoidArm arm, PoseStack ps, MultiBufferSource buffers, int light,
                                                CallbackInfo ci) {
        // The hook is optional (require = 0): if the translateToHand call is not found, no bend or
        // swing is added and the item still draws the vanilla way.
        if (alvidor$model() instanceof HumanoidModel<?> hm) {
            BendablePart.toHand(arm == HumanoidArm.RIGHT ? hm.f_102811_ : hm.f_102812_, ps, entity);
        }
        // Weapon swing on the main hand only.
        if (arm == entity.m_5737_()) {
            // The swing is applied after the bend, so it turns about the bent hand.
            WeaponAnimHook.apply(ps, entity);
        }
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private <T extends LivingEntity> void alvidor$armRenderReturn(
            T entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
            PoseStack ps, MultiBufferSource buffers, int light,
            CallbackInfo ci) {
        // Reached only by calls that were not cancelled at HEAD.
        CurrentRenderEntity.clear();
    }
}
