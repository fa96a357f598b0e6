/*
 * Poses humanoid Kenshi mob models each frame on top of the vanilla humanoid animation. The
 * overridden m_6973_ sets the crouch flag and item-use arm poses, lets the super call animate,
 * then restorePivots re-layers the initial pose offsets and resets scales. For KenshiMobBase
 * entities exactly one pose family follows: knocked out, crawling, or combat with an attack or
 * hurt animation plus an optional riding pose. Every path ends by copying the head onto the hat.
 */
package com.alvidor.client.model;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * {@link HumanoidModel} base for Kenshi mobs.
 *
 * <p>After the vanilla animation pass the parts are re-anchored onto their initial pose offsets, then
 * KO / crawl / combat / riding poses are applied and the hat is synced to the head.</p>
 */
public abstract class KenshiHumanoidModel<T extends LivingEntity> extends HumanoidModel<T> {

    protected KenshiHumanoidModel(ModelPart root) {
        super(root);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Set before the super call so its animation pass sees this frame's crouch state and arm
        // poses.
        this.f_102817_ = entity.m_6047_(); // crouching
        setUseItemArmPose(entity);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Must follow the super call, which rewrites part positions. It also runs before every
        // pose below, so a scale left by last frame's attack animation is cleared first.
        restorePivots();
        if (entity instanceof KenshiMobBase kenshi) {
            // Knocked-out and crawling mobs return early and skip the combat, attack, hurt and
            // riding poses.
            if (kenshi.isKnockedOut()) {
                koPose();
                syncHat();
                return;
            }
            if (kenshi.isCrawling()) {
                crawlPose(limbSwing, limbSwingAmount, netHeadYaw);
                syncHat();
                return;
            }
            combatPose(kenshi);
            // An attack in progress wins over the hurt flinch. It runs after combatPose, so its
            // rotations replace guard or block values.
            if (this.f_102608_ > 0.0F) {
                AttackAnimHelper.apply(kenshi.getAttackVariant(), this.f_102608_,
                        this.f_102811_, this.f_102812_, this.f_102810_, this.f_102808_);
            } else if (kenshi.f_20916_ > 0) {
                // Drive the hurt flinch from the entity's own hurt timer.
                float hurtT = (float) kenshi.f_20916_ / Math.max(1, kenshi.f_20917_);
                // Remaining timer over its duration, e.g. 5 of 10 gives 0.5; Math.max keeps a zero
                // duration from dividing by zero.
                AttackAnimHelper.applyHurt(this.f_102811_, this.f_102812_, this.f_102810_, this.f_102808_, hurtT);
            }
            // Runs after the attack animation, so the leg and body values it writes win.
            if (kenshi.m_20159_() && kenshi.m_20202_() instanceof AbstractHorse) ridingPose();
            syncHat();
        } else {
            syncHat();
        }
    }

    /**
     * Re-layer each part's initial pose offsets onto HumanoidModel's anchoring and reset the part scales.
     */
    private void restorePivots() {
        // Head and body take x and z from the initial pose outright, while y adds onto what the
        // super call left. Arms add their offsets plus ±5 on x and -2 on y. Legs replace x and add
        // y minus 12. For example, an arm built at x = -4, y = 0 gets x += 1, y += -2, and a leg
        // built at y = 9 gets y += -3.
        PartPose head = f_102808_.m_233566_(), body = f_102810_.m_233566_();
        PartPose ra = f_102811_.m_233566_(), la = f_102812_.m_233566_();
        PartPose rl = f_102813_.m_233566_(), ll = f_102814_.m_233566_();
        f_102808_.f_104200_ = head.f_171405_;  f_102808_.f_104202_ = head.f_171407_;  f_102808_.f_104201_ += head.f_171406_;
        f_102810_.f_104200_ = body.f_171405_;  f_102810_.f_104202_ = body.f_171407_;  f_102810_.f_104201_ += body.f_171406_;
        f_102811_.f_104200_ += ra.f_171405_ + 5.0F; f_102811_.f_104201_ += ra.f_171406_ - 2.0F; f_102811_.f_104202_ += ra.f_171407_;
        f_102812_.f_104200_ += la.f_171405_ - 5.0F; f_102812_.f_104201_ += la.f_171406_ - 2.0F; f_102812_.f_104202_ += la.f_171407_;
        f_102813_.f_104200_ = rl.f_171405_;   f_102813_.f_104201_ += rl.f_171406_ - 12.0F; f_102813_.f_104202_ += rl.f_171407_;
        f_102814_.f_104200_ = ll.f_171405_;   f_102814_.f_104201_ += ll.f_171406_ - 12.0F; f_102814_.f_104202_ += ll.f_171407_;
        resetScale(f_102808_);
        resetScale(f_102810_);
        resetScale(f_102811_);
        resetScale(f_102812_);
        resetScale(f_102813_);
        resetScale(f_102814_);
    }

    /**
     * Reset a part's scale to identity so a scale written by an attack animation doesn't persist
     * after the animation ends.
     */
    private static void resetScale(ModelPart part) {
        part.f_233555_ = 1.0F;
        part.f_233554_ = 1.0F;
        part.f_233553_ = 1.0F;
    }

    /** Copy the head's pose onto the hat. */
    private void syncHat() {
        if (this.f_102809_ != null) this.f_102809_.m_104315_(this.f_102808_);
    }

    private void setUseItemArmPose(T entity) {
        // Both arms are reset every frame so a pose from an earlier item use does not linger after
        // use stops.
        this.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        this.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        if (!entity.m_6117_()) return;
        ItemStack stack = entity.m_21211_();
        HumanoidModel.ArmPose pose = poseFor(stack);
        boolean mainHand = entity.m_7655_() == InteractionHand.MAIN_HAND;
        // Evaluates as (arm == RIGHT) == mainHand. A RIGHT entity using its main hand, or a
        // non-RIGHT one using its off hand, writes f_102816_; the other two cases write f_102815_.
        boolean rightArm = entity.m_5737_() == HumanoidArm.RIGHT == mainHand;
        if (rightArm) this.f_102816_ = pose; else this.f_102815_ = pose;
    }

    private static HumanoidModel.ArmPose poseFor(ItemStack stack) {
        return switch (stack.m_41780_()) {
            case BLOCK -> HumanoidModel.ArmPose.BLOCK;
            case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
            case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
            case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
            case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
            default -> HumanoidModel.ArmPose.ITEM;
        };
    }

    // ---- shared poses ---------------------------------------------------------------------
    private void koPose() {
        // Clears f_104203_ and f_104204_ on every part and splays f_104205_: ±π/6 (30°) for
        // f_102811_/f_102812_, ±π/12 (15°) for the legs, 0 for the body. The head's f_104205_
        // keeps whatever earlier passes set.
        f_102808_.f_104203_ = 0f;
        f_102808_.f_104204_ = 0f;
        f_102811_.f_104203_ = 0f;
        f_102811_.f_104204_ = 0f;
        f_102811_.f_104205_ = 0.5235988f;
        f_102812_.f_104203_ = 0f;
        f_102812_.f_104204_ = 0f;
        f_102812_.f_104205_ = -0.5235988f;
        f_102813_.f_104203_ = 0f;
        f_102813_.f_104204_ = 0f;
        f_102813_.f_104205_ = 0.2617994f;
        f_102814_.f_104203_ = 0f;
        f_102814_.f_104204_ = 0f;
        f_102814_.f_104205_ = -0.2617994f;
        f_102810_.f_104203_ = 0f;
        f_102810_.f_104204_ = 0f;
        f_102810_.f_104205_ = 0f;
    }

    private void crawlPose(float limbSwing, float limbSwingAmount, float netHeadYaw) {
        // Crawl: head tilted ~30°, body level.
        float drag = Mth.m_14089_(limbSwing * 0.6662f) * 1.2f * limbSwingAmount;
        // The fixed -π/6 head tilt is paired with netHeadYaw converted from degrees by 0.017453292
        // (π/180). drag is 0 whenever limbSwingAmount is 0.
        f_102808_.f_104203_ = -0.5235988f;
        f_102808_.f_104204_ = netHeadYaw * 0.017453292f;
        // Arms out front; drag modulates slightly.
        f_102811_.f_104203_ = -1.0471976f + drag * 0.9f;
        f_102811_.f_104204_ = 0f;
        f_102811_.f_104205_ = 0.3926991f;
        // Opposite sign to f_102811_: with drag 0.5 the arms sit at -π/3 + 0.45 and -π/3 - 0.45.
        f_102812_.f_104203_ = -1.0471976f - drag * 0.9f;
        f_102812_.f_104204_ = 0f;
        f_102812_.f_104205_ = -0.3926991f;
        // Legs: splayed out from the hips, swinging with the drag.
        f_102813_.f_104203_ = -drag * 0.3f;
        f_102813_.f_104204_ = 0f;
        f_102813_.f_104205_ = 0.31415927f;
        // Legs swing opposite each other by 0.3 × drag and roll out ±π/10 (18°).
        f_102814_.f_104203_ = drag * 0.3f;
        f_102814_.f_104204_ = 0f;
        f_102814_.f_104205_ = -0.31415927f;
        f_102810_.f_104203_ = 0f;
        f_102810_.f_104204_ = 0f;
        f_102810_.f_104205_ = 0f;
    }

    private void combatPose(KenshiMobBase kenshi) {
        // Crossbow hold: aim arm pushed forward, support arm across, both following the head.
        // Built on top of the vanilla swing/locomotion the super class already applied.
        if (kenshi.isCombatMode() && kenshi.m_21205_().m_41720_() instanceof CrossbowItem) {
            // Adding f_102808_'s rotations makes both arms follow the head; with
            // f_102808_.f_104203_ at 0 this arm sits at -π/2 + 0.1 ≈ -1.47.
            f_102811_.f_104203_ = -1.5707964f + f_102808_.f_104203_ + 0.1F;
            f_102811_.f_104204_ = -0.3F + f_102808_.f_104204_;
            f_102812_.f_104203_ = -1.5F + f_102808_.f_104203_;
            f_102812_.f_104204_ = 0.6F + f_102808_.f_104204_;
        // Guard stance.
        } else if (kenshi.isCombatMode()) {
            AttackAnimHelper.applyGuard(f_102811_, f_102812_, f_102810_);
        }
        // Blocking: raise the left arm.
        if (kenshi.m_21254_()) {
            // Checked after both combat branches, so it overwrites f_102812_ from the crossbow
            // hold or guard; -1.7707964 is -π/2 - 0.2.
            f_102812_.f_104203_ = -1.7707964f;
            f_102812_.f_104204_ = 0.4f;
            f_102812_.f_104205_ = -0.3f;
        }
    }

    private void ridingPose() {
        // Both legs get -π/5 (36°) in f_104203_ and turn out ±π/20 (9°) in f_104204_.
        f_102813_.f_104203_ = -0.62831855f;
        f_102814_.f_104203_ = -0.62831855f;
        f_102813_.f_104204_ = 0.15707964f;
        f_102814_.f_104204_ = -0.15707964f;
        f_102813_.f_104205_ = 0f;
        f_102814_.f_104205_ = 0f;
        f_102810_.f_104203_ = 0.1f;
    }
}
