package com.alvidor.mixin;

import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.layer.CurrentRenderEntity;
import com.alvidor.client.layer.HandWeapon;
import com.alvidor.client.layer.WeaponAnimHook;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws melee weapons held by players using the {@link ArmedModel#translateToHand}
 * transform directly inside the HEAD injection, hides items of the locked offhand
 * and of amputated arms, and scales swords up in first person.
 */
@Mixin(ItemInHandLayer.class)
public class ItemInHandLayerMixin {

    /**
     * This static flag is shared by all layer instances. It is set at HEAD only when a pose was
     * pushed for the non-melee path, and it tells the RETURN hook to pop exactly that one entry.
     */
    private static boolean swordScalePushed = false;

    private EntityModel<?> alvidor$model() {
        return ((RenderLayerAccessor) this).alvidor$parentModel();
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private <T extends LivingEntity> void alvidor$armRenderHead(
            T entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
            PoseStack ps, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Reset first so a stale true from an earlier call can never cause an unmatched pop.
        swordScalePushed = false;
        CurrentRenderEntity.set(entity);

        // Offhand locked — cancel everything for the offhand arm.
        if (AttackMoves.offhandLocked(entity) && arm != entity.m_5737_()) {
            CurrentRenderEntity.clear(); ci.cancel(); return;
        }

        // Amputated limb — skip item render for this arm.
        Minecraft mc = Minecraft.m_91087_();
        if (entity == mc.f_91074_) {
            // Null until the HUD has limb data, in which case the amputation check is skipped.
            LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
            if (limbs != null) {
                LimbType lt = (arm == HumanoidArm.RIGHT)
                        ? LimbType.RIGHT_ARM
                        : LimbType.LEFT_ARM;
                if (limbs.isAmputated(lt)) { CurrentRenderEntity.clear(); ci.cancel(); return; }
            }
        }

        // The 1.2x sword scale applies only to the local player's SwordItem in first person, with
        // the body shown and the vanilla arms hidden.
        boolean bigSword =
              entity == mc.f_91074_
           && KenshiClientConfig.showBody
           && !KenshiClientConfig.showVanillaArms
           && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
           && stack.m_41720_() instanceof SwordItem;

        // Player + melee weapon: draw the item here. Big swords use a 1.2x root scale.
        if (entity instanceof Player
              && AttackMoves.isMeleeWeapon(stack)
              && alvidor$model() instanceof ArmedModel armed) {
            // The push and pop are balanced inside this branch. The scale is applied before the
            // hand transform, so it scales about the layer's root.
            ps.m_85836_();
            if (bigSword) ps.m_85841_(1.2f, 1.2f, 1.2f);
            armed.m_6002_(arm, ps);
            HandWeapon.drawn(ps, entity, stack);
            // The item is drawn here and vanilla rendering is cancelled, so vanilla does not draw
            // it a second time.
            mc.m_91291_().m_269128_(stack, ctx, light, OverlayTexture.f_118083_,
                    ps, buffers, entity.m_9236_(), entity.m_19879_());
            ps.m_85849_();
            // alvidor$armRenderReturn is @Inject RETURN — it doesn't fire when we
            // cancel at HEAD, so clear CurrentRenderEntity here.
            CurrentRenderEntity.clear();
            ci.cancel();
            return;
        }

        // Big sword on non-melee path — 1.2x root scale, popped at RETURN.
        if (bigSword) {
            // This pose entry stays open through vanilla rendering and is popped by the RETURN
            // hook. It never fires on the paths that cancel.
            ps.m_85836_();
            ps.m_85841_(1.2f, 1.2f, 1.2f);
            swordScalePushed = true;
        }
    }

    /** Applies the per-weapon animation transform to the main-hand item right after
     *  {@link ArmedModel#translateToHand}. */
    @Inject(method = "renderArmWithItem", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
        target = "Lnet/minecraft/client/model/ArmedModel;translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V"),
        require = 0) // optional — skip silently if the target is absent
    private <T extends LivingEntity> void alvidor$weaponAnim(
            T entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
            PoseStack ps, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Only the arm m_5737_ returns gets the weapon animation. require = 0 means a missing
        // target just skips this hook.
        if (arm == entity.m_5737_()) WeaponAnimHook.apply(ps, entity);
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private <T extends LivingEntity> void alvidor$armRenderReturn(
            T entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
            PoseStack ps, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Pops only the entry pushed at HEAD, keeping the PoseStack depth unchanged across the
        // call.
        if (swordScalePushed) { ps.m_85849_(); swordScalePushed = false; }
        CurrentRenderEntity.clear();
    }
}
