/*
 * A humanoid model base that adds its own poses on top of the inherited animation each time
 * m_6973_ runs. Every call resets the item arm poses and runs the inherited m_6973_. It then
 * restores pivot points and scale, and for a KenshiMobBase picks exactly one pose: knocked out,
 * crawling, or combat with an attack or hurt layer and an optional riding pose. All steps write to
 * the same inherited ModelPart fields in a fixed order, so a later step overrides any rotation an
 * earlier one set. The hat part is copied from f_102808_ last.
 */
package com.alvidor.client.model;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.Mounts;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;

/**
 * Гуманоидная модель Кенши: ванильная HumanoidModel плюс собственные позы —
 * нокаут, ползание, бой и езда верхом.
 */
public abstract class KenshiHumanoidModel<T extends LivingEntity> extends HumanoidModel<T> {

    protected KenshiHumanoidModel(ModelPart root) {
        super(root);
    }

    /** Части шеи; по умолчанию их нет. */
    public java.util.List<ModelPart> neckParts() {
        // Returns an empty list, so a subclass that has no neck parts need not override this, and
        // callers get nothing to transform.
        return java.util.List.of();
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Assigned before the inherited call, as are the arm poses on the next line, so that call
        // reads this frame's values.
        f_102817_ = entity.m_6047_();
        setUseItemArmPose(entity);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Runs after the inherited call and before the custom poses. Those poses only set
        // rotations, so pivot positions come from here.
        restorePivots();

        // Other entities keep the inherited pose with restored pivots; only the hat is synced.
        if (!(entity instanceof KenshiMobBase mob)) {
            syncHat();
            return;
        }
        // The early returns make the poses exclusive: knocked out or lying still beats crawling,
        // and crawling beats combat. Neither of them gets the attack, hurt or riding layers.
        if (mob.isKnockedOut() || mob.isLyingStill()) {
            // вырублен: конечности обвисли
            koPose();
            syncHat();
            return;
        }
        if (mob.isCrawling()) {
            crawlPose(limbSwing, limbSwingAmount, netHeadYaw);
            syncHat();
            return;
        }
        combatPose(mob);
        // The hurt flinch is chosen only when f_102608_ is zero, so an attack in progress hides
        // it.
        if (f_102608_ > 0.0F) {
            // идёт удар — анимация атаки поверх боевой стойки
            AttackAnimHelper.apply(mob.getAttackVariant(), f_102608_, f_102811_, f_102812_, f_102810_, f_102808_);
        } else if (mob.f_20916_ > 0) {
            // получен урон — вздрагивание, затухающее к концу hurtTime
            float hurtT = mob.f_20916_ / (float) Math.max(1, mob.f_20917_);
            // hurtT is f_20916_ over f_20917_, for example 5 / 10 = 0.5. Math.max(1, ...) makes
            // the divisor 1 when f_20917_ is 0, so the division never divides by zero.
            AttackAnimHelper.applyHurt(f_102811_, f_102812_, f_102810_, f_102808_, hurtT);
        }
        // в седле
        if (mob.m_20159_() && Mounts.mounted(mob)) {
            // Applied after combat and attack, so its rotations win for the parts it sets. It
            // needs both m_20159_() and Mounts.mounted(mob).
            ridingPose();
        }
        // Synced last so the hat copies the final f_102808_ pose.
        syncHat();
    }

    /**
     * Возвращает частям исходные опорные точки (со сдвигами рук и ног) и сбрасывает масштаб.
     */
    private void restorePivots() {
        // Reads the initial pose of each of the six parts through m_233566_.
        PartPose headInit = f_102808_.m_233566_(), bodyInit = f_102810_.m_233566_();
        PartPose rightArmInit = f_102811_.m_233566_(), leftArmInit = f_102812_.m_233566_();
        PartPose rightLegInit = f_102813_.m_233566_(), leftLegInit = f_102814_.m_233566_();
        // For f_102808_ and f_102810_, x and z are replaced by the initial values, while the
        // initial y is added to the current y.
        f_102808_.f_104200_ = headInit.f_171405_;
        f_102808_.f_104202_ = headInit.f_171407_;
        f_102808_.f_104201_ += headInit.f_171406_;
        f_102810_.f_104200_ = bodyInit.f_171405_;
        f_102810_.f_104202_ = bodyInit.f_171407_;
        f_102810_.f_104201_ += bodyInit.f_171406_;
        // Arms get fixed offsets on top of their initial pose: +5 or -5 in x and -2 in y. For
        // example, a right arm at x 0 with initial x -5 ends at 0 + (-5) + 5 = 0.
        f_102811_.f_104200_ += rightArmInit.f_171405_ + 5f; f_102811_.f_104201_ += rightArmInit.f_171406_ - 2f; f_102811_.f_104202_ += rightArmInit.f_171407_;
        f_102812_.f_104200_ += leftArmInit.f_171405_ - 5f; f_102812_.f_104201_ += leftArmInit.f_171406_ - 2f; f_102812_.f_104202_ += leftArmInit.f_171407_;
        // Legs take their initial x directly, add initial z, and add their initial y minus 12.
        f_102813_.f_104200_ = rightLegInit.f_171405_; f_102813_.f_104201_ += rightLegInit.f_171406_ - 12f; f_102813_.f_104202_ += rightLegInit.f_171407_;
        f_102814_.f_104200_ = leftLegInit.f_171405_; f_102814_.f_104201_ += leftLegInit.f_171406_ - 12f; f_102814_.f_104202_ += leftLegInit.f_171407_;
        // Scale is reset to 1 on every call, so scaling from an earlier frame does not persist.
        resetScale(f_102808_);
        resetScale(f_102810_);
        resetScale(f_102811_);
        resetScale(f_102812_);
        resetScale(f_102813_);
        resetScale(f_102814_);
    }

    private static void resetScale(ModelPart part) {
        part.f_233555_ = part.f_233554_ = part.f_233553_ = 1f;
    }

    /** Шляпа повторяет позу головы. */
    private void syncHat() {
        // f_102809_ can be null; then there is nothing to sync.
        if (f_102809_ != null) {
            f_102809_.m_104315_(f_102808_);
        }
    }

    /** Поза руки по анимации используемого предмета; другая рука остаётся пустой. */
    private void setUseItemArmPose(T entity) {
        // Both poses go back to EMPTY on every call, so a pose does not stick once the entity
        // stops using the item.
        f_102816_ = HumanoidModel.ArmPose.EMPTY;
        f_102815_ = HumanoidModel.ArmPose.EMPTY;
        if (!entity.m_6117_()) return;
        // Known use animations map to their ArmPose; any other value falls back to ITEM.
        HumanoidModel.ArmPose pose = switch (entity.m_21211_().m_41780_()) {
            case BLOCK -> HumanoidModel.ArmPose.BLOCK;
            case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
            case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
            case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
            case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
            default -> HumanoidModel.ArmPose.ITEM;
        };
        boolean mainRight = entity.m_5737_() == HumanoidArm.RIGHT;
        boolean mainUsing = entity.m_7655_() == InteractionHand.MAIN_HAND;
        // Equal flags mean the item is in the hand on the m_5737_ side. For example, left-handed
        // (false) using the off hand (false) gives true, so the pose goes to f_102816_.
        if (mainRight == mainUsing) {
            f_102816_ = pose;
        } else {
            f_102815_ = pose;
        }
    }

    /** Нокаут: руки и ноги разведены в стороны, тело и голова без поворота. */
    private void koPose() {
        // Zeroes x and y rotation on all six parts. Only the limb parts keep a nonzero z tilt:
        // ±π/6 for f_102811_/f_102812_ and ±π/12 for f_102813_/f_102814_.
        f_102808_.f_104203_ = 0f;
        f_102808_.f_104204_ = 0f;
        f_102811_.f_104203_ = 0f;
        f_102811_.f_104204_ = 0f;
        f_102811_.f_104205_ = (float) Math.PI / 6f;
        f_102812_.f_104203_ = 0f;
        f_102812_.f_104204_ = 0f;
        f_102812_.f_104205_ = -(float) Math.PI / 6f;
        f_102813_.f_104203_ = 0f;
        f_102813_.f_104204_ = 0f;
        f_102813_.f_104205_ = (float) Math.PI / 12f;
        f_102814_.f_104203_ = 0f;
        f_102814_.f_104204_ = 0f;
        f_102814_.f_104205_ = -(float) Math.PI / 12f;
        f_102810_.f_104203_ = 0f;
        f_102810_.f_104204_ = 0f;
        f_102810_.f_104205_ = 0f;
    }

    /**
     * Ползание: руки вытянуты вперёд и загребают в такт шагу, ноги слегка волочатся.
     */
    private void crawlPose(float limbSwing, float limbSwingAmount, float netHeadYaw) {
        // swing is Mth.m_14089_(limbSwing * 0.6662) times 1.2 and limbSwingAmount, so it is 0 when
        // limbSwingAmount is 0.
        float swing = Mth.m_14089_(limbSwing * 0.6662F) * 1.2F * limbSwingAmount;
        f_102808_.f_104203_ = -(float) Math.PI / 6f;
        // 0.017453292 is π/180, converting degrees to radians; a yaw of 90 gives about 1.571.
        f_102808_.f_104204_ = netHeadYaw * 0.017453292F;
        // Opposite signs make the paired parts alternate. f_102811_/f_102812_ use 0.9 of swing and
        // f_102813_/f_102814_ only 0.3. For example, swing 1.2 gives -π/3 + 1.08 ≈ 0.033.
        f_102811_.f_104203_ = -(float) Math.PI / 3f + swing * 0.9f;
        f_102811_.f_104204_ = 0f;
        f_102811_.f_104205_ = (float) Math.PI / 8f;
        f_102812_.f_104203_ = -(float) Math.PI / 3f - swing * 0.9f;
        f_102812_.f_104204_ = 0f;
        f_102812_.f_104205_ = -(float) Math.PI / 8f;
        f_102813_.f_104203_ = -swing * 0.3f;
        f_102813_.f_104204_ = 0f;
        f_102813_.f_104205_ = (float) Math.PI / 10f;
        f_102814_.f_104203_ = swing * 0.3f;
        f_102814_.f_104204_ = 0f;
        f_102814_.f_104205_ = -(float) Math.PI / 10f;
        f_102810_.f_104203_ = 0f;
        f_102810_.f_104204_ = 0f;
        f_102810_.f_104205_ = 0f;
    }

    /**
     * Боевая стойка: с арбалетом — прицел по направлению головы, иначе — защитная стойка;
     * при блоке левая рука поднята.
     */
    private void combatPose(KenshiMobBase mob) {
        if (mob.isCombatMode() && mob.m_21205_().m_41720_() instanceof CrossbowItem) {
            // The crossbow aim adds the f_102808_ rotations, so it follows the head. With a head x
            // rotation of 0, f_102811_ x is -π/2 + 0.1 ≈ -1.471.
            f_102811_.f_104203_ = -(float) Math.PI / 2f + f_102808_.f_104203_ + 0.1f;
            f_102811_.f_104204_ = -0.3f + f_102808_.f_104204_;
            f_102812_.f_104203_ = -1.5f + f_102808_.f_104203_;
            f_102812_.f_104204_ = 0.6f + f_102808_.f_104204_;
        } else if (mob.isCombatMode()) {
            AttackAnimHelper.applyGuard(f_102811_, f_102812_, f_102810_);
        }
        // Checked after either branch, so m_21254_ overrides f_102812_ even while aiming a
        // crossbow. The attack layer in m_6973_ still runs after this.
        if (mob.m_21254_()) {
            f_102812_.f_104203_ = -(float) Math.PI / 2f - 0.2f;
            f_102812_.f_104204_ = 0.4f;
            f_102812_.f_104205_ = -0.3f;
        }
    }

    /** В седле: ноги вынесены вперёд и разведены, тело чуть наклонено. */
    private void ridingPose() {
        // -π*0.2 ≈ -0.628 rad on both legs, with y rotation ±π*0.05 ≈ ±0.157 splaying them. Only
        // the x rotation of f_102810_ is touched.
        f_102813_.f_104203_ = -(float) Math.PI * 0.2f;
        f_102814_.f_104203_ = -(float) Math.PI * 0.2f;
        f_102813_.f_104204_ = (float) Math.PI * 0.05f;
        f_102814_.f_104204_ = -(float) Math.PI * 0.05f;
        f_102813_.f_104205_ = 0f;
        f_102814_.f_104205_ = 0f;
        f_102810_.f_104203_ = 0.1f;
    }
}
