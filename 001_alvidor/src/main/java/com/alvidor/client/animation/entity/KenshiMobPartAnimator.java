/*
 * Drives humanoid-model mob animation in three stages. tick updates per-entity weights and timers
 * in EntityAnimationData from entity fields once per game tick. poseLocatorRig then reads those
 * values each frame and blends timeline groups additively onto the locator rig, layer by layer, in
 * a fixed order. finalizeModelParts makes the last direct edits to the model parts after the rig
 * has been applied. The arm-cancel fields are shared between layers within one frame, and the
 * WeakHashMap keeps one synthetic root per model.
 */
package com.alvidor.client.animation.entity;

import com.alvidor.AlviDor;
import com.alvidor.client.animation.util.animation.Locator;
import com.alvidor.client.animation.util.animation.LocatorRig;
import com.alvidor.client.animation.util.data.EntityAnimationData;
import com.alvidor.client.animation.util.data.TimelineGroupData;
import com.alvidor.client.animation.util.time.Easing;
import com.alvidor.client.animation.util.time.TimerProcessor;
import com.alvidor.entity.KenshiMobBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.CrossbowItem;

/**
 * Part animator for mobs rendered with a {@link HumanoidModel}. Poses a
 * {@link Locator} rig from the player timeline groups and applies the result
 * to the model's head, body, arm and leg parts.
 */
public class KenshiMobPartAnimator extends LivingEntityPartAnimator<LivingEntity, HumanoidModel<LivingEntity>> {

    // Locator rig.
    private Locator locatorMaster;
    /**
     * Each locator except the master is bound in buildRig to the model part with the matching key
     * in the root from getRoot.
     */
    private Locator locatorHead;
    private Locator locatorBody;
    private Locator locatorLeftLeg;
    private Locator locatorRightLeg;
    private Locator locatorLeftArm;
    private Locator locatorRightArm;

    /**
     * locatorListAll excludes the master locator; locatorListMaster adds it so the sit layer can
     * clear the root transform too.
     */
    private List<Locator> locatorListAll;
    private List<Locator> locatorListMaster;

    /**
     * Per-frame arm suppression set by the attack layer; poseLocatorRig zeroes both before any
     * layer runs, so no value carries into the next frame.
     */
    float left_arm_cancel  = 0.0F;
    float right_arm_cancel = 0.0F;

    /**
     * Synthetic root {@link ModelPart} per model that exposes every standard
     * {@link HumanoidModel} part by name, including the "hat" layer.
     */
    private final WeakHashMap<HumanoidModel<LivingEntity>, ModelPart> virtualRoots = new WeakHashMap<>();

    // Data keys.
    private static final EntityAnimationData.DataKey<Float>   SPRINT_WEIGHT              = new EntityAnimationData.DataKey<>("mob_sprint_weight", 0f);
    /**
     * Every key is prefixed "mob_", and each default of 0 or false is what getValue returns before
     * the first tick writes it.
     */
    private static final EntityAnimationData.DataKey<Float>   CROUCH_WEIGHT              = new EntityAnimationData.DataKey<>("mob_crouch_weight", 0f);
    private static final EntityAnimationData.DataKey<Float>   DIRECTION_SHIFT            = new EntityAnimationData.DataKey<>("mob_direction_shift", 0f);
    private static final EntityAnimationData.DataKey<Float>   TICKS_AFTER_HITTING_GROUND = new EntityAnimationData.DataKey<>("mob_ticks_after_hitting_ground", 0f);
    private static final EntityAnimationData.DataKey<Float>   TICKS_AFTER_SWITCHING_LEGS = new EntityAnimationData.DataKey<>("mob_ticks_after_switching_legs", 0f);
    private static final EntityAnimationData.DataKey<Float>   JUMP_WEIGHT                = new EntityAnimationData.DataKey<>("mob_jump_weight", 0f);
    private static final EntityAnimationData.DataKey<Float>   JUMP_TIMER                 = new EntityAnimationData.DataKey<>("mob_jump_timer", 0f);
    private static final EntityAnimationData.DataKey<Boolean> JUMP_REVERSER              = new EntityAnimationData.DataKey<>("mob_jump_reverser", false);
    private static final EntityAnimationData.DataKey<Float>   FALL_WEIGHT                = new EntityAnimationData.DataKey<>("mob_fall_weight", 0f);
    private static final EntityAnimationData.DataKey<Float>   FAST_FALL_WEIGHT           = new EntityAnimationData.DataKey<>("mob_fast_fall_weight", 0f);
    private static final EntityAnimationData.DataKey<Float>   FALL_IMPACT_TIMER          = new EntityAnimationData.DataKey<>("mob_fall_impact_timer", 0f);
    private static final EntityAnimationData.DataKey<Float>   ON_GROUND_WEIGHT           = new EntityAnimationData.DataKey<>("mob_on_ground_weight", 0f);
    private static final EntityAnimationData.DataKey<Float>   ATTACK_TIMER               = new EntityAnimationData.DataKey<>("mob_attack_timer", 0f);
    private static final EntityAnimationData.DataKey<Float>   ATTACK_WEIGHT              = new EntityAnimationData.DataKey<>("mob_attack_weight", 0f);
    private static final EntityAnimationData.DataKey<Float>   TICKS_SINCE_ATTACKING      = new EntityAnimationData.DataKey<>("mob_ticks_since_attacking", 0f);
    private static final EntityAnimationData.DataKey<Float>   SIT_TIMER                  = new EntityAnimationData.DataKey<>("mob_sit_timer", 0f);

    /**
     * Added to each listed part's f_104201_ in finalizeModelParts while the entity's pose is
     * SITTING.
     */
    private static final float SIT_Y_SHIFT = 13.333334F;

    /**
     * Builds the seven locators and both lists; the string passed with each part must match a
     * child key created in getRoot.
     */
    @Override
    protected void buildRig(LocatorRig locatorRig) {
        // The master locator is added with no model part, so it only carries a transform for the
        // others.
        locatorMaster   = new Locator("root");
        locatorHead     = new Locator("head");
        locatorBody     = new Locator("body");
        locatorLeftLeg  = new Locator("leftLeg");
        locatorRightLeg = new Locator("rightLeg");
        locatorLeftArm  = new Locator("leftArm");
        locatorRightArm = new Locator("rightArm");

        locatorListAll    = List.of(locatorLeftArm, locatorRightArm, locatorLeftLeg, locatorRightLeg, locatorBody, locatorHead);
        locatorListMaster = List.of(locatorLeftArm, locatorRightArm, locatorLeftLeg, locatorRightLeg, locatorBody, locatorHead, locatorMaster);

        locatorRig.addLocator(locatorMaster);
        locatorRig.addLocatorModelPart(locatorHead,    "head",      headDefaultPose());
        locatorRig.addLocatorModelPart(locatorBody,    "body",      bodyDefaultPose());
        // Each leg and arm locator is registered together with its opposite-side locator, in both
        // directions.
        locatorRig.addLocatorModelPart(locatorLeftLeg,  locatorRightLeg, "left_leg",  leftLegDefaultPose());
        locatorRig.addLocatorModelPart(locatorRightLeg, locatorLeftLeg,  "right_leg", rightLegDefaultPose());
        locatorRig.addLocatorModelPart(locatorLeftArm,  locatorRightArm, "left_arm",  leftArmDefaultPose());
        locatorRig.addLocatorModelPart(locatorRightArm, locatorLeftArm,  "right_arm", rightArmDefaultPose());
    }

    // Default part offsets, used as the locators' rest poses.
    protected PartPose headDefaultPose() {
        // Offsets only, with no rotation; the rig uses these as the rest pose of each locator.
        return PartPose.m_171419_(0.0f, -1.0f, -1.0f);
    }
    protected PartPose bodyDefaultPose() {
        return PartPose.m_171419_(0.0f, 3.0f, -0.5f);
    }
    protected PartPose leftLegDefaultPose() {
        return PartPose.m_171419_(1.0f, 9.0f, 0.0f);
    }
    protected PartPose rightLegDefaultPose() {
        return PartPose.m_171419_(-1.0f, 9.0f, 0.0f);
    }
    protected PartPose leftArmDefaultPose() {
        return PartPose.m_171419_(4.0f, 0.0f, -0.5f);
    }
    protected PartPose rightArmDefaultPose() {
        return PartPose.m_171419_(-4.0f, 0.0f, -0.5f);
    }

    @Override
    protected TimelineGroupData.TimelineGroup getTimelineGroup(String identifier, String animationKey) {
        // The entity type is fixed, so every mob using this animator shares the same timeline
        // groups for a given identifier and key.
        return TimelineGroupData.INSTANCE.get(identifier, EntityType.f_20532_, animationKey);
    }

    @Override
    protected ModelPart getRoot(HumanoidModel<LivingEntity> model) {
        // The cache is weak-keyed by model, so an entry lasts only as long as its model is
        // reachable and each model gets one root.
        return virtualRoots.computeIfAbsent(model, m -> {
            // Keys here are the names finalizeModelParts and buildRig look up, and "hat" is
            // included so it can be synced to the head.
            Map<String, ModelPart> children = new HashMap<>();
            children.put("head",      m.f_102808_);
            children.put("hat",       m.f_102809_);
            children.put("body",      m.f_102810_);
            children.put("left_arm",  m.f_102812_);
            children.put("right_arm", m.f_102811_);
            children.put("left_leg",  m.f_102814_);
            children.put("right_leg", m.f_102813_);
            // The root has an empty cube list; it exists only to expose the model's own parts as
            // named children.
            return new ModelPart(List.of(), children);
        });
    }

    @Override
    public void tick(LivingEntity entity, EntityAnimationData data) {
        // Base-class timers run first because later steps read values they write, such as
        // ANIMATION_SPEED, DELTA_Y and DEATH_TIMER.
        tickGeneralMovementTimers(entity, data);
        tickHeadTimers(entity, data);
        tickLeanTimers(data);
        tickBodyRotationTimersNormal(entity, data);

        // Sprint.
        data.incrementInTicksFromCondition(SPRINT_WEIGHT, entity.m_20142_(), 10f, 10f);

        // Crouch.
        data.incrementInTicksFromCondition(CROUCH_WEIGHT, entity.m_6047_(), 8f, 8f);

        // Direction shift.
        float speed = data.getValue(ANIMATION_SPEED);
        // The displacement below is divided by speed, so near-zero speeds skip the test and let
        // DIRECTION_SHIFT decay instead.
        if (speed > 0.01f) {
            // The angle field is converted from degrees to radians by π/180 before both Mth calls,
            // giving a facing vector (mX, mZ).
            float mX = -Mth.m_14031_(entity.f_20884_ * 3.1415927F / 180.0f);
            float mZ =  Mth.m_14089_(entity.f_20884_ * 3.1415927F / 180.0f);
            // Displacement since the previous tick, scaled by ANIMATION_SPEED so the 0.1
            // thresholds below are relative to speed.
            float dX = (float) (entity.m_20185_() - entity.f_19854_) / speed;
            float dZ = (float) (entity.m_20189_() - entity.f_19856_) / speed;
            // Motion is backward when a component moves against the facing sign, e.g. mX = 0.5
            // with dX = -0.3 matches the first clause.
            boolean backward = (mX >= 0 && dX < -0.1f) || (mX <= 0 && dX > 0.1f)
                            || (mZ >= 0 && dZ < -0.1f) || (mZ <= 0 && dZ > 0.1f);
            data.incrementInTicksFromCondition(DIRECTION_SHIFT, backward, 5f, 5f);
        } else {
            data.incrementInTicksFromCondition(DIRECTION_SHIFT, false, 5f, 5f);
        }

        // Ground/jump/fall.
        float prevGround = data.getValue(TICKS_AFTER_HITTING_GROUND);
        // Counts consecutive ticks with the m_20096_ flag set: three such ticks give 1, 2, 3, and
        // any other tick resets the count to 0.
        float ticksGround = entity.m_20096_() ? prevGround + 1 : 0;
        data.setValue(TICKS_AFTER_HITTING_GROUND, ticksGround);

        boolean resetJump = (data.getValue(DELTA_Y_OLD) <= 0 && data.getValue(DELTA_Y) > 0
                          || data.getValue(DELTA_Y_OLD) == 0 && data.getValue(DELTA_Y) > 0)
                          && data.getValue(TICKS_AFTER_SWITCHING_LEGS) > 4;
        // The timer is reset when resetJump holds; the extra increment below then starts it one
        // step in on that same tick.
        data.incrementInTicksOrResetFromCondition(JUMP_TIMER, resetJump, 12f);
        if (resetJump) data.incrementInTicksFromCondition(JUMP_TIMER, true, 12f, 12f);
        float prevLegs = data.getValue(TICKS_AFTER_SWITCHING_LEGS);
        // After a reset the counter reads 0, 1, 2, …, so the > 4 test blocks another reset until
        // five ticks have passed.
        data.setValue(TICKS_AFTER_SWITCHING_LEGS, resetJump ? 0 : prevLegs + 1);

        // Uses the updated legs counter, so the jump weight stops rising 15 ticks after the last
        // reset even if DELTA_Y stays nonzero.
        boolean isJumping = (ticksGround < 1 || !entity.m_20096_())
                         && data.getValue(DELTA_Y) != 0
                         && data.getValue(TICKS_AFTER_SWITCHING_LEGS) < 15;
        data.incrementInTicksFromCondition(JUMP_WEIGHT, isJumping, 3f, 4f);
        // Flips on every reset, so successive jumps alternate the reversal flag that the jump and
        // fall layers pass to the rig.
        data.setValue(JUMP_REVERSER, resetJump ? !data.getValue(JUMP_REVERSER) : data.getValue(JUMP_REVERSER));

        // Two thresholds on f_19789_: above 0 drives the fall blend and above 2 the fast-fall
        // blend, with different rise and fall tick counts.
        data.incrementInTicksFromCondition(FALL_WEIGHT, entity.f_19789_ > 0, 8f, 4f);
        data.incrementInTicksFromCondition(FAST_FALL_WEIGHT, entity.f_19789_ > 2, 24f, 2f);
        // The impact timer is reset whenever fast-fall weight is above zero, so it only advances
        // after that weight has decayed back to zero.
        data.incrementInFramesOrResetFromCondition(FALL_IMPACT_TIMER, data.getValue(FAST_FALL_WEIGHT) > 0, 20f);
        data.incrementInTicksFromCondition(ON_GROUND_WEIGHT, entity.m_20096_(), 6f, 6f);
        // The timer is reset on every frame the pose is not SITTING, so the start timeline replays
        // from its beginning each time the mob sits.
        data.incrementInFramesOrResetFromCondition(SIT_TIMER, entity.m_20089_() != Pose.SITTING, 17f);

        tickHurtTimers(entity, data, 4);

        // Latches the death animation once, on the first tick f_20919_ is nonzero while
        // DEATH_TIMER is still 0: 1 selects death_fall if mid-fall, else 0 selects death_normal.
        if (entity.f_20919_ != 0 && data.getValue(DEATH_TIMER) == 0) {
            data.setValue(DEATH_INDEX, data.getValue(FALL_WEIGHT) > 0 ? 1 : 0);
        }
        // Runs after the index is chosen so DEATH_TIMER is still 0 on the latching tick.
        tickDeathTimer(entity, data);

        data.setValue(ATTACK_TIMER, entity.f_20921_);
        // Counts ticks since f_20921_ was last nonzero: values 3, 2, 1, 0, 0 give 0, 0, 0, 1, 2.
        data.setValue(TICKS_SINCE_ATTACKING, entity.f_20921_ == 0
                ? data.getValue(TICKS_SINCE_ATTACKING) + 1 : 0f);

        // The limit of 1 keeps the attack active one tick past the end; in the example above the
        // tick reading 1 is still active and the tick reading 2 is not.
        boolean isAttacking = data.getValue(TICKS_SINCE_ATTACKING) <= 1;
        data.incrementInTicksFromCondition(ATTACK_WEIGHT, isAttacking, 3f, 10f);
    }

    @Override
    protected void poseLocatorRig() {
        // Reset before the layers so only the attack layer of this frame can raise them.
        left_arm_cancel  = 0.0f;
        right_arm_cancel = 0.0f;
        // Order matters because layers are additive and the sit layer clears everything added
        // before it. Attack, hurt and death, added after sit, still apply while sitting.
        addPoseLayerLook();
        addPoseLayerWalk();
        addPoseLayerSprint();
        addPoseLayerJump();
        addPoseLayerFall();
        addPoseLayerIdle();
        addPoseLayerSit();
        addPoseLayerAttack();
        // Four hurt variants are passed in list order to the base layer with all locators except
        // the master.
        addPoseLayerHurt(List.of(
                getTimelineGroup("alvidor", "hurt_0"),
                getTimelineGroup("alvidor", "hurt_1"),
                getTimelineGroup("alvidor", "hurt_2"),
                getTimelineGroup("alvidor", "hurt_3")), locatorListAll);
        addPoseLayerDeath();
    }

    /**
     * The same names as the root children, so the sitting shift reaches every part including the
     * hat.
     */
    private static final String[] LOCATOR_PART_NAMES = {
        "head", "hat", "body", "left_arm", "right_arm", "left_leg", "right_leg"
    };

    @Override
    protected void finalizeModelParts(ModelPart root) {
        // Keep the hat matching the head.
        root.m_171324_("hat").m_104315_(root.m_171324_("head"));

        // Sitting shifts the model body down.
        if (livingEntity.m_20089_() == Pose.SITTING) {
            // The m_233562_ check guards each name before m_171324_ fetches it and the shift is
            // added.
            for (String name : LOCATOR_PART_NAMES) {
                if (root.m_233562_(name)) {
                    // The hat was synced to the head above before this shift, and it is shifted by
                    // the same amount, so the two stay aligned.
                    root.m_171324_(name).f_104201_ += SIT_Y_SHIFT;
                }
            }
        }

        // Crossbow aiming pose in combat mode, following the head's rotation.
        var rightArm = root.m_171324_("right_arm");
        // These direct assignments come after the rig has posed the parts, so they replace the
        // animated rotations rather than add to them.
        var leftArm  = root.m_171324_("left_arm");
        var head     = root.m_171324_("head");
        // Applies only to KenshiMobBase entities in combat mode whose m_21205_ stack holds a
        // CrossbowItem.
        if (livingEntity instanceof KenshiMobBase mob
                && mob.isCombatMode()
                && livingEntity.m_21205_().m_41720_() instanceof CrossbowItem) {
            // Both arms follow the head's rotation plus fixed offsets, e.g. with head X at 0 the
            // right arm X is -1.5707964 + 0.1 = -1.4707964.
            rightArm.f_104203_ = -1.5707964F + head.f_104203_ + 0.1f;
            rightArm.f_104204_ = -0.3f + head.f_104204_;
            leftArm.f_104203_  = -1.5f + head.f_104203_;
            leftArm.f_104204_  = 0.6f + head.f_104204_;
        }
        // Blocking pose for the left arm.
        if (livingEntity.m_21254_()) {
            // This check runs after the crossbow block, so when both apply these left-arm values
            // win; -1.7707964 is -1.5707964 minus 0.2.
            leftArm.f_104203_ = -1.7707964F;
            leftArm.f_104204_ = 0.4f;
            leftArm.f_104205_ = -0.3f;
        }
        // Runs last so it sees every adjustment above.
        repairDecorativeChildren(root);
    }

    // ------------------------------------------------------------------
    // Pose layers
    // ------------------------------------------------------------------

    private void addPoseLayerLook() {
        // Head rotation is set outright, not added, so it acts as the base the additive layers
        // build on.
        locatorHead.rotateX = getDataValue(HEAD_X_ROT);
        locatorHead.rotateY = getDataValue(HEAD_Y_ROT);

        // Both timers are inverted before use, so a look timer of 0.3 plays the timeline at 0.7.
        float hTimer = 1.0f - getLookLeftRightTimer(LEAN_Y_ROT);
        float vTimer = 1.0f - getLookUpDownTimer(LEAN_X_ROT);

        // Weight is a constant 1, so the look offsets are always fully applied to every non-master
        // locator.
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, getTimelineGroup("alvidor", "look_horizontal"), hTimer, 1, false);
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, getTimelineGroup("alvidor", "look_vertical"),   vTimer, 1, false);
    }

    private void addPoseLayerWalk() {
        TimelineGroupData.TimelineGroup group       = getTimelineGroup("alvidor", "walk_normal");
        TimelineGroupData.TimelineGroup crouchGroup = getTimelineGroup("alvidor", "walk_crouch");

        // The walk and crouch cycles share the position source but loop at their own rates (1.4
        // and 2.5) over their own group lengths.
        float timer        = new TimerProcessor(getDataValue(ANIMATION_POSITION)).speedUp(1.4f).repeat(group).getValue();
        float crouchTimer  = new TimerProcessor(getDataValue(ANIMATION_POSITION)).speedUp(2.5f).repeat(crouchGroup).getValue();

        // Full walk weight needs ANIMATION_SPEED ≥ 0.86. For example, speed 0.43 with no sprint,
        // jump or crouch gives 0.5 × 1 × 1 × 1 = 0.5.
        float weight       = (1.0f - getDataValueEasedQuad(SPRINT_WEIGHT))
                * Math.min(getDataValue(ANIMATION_SPEED) / 0.86f, 1.0f)
                * (1.0f - getDataValueEasedQuad(JUMP_WEIGHT))
                * (1.0f - getDataValueEasedQuad(CROUCH_WEIGHT));
        // Crouch-walk reaches full strength at speed 0.2 and is scaled by the eased crouch weight
        // instead of its inverse.
        float crouchWeight = Math.min(getDataValue(ANIMATION_SPEED) / 0.2f, 1.0f)
                * (1.0f - getDataValueEasedQuad(JUMP_WEIGHT))
                * getDataValueEasedQuad(CROUCH_WEIGHT);

        // Arms are excluded from these sublists because they are blended separately below with
        // cancel weights.
        List<Locator> legs = List.of(locatorLeftLeg, locatorRightLeg);
        List<Locator> body = List.of(locatorBody, locatorHead);
        locatorRig.animateMultipleLocatorsAdditive(body, group, timer, weight, false);
        locatorRig.animateMultipleLocatorsAdditive(body, crouchGroup, crouchTimer, crouchWeight, false);

        // Legs are split between the forward timer and the inverted timer. At a shift of 1 they
        // play fully reversed for backward motion, and at 0.4 the split is 60/40.
        float dirShift = getDataValueEasedQuad(DIRECTION_SHIFT);
        locatorRig.animateMultipleLocatorsAdditive(legs, group, timer, weight * (1.0f - dirShift), false);
        locatorRig.animateMultipleLocatorsAdditive(legs, group, 1.0f - timer, weight * dirShift, false);
        locatorRig.animateMultipleLocatorsAdditive(legs, crouchGroup, crouchTimer, crouchWeight * (1.0f - dirShift), false);
        locatorRig.animateMultipleLocatorsAdditive(legs, crouchGroup, 1.0f - crouchTimer, crouchWeight * dirShift, false);

        // The first weight is scaled by the arm-cancel factor while the second stays the layer
        // weight, so an attacking arm can be suppressed.
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorRightArm), group, timer, rightArmCancelWeight() * weight, weight, false);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorLeftArm),  group, timer, leftArmCancelWeight() * weight,  weight, false);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorRightArm), crouchGroup, crouchTimer, rightArmCancelWeight() * crouchWeight, crouchWeight, false);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorLeftArm),  crouchGroup, crouchTimer, leftArmCancelWeight() * crouchWeight,  crouchWeight, false);
    }

    private void addPoseLayerSprint() {
        TimelineGroupData.TimelineGroup walkGroup  = getTimelineGroup("alvidor", "walk_normal");
        TimelineGroupData.TimelineGroup sprintGroup = getTimelineGroup("alvidor", "sprint_normal");
        // Computed the same way as the walk timer, so walk and sprint sit at the same timer value
        // while the sprint weight crossfades.
        float timer  = new TimerProcessor(getDataValue(ANIMATION_POSITION)).speedUp(1.4f).repeat(walkGroup).getValue();
        // Uses the eased sprint weight where walk uses its inverse, so the two layers share one
        // speed-scaled weight.
        float weight = getDataValueEasedQuad(SPRINT_WEIGHT)
                * Math.min(getDataValue(ANIMATION_SPEED) / 0.86f, 1.0f)
                * (1.0f - getDataValueEasedQuad(JUMP_WEIGHT));

        // Legs, body and head take the full weight, while the arms are scaled by their cancel
        // factors below.
        List<Locator> noArms = List.of(locatorLeftLeg, locatorRightLeg, locatorBody, locatorHead);
        locatorRig.animateMultipleLocatorsAdditive(noArms, sprintGroup, timer, weight, false);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorLeftArm),  sprintGroup, timer, leftArmCancelWeight()  * weight, weight, false);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorRightArm), sprintGroup, timer, rightArmCancelWeight() * weight, weight, false);
    }

    private void addPoseLayerJump() {
        TimelineGroupData.TimelineGroup sprintJump = getTimelineGroup("alvidor", "sprint_jump");
        TimelineGroupData.TimelineGroup walkJump   = getTimelineGroup("alvidor", "walk_jump");
        // The jump weight is split by sprint, so sjw + wjw = jw; e.g. jw 0.8 with eased sprint
        // 0.25 gives 0.2 and 0.6.
        float jw  = getDataValueEasedQuad(JUMP_WEIGHT);
        float sjw = jw * getDataValueEasedQuad(SPRINT_WEIGHT);
        float wjw = jw * (1.0f - getDataValueEasedQuad(SPRINT_WEIGHT));
        // Both jump timelines share the tick-driven JUMP_TIMER and the alternating reverser flag.
        float timer = getDataValue(JUMP_TIMER);
        boolean rev = getDataValue(JUMP_REVERSER);

        List<Locator> noArms = List.of(locatorLeftLeg, locatorRightLeg, locatorBody, locatorHead);
        locatorRig.animateMultipleLocatorsAdditive(noArms, sprintJump, timer, sjw, rev);
        locatorRig.animateMultipleLocatorsAdditive(noArms, walkJump,   timer, wjw, rev);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorLeftArm),  sprintJump, timer, sjw * leftArmCancelWeight(),  sjw, rev);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorLeftArm),  walkJump,   timer, wjw * leftArmCancelWeight(),  wjw, rev);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorRightArm), sprintJump, timer, sjw * rightArmCancelWeight(), sjw, rev);
        locatorRig.animateMultipleLocatorsAdditive(List.of(locatorRightArm), walkJump,   timer, wjw * rightArmCancelWeight(), wjw, rev);
    }

    private void addPoseLayerFall() {
        TimelineGroupData.TimelineGroup fallSlow   = getTimelineGroup("alvidor", "fall_short");
        TimelineGroupData.TimelineGroup fallFast   = getTimelineGroup("alvidor", "fall_fast");
        TimelineGroupData.TimelineGroup fallImpact = getTimelineGroup("alvidor", "fall_impact");
        float fastLerp = getDataValue(FAST_FALL_WEIGHT);
        // The fall weight is scaled by vertical animation speed, so it fades out when vertical
        // motion stops.
        float weight   = getDataValueEasedQuad(FALL_WEIGHT) * getDataValue(ANIMATION_SPEED_Y);
        // Both fall cycles use the vertical position value and loop at 1.0 and 1.5 over their own
        // group lengths.
        float slowTimer = new TimerProcessor(getDataValue(ANIMATION_POSITION_Y)).speedUp(1.0f).repeat(fallSlow).getValue();
        float fastTimer = new TimerProcessor(getDataValue(ANIMATION_POSITION_Y)).speedUp(1.5f).repeat(fallFast).getValue();
        boolean rev = getDataValue(JUMP_REVERSER);

        // The raw fast-fall weight, not eased, splits the fall weight, so slow plus fast equals
        // the eased fall weight times vertical speed.
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, fallSlow, slowTimer, weight * (1 - fastLerp), rev);
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, fallFast, fastTimer, weight * fastLerp, rev);
        // Impact is added at weight 1, so its strength depends only on the timeline's content at
        // FALL_IMPACT_TIMER.
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, fallImpact, getDataValue(FALL_IMPACT_TIMER), 1, rev);
    }

    private void addPoseLayerIdle() {
        TimelineGroupData.TimelineGroup group            = getTimelineGroup("alvidor", "idle_normal");
        TimelineGroupData.TimelineGroup crouchGroup      = getTimelineGroup("alvidor", "idle_crouch");
        TimelineGroupData.TimelineGroup crouchTransGroup = getTimelineGroup("alvidor", "idle_crouch_transition");

        // The loop is driven by the entity's f_19797_ tick field, so it keeps running when the mob
        // is still.
        float timer = new TimerProcessor(livingEntity.f_19797_).repeat(group).getValue();

        // Idle fades out as horizontal speed reaches 0.2, mirroring the crouch-walk ramp, and also
        // fades out with vertical speed and off-ground time.
        float weight = (1.0f - Math.min(getDataValue(ANIMATION_SPEED) / 0.2f, 1.0f))
                * getDataValueEasedQuad(ON_GROUND_WEIGHT)
                * (1.0f - getDataValue(ANIMATION_SPEED_Y));
        // The eased crouch value picks between weight and 0 for normal idle and the reverse for
        // crouch idle, so the two share a single idle weight.
        float normalWeight = Mth.m_14179_(getDataValueEasedQuad(CROUCH_WEIGHT), weight, 0);
        float crouchWeight = Mth.m_14179_(getDataValueEasedQuad(CROUCH_WEIGHT), 0, weight);

        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, group, timer, normalWeight, isLeftHanded());
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, crouchGroup, timer, crouchWeight, isLeftHanded());
        // The transition timeline is sampled at the raw crouch weight, so its position follows the
        // crouch blend instead of time.
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, crouchTransGroup, getDataValue(CROUCH_WEIGHT), weight, false);
    }

    /** Entities already logged as sitting, so the log isn't repeated every frame. */
    private static final Set<UUID> SIT_LOGGED = ConcurrentHashMap.newKeySet();

    private void addPoseLayerSit() {
        // Returns before any work, so non-sitting frames keep all earlier layers.
        if (livingEntity.m_20089_() != Pose.SITTING) return;

        // Set.add returns true only the first time a UUID is inserted, so each entity logs once
        // across all animator instances.
        if (SIT_LOGGED.add(livingEntity.m_20148_())) {
            AlviDor.LOGGER.info(
                    "[KenshiMobPartAnimator] {} rendering SITTING pose", livingEntity.m_7755_().getString());
        }

        TimelineGroupData.TimelineGroup group      = getTimelineGroup("alvidor", "minecart_master");
        TimelineGroupData.TimelineGroup startGroup = getTimelineGroup("alvidor", "minecart_start");
        float timer      = new TimerProcessor(livingEntity.f_19797_).repeat(group).getValue();
        // SIT_TIMER is reset while not sitting, so the start timeline plays from its beginning on
        // each sit.
        float startTimer = getDataValue(SIT_TIMER);

        // Clears every locator including the master at full weight, wiping the walk, jump, fall
        // and idle layers added earlier this frame.
        locatorRig.weightedClearTransforms(locatorListMaster, 1.0f);
        // The look layer is re-added because the clear removed it too.
        addPoseLayerLook();

        // Loop and start timelines are both applied at full weight over the cleared rig.
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, group, timer, 1, isLeftHanded());
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, startGroup, startTimer, 1, isLeftHanded());
    }

    private void addPoseLayerAttack() {
        TimelineGroupData.TimelineGroup punchGroup = getTimelineGroup("alvidor", "attack_punch");
        TimelineGroupData.TimelineGroup leanGroup  = getTimelineGroup("alvidor", "attack_lean");
        // ATTACK_TIMER holds the f_20921_ value copied in tick, used directly as the punch
        // timeline position.
        float timer = getDataValue(ATTACK_TIMER);
        // Also checks the live field, so a swing that began after the last tick still counts as
        // active this frame.
        boolean active = timer != 0 || livingEntity.f_20921_ != 0;
        // The weight is eased with out-quart or in-quart curves chosen by the active flag.
        float weight = getDataValueEasedCondition(ATTACK_WEIGHT,
                Easing.CubicBezier.bezierOutQuart(),
                Easing.CubicBezier.bezierInQuart(),
                active);

        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, punchGroup, timer, weight, isLeftHanded());
        // The lean timeline is positioned from the inverted head X look timer, so the attack lean
        // tracks where the head looks.
        locatorRig.animateMultipleLocatorsAdditive(locatorListAll, leanGroup, 1.0f - getLookUpDownTimer(HEAD_X_ROT), weight);

        // Suppresses the swinging arm through the cancel factors that the arm blend calls read.
        if (active) {
            if (isLeftHanded()) left_arm_cancel = weight;
            else right_arm_cancel = weight;
        }
    }

    private void addPoseLayerDeath() {
        List<TimelineGroupData.TimelineGroup> groups = List.of(
                getTimelineGroup("alvidor", "death_normal"),
                getTimelineGroup("alvidor", "death_fall"));
        // DEATH_INDEX was latched in tick as 0 or 1, matching this list's order.
        addPoseLayerDeath(groups.get(getDataValue(DEATH_INDEX)), locatorListAll);
    }

    // ------------------------------------------------------------------

    private float leftArmCancelWeight() {
        // Only the left-handed case lets the eased attack weight reduce this arm. For example,
        // left-handed with eased attack 0.75 and no cancel gives 1 - 0.75 - 0 = 0.25, passed to
        // Mth.m_14036_ with bounds 0 and 1.
        return Mth.m_14036_(1.0f - getDataValueEasedQuad(ATTACK_WEIGHT) * (isLeftHanded() ? 1 : 0) - left_arm_cancel, 0, 1);
    }

    private float rightArmCancelWeight() {
        // Mirror of the left version: a right-handed mob's attack weight lowers this arm, while a
        // left-handed one gives 1 - 0 - right_arm_cancel.
        return Mth.m_14036_(1.0f - getDataValueEasedQuad(ATTACK_WEIGHT) * (isLeftHanded() ? 0 : 1) - right_arm_cancel, 0, 1);
    }
}
