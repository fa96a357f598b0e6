package com.alvidor.client.anim;

import com.alvidor.AlviDor;
import com.alvidor.carry.CarryRestrictions;
import com.alvidor.client.event.ClientAttackGate;
import com.alvidor.client.event.ClientBlockInput;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.lod.CrowdDetail;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.item.SplintKitItem;
import com.alvidor.race.KenshiRace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Clip-based animation for our humanoid rigs, driven by movement and combat state.
 * Returns NONE when no clip applies, leaving vanilla rendering intact.
 */
public final class KenshiAnimEngine {

    private KenshiAnimEngine() {}

    /** Phase to hold every step clip at (-1 = live). While set, the leg bones are logged. */
    private static volatile float freezePhase = -1f;
    private static long lastLegDump;

    /** Default blend time between clips (s). */
    public static final float BLEND_SECONDS = 0.15f;
    /** Limb swing covered by one full step cycle at speed 1. */
    private static final float STEP_CYCLE_BASE = 9.43f;

    public static void freezePhase(float phase) { freezePhase = phase; }

    public static float freezePhase() { return freezePhase; }

    /** Log both leg bones while frozen (~every 2s). */
    private static void dumpLegs(HumanoidModel<?> m) {
        if (freezePhase < 0) return;
        long now = System.currentTimeMillis();
        if (now - lastLegDump < 2000) return;
        // Logs at most once per 2 s however often the model is posed.
        lastLegDump = now;
        AlviDor.LOGGER.warn("[поза {}] левая: сдвиг {} {} {} | поворот {} {} {} | масштаб {} {} {}",
            String.format(java.util.Locale.ROOT, "%.2f", freezePhase),
            f(m.f_102814_.f_104200_), f(m.f_102814_.f_104201_), f(m.f_102814_.f_104202_),
            f(m.f_102814_.f_104203_), f(m.f_102814_.f_104204_), f(m.f_102814_.f_104205_),
            f(m.f_102814_.f_233553_), f(m.f_102814_.f_233554_), f(m.f_102814_.f_233555_));
        AlviDor.LOGGER.warn("[поза {}] правая: сдвиг {} {} {} | поворот {} {} {} | масштаб {} {} {}",
            String.format(java.util.Locale.ROOT, "%.2f", freezePhase),
            f(m.f_102813_.f_104200_), f(m.f_102813_.f_104201_), f(m.f_102813_.f_104202_),
            f(m.f_102813_.f_104203_), f(m.f_102813_.f_104204_), f(m.f_102813_.f_104205_),
            f(m.f_102813_.f_233553_), f(m.f_102813_.f_233554_), f(m.f_102813_.f_233555_));
    }

    private static String f(float v) { return String.format(java.util.Locale.ROOT, "%.3f", v); }

    /** Step speed: multiplies the step cycle of every gait. */
    public static volatile float stepSpeed = 1.0f;

    /** Blend seconds between clips/gaits. */
    public static volatile float blendSeconds = BLEND_SECONDS;

    /** Reloads the animation tuning from the config. */
    public static void loadTuning() {
        // Gaits are updated in place, so later lookups by name see the new thresholds and speeds
        // at once.
        stepSpeed = (float) KenshiClientConfig.animStepSpeed;
        blendSeconds = (float) KenshiClientConfig.animBlendSeconds;
        loadGaits(KenshiClientConfig.animGaits);
    }

    // Horizontal speed over the last tick in blocks per second; the gait is chosen by this.
    private static float blocksPerSecond(LivingEntity e) {
        double dx = e.m_20185_() - e.f_19854_;
        double dz = e.m_20189_() - e.f_19856_;
        // Ticks are 20 per second. For example, 0.2 blocks moved in one tick is 4 blocks/s.
        return (float) (Math.sqrt(dx * dx + dz * dz) * 20.0);
    }

    public enum Result { NONE, POSED, POSED_FULL }

    /** Which clip the last animated model used, for the debug screen. */
    public static volatile String dbgClip = "";

    /** How deep the inventory screen's doll render is nested; above zero while the doll is drawn. */
    public static int guiDollDepth;

    /** Align-test override: the clip held on the local player and its phase (0..1); null = off.
     *  Nothing in the build sets them, so the override stays off. */
    private static volatile String forcedClip;
    private static volatile float forcedPhase;

    /**
     * Keyed by entity id. Entries leave only through clear, stateFresh or the periodic sweep.
     */
    private static final Map<Integer, AnimState> STATES = new HashMap<>();
    private static long lastCleanup;

    public static void clear() { STATES.clear(); }

    public static Result apply(LivingEntity e, HumanoidModel<?> model,
                               float limbSwing, float limbSwingAmount, float ageInTicks,
                               float netHeadYaw, float headPitch) {
        Result res = computePose(e, limbSwing, limbSwingAmount, ageInTicks);
        if (res == Result.NONE) return Result.NONE;
        AnimState st = STATES.get(e.m_19879_());
        // Even a non-NONE result can leave an empty pose. Vanilla then keeps the model.
        if (st == null || !st.poseOut.any()) return Result.NONE;
        // Values go onto the current model, whether freshly computed or held.
        st.poseOut.applyTo(model, e, netHeadYaw, headPitch);
        // Runs after the pose is applied, so its arm rotations overwrite those of the clip.
        applyCrossbowCarry(e, model, st.moving);
        dumpLegs(model); // no-op unless the phase is frozen
        cleanupSometimes();
        return res;
    }

    /** Computes the pose into the entity's state, at most once per LOD interval.
     *  Returns whether we pose the model (POSED/POSED_FULL) or vanilla does (NONE). */
    public static Result computePose(LivingEntity e, float limbSwing, float limbSwingAmount, float ageInTicks) {
        String rig = rigFor(e);
        if (rig == null) return Result.NONE;
        // Animation time in seconds. It is the whole tick count plus the fractional part of
        // ageInTicks. For example, f_19797_ 100 with ageInTicks 100.5 gives 5.025 s. Calls within
        // the same frame therefore agree exactly.
        float now = (e.f_19797_ + ageInTicks % 1.0f) / 20.0f;
        // LOD hold: reuse the last finished computation within the interval.
        AnimState st = stateFresh(e, now);
        float hold = CrowdDetail.poseIntervalSeconds(cameraDistSq(e), LodBudget.renderedLastFrame());
        // The cache is hit when this exact time was already computed, so apply and headOffset in
        // one frame share one result. It is also hit while the LOD interval has not elapsed.
        // lastResult starts out null, so the first call always computes.
        if (st.lastResult instanceof Result cached
                && (st.lastComputeAt == now || (hold > 0 && now - st.lastComputeAt < hold))) {
            return cached;
        }
        st.lastComputeAt = now;
        // Set before computing so that an exception leaves NONE cached instead of a stale POSED.
        st.lastResult = Result.NONE; // stays NONE if the computation throws
        Result out = computeFresh(e, rig, now, st, limbSwing, limbSwingAmount, ageInTicks);
        st.lastResult = out;
        return out;
    }

    /** The "_big_weapon" twin of a clip while a big weapon is held (and drawn, for combat mobs), or null. */
    private static String bigWeaponClip(LivingEntity e, String rig, String want) {
        if (!AttackMoves.isBigWeapon(e.m_21205_())) return null;
        if (e instanceof CombatMobEntity mob && !mob.isWeaponDrawn()) return null;
        String name = want + "_big_weapon";
        return AnimLibrary.INSTANCE.has(rig, name) ? name : null;
    }

    private static Result computeFresh(LivingEntity e, String rig, float now, AnimState st,
                                       float limbSwing, float limbSwingAmount, float ageInTicks) {
        // Align-test override: freeze the forced clip at the forced phase.
        String forcedClip = KenshiAnimEngine.forcedClip;
        // The forced clip applies only to the local player. The rig must have it, or normal
        // computation follows.
        if (forcedClip != null && e == Minecraft.m_91087_().f_91074_) {
            AnimClip fc = AnimLibrary.INSTANCE.get(rig, forcedClip);
            if (fc != null) {
                st.poseOut.clear();
                fc.sample(forcedPhase * fc.length, st.poseOut, 1f, false);
                dbgClip = "риг " + rig + " | ЗАФИКСИРОВАН " + forcedClip;
                st.lastSeen = System.currentTimeMillis();
                return Result.POSED;
            }
        }

        // Exponential smoothing at 0.2 per computation. For example, a jump from 0 to 5 blocks/s
        // reads 1.0, then 1.8, then 2.44.
        st.smoothAmount += (blocksPerSecond(e) - st.smoothAmount) * AMOUNT_SMOOTH;
        float amount = st.smoothAmount;
        // Hysteresis: moving starts above 0.6 blocks/s and stops only below 0.2, so a speed
        // hovering near one threshold does not flicker.
        boolean moving = st.moving ? amount > MOVE_STOP : amount > MOVE_START;
        st.moving = moving;

        String want = baseState(e, moving, amount, rig);

        // Airborne: "jump" for the length of the jump clip, then "fail".
        // noAi statues never count as airborne.
        boolean noAi = e instanceof Mob pm && pm.m_21525_();
        // Ground, water and climbing each rule out airborne. airborneSince then resets to -1.
        boolean airborneNow = !noAi && !e.m_20096_() && !e.m_20069_() && !e.m_6147_();
        if (!airborneNow) st.airborneSince = -1f;
        else if (st.airborneSince < 0) st.airborneSince = now;
        if (airborneNow && !isOverridePose(want)) {
            float air = now - st.airborneSince;
            // Sprinters skip the jump clip and only switch to "fail" after RUN_FALL_AFTER.
            boolean running = want.startsWith("sprint") || st.gait.startsWith("sprint");
            AnimClip jumpClip = AnimLibrary.INSTANCE.get(rig, "jump");
            // For example, with a 0.4 s jump clip, "jump" plays for 0.4 s of airtime and "fail"
            // after it. Sprinters go straight to the RUN_FALL_AFTER rule.
            if (!running && jumpClip != null && air < jumpClip.length) want = "jump";
            else if ((!running || air >= RUN_FALL_AFTER)
                && AnimLibrary.INSTANCE.has(rig, "fail")) want = "fail";
        }

        // Airborne while sprinting: keep the current sprint gait.
        if (airborneNow && st.gait.startsWith("sprint") && want.startsWith("sprint")) {
            want = st.gait;
        }

        // A gait name maps to the clip it plays.
        String gait = want;
        Gaits.Gait gDef = Gaits.byName(want);
        if (gDef != null) want = gDef.clip;

        String bigClip = bigWeaponClip(e, rig, want);
        if (bigClip != null) want = bigClip;

        dbgClip = "риг " + rig + " | клип " + want + " | ступень " + gait;
        AnimClip clip = AnimLibrary.INSTANCE.get(rig, want);
        if (clip == null) {
            // No clip for this state: walk down the fallback chain.
            for (String fb = fallbackFor(want); fb != null && clip == null; fb = fallbackFor(fb)) {
                clip = AnimLibrary.INSTANCE.get(rig, fb);
                if (clip != null) want = fb;
            }
            // Returning here leaves the state untouched, so the previous clip and blend continue
            // next time.
            if (clip == null) return Result.NONE; // the rig has no usable clip
        }

        // Anti-flicker: a switch to a new state is held back for MIN_HOLD after the
        // last one. Override poses always apply at once.
        if (!want.equals(st.base) && now - st.lastSwitch < MIN_HOLD
            && !isOverridePose(want) && !isOverridePose(st.base)) {
            want = st.base; // do not switch yet — keep the current pose
        } else if (!want.equals(st.base)) {
            st.lastSwitch = now;
            // The swing at the switch is kept so the outgoing step state can keep stepping from
            // here during the blend.
            st.swingAtSwitch = limbSwing;
        }

        // A change of idle scene restarts its timeline.
        int sceneNow = e instanceof KenshiMobBase km ? km.getIdleScene() : -1;
        // A scene change, including to or from -1, restarts the scene clock used by sampleBase.
        if (sceneNow != st.sceneIndex) { st.sceneIndex = sceneNow; st.sceneStart = now; }

        st.switchTo(want, now, limbSwing);
        st.gait = gait;
        st.lastSeen = System.currentTimeMillis();

        tickJumpFreeze(e, st, gait, limbSwing, now);

        // Walking backwards plays the step cycle in reverse.
        float swing = movingBackwards(e) ? -limbSwing : limbSwing;

        // Compose: base → blend from the previous state → action layer overrides channels.
        st.poseOut.clear();
        sampleBase(st, rig, st.base, st.gait, st.baseStart, st.baseSwingStart, now, swing, st.poseOut, 1f);
        // Leaving "jump" uses the longer JUMP_TO_FALL_BLEND. The 0.01 floor keeps a zero blend
        // time from dividing by zero.
        float blendTime = "jump".equals(st.prev) ? JUMP_TO_FALL_BLEND : blendSeconds;
        float blend = (now - st.blendStart) / Math.max(0.01f, blendTime);
        if (!st.prev.isEmpty() && blend < 1.0f) {
            st.poseOther.clear();
            // An outgoing step state keeps stepping at a fixed rate from where it was left.
            float tailSwing = isStepState(st.prev) || isStepState(st.prevGait)
                ? st.swingAtSwitch + (now - st.blendStart) * TAIL_STEP_RATE : swing;
            sampleBase(st, rig, st.prev, st.prevGait, st.prevStart, st.prevSwingStart, now, tailSwing, st.poseOther, 1f);
            // The outgoing pose weight falls from 1 to 0. For example, with blendSeconds 0.15, at
            // 0.075 s both poses weigh 0.5.
            st.poseOut.blend(st.poseOther, 1f - Math.max(0f, Math.min(1f, blend)));
        } else if (!st.prev.isEmpty()) {
            // prev is cleared only after the blend has fully run, so the next frames skip sampling
            // it.
            st.prev = ""; // blend finished; stop comparing against the old state
        }
        boolean full = isOverridePose(want);
        boolean handled = applyActionLayer(e, st, rig, now, st.poseOut);
        // Combat stance without an action clip: leave both arms to vanilla.
        if (!handled && combatStance(e)) {
            st.poseOut.set[2] = st.poseOut.set[3] = false;
        }
        // Using an item: hand the using arm back to vanilla.
        if (!handled && e.m_6117_()) {
            // This is true when the using hand sits on the right side. That is main hand with a
            // right main arm, or off hand with a left main arm. Index 2 is then released, else
            // index 3.
            boolean right = (e.m_5737_() == HumanoidArm.RIGHT) == (e.m_7655_() == InteractionHand.MAIN_HAND);
            st.poseOut.set[right ? 2 : 3] = false;
        }
        // Vanilla swings (non-melee items) and local mining: hand the swinging arm back to vanilla.
        if (!handled && (isVanillaAction(e) || isMiningLocal(e))) {
            // Any value other than OFF_HAND, including null, counts as the main hand here.
            boolean right = (e.m_5737_() == HumanoidArm.RIGHT) == (e.f_20912_ != InteractionHand.OFF_HAND);
            st.poseOut.set[right ? 2 : 3] = false;
        }
        // Low-fps gaits also get an unquantised sample for the smooth ghost.
        Gaits.Gait gDefNow = Gaits.byName(gait);
        // The smooth ghost is produced only while moving on a gait with a frame grid. Otherwise
        // smoothGhostPose returns null.
        st.smoothGhost = gDefNow != null && gDefNow.frames > 0 && moving;
        if (st.smoothGhost) {
            st.poseSmooth.clear();
            sampleSmooth(st, rig, st.base, gait, now, swing, st.poseSmooth);
        }
        GhostTrail.tick(e, st.poseOut, amount, now,
            "sprint_fast".equals(gait) && moving && e.m_20096_());

        if (!st.poseOut.any()) return Result.NONE;
        return full ? Result.POSED_FULL : Result.POSED;
    }

    /** Head bone offset of the current pose into out3; false when there is none. */
    public static boolean headOffset(LivingEntity e, float partialTick, float[] out3) {
        float swing = e.f_267362_.m_267590_(partialTick);
        float amount = e.f_267362_.m_267711_(partialTick);
        // Uses the same animation time as the render pass, so after apply this is normally a cache
        // hit.
        if (computePose(e, swing, amount, e.f_19797_ + partialTick) == Result.NONE) return false;
        AnimState st = STATES.get(e.m_19879_());
        // Bone 0 must be set by the current pose, or there is no offset.
        if (st == null || !st.poseOut.set[0]) return false;
        out3[0] = st.poseOut.posX[0];
        out3[1] = st.poseOut.posY[0];
        out3[2] = st.poseOut.posZ[0];
        return true;
    }

    private static void sampleBase(AnimState st, String rig, String name, String gait, float start, float swingStart,
                                   float now, float limbSwing, AnimPose out, float weight) {
        AnimClip clip = AnimLibrary.INSTANCE.get(rig, name);
        if (clip == null) return;
        // Idle scenes run on their own clock from the scene change.
        if (st.sceneIndex >= 0 && name.equals(IdleVariants.name(st.sceneIndex))) {
            // Dances loop for as long as the scene is held; other scenes play once.
            clip.sample(now - st.sceneStart, out, weight, st.sceneIndex >= IdleVariants.DANCE_FIRST);
            return;
        }
        // Step states follow the limb swing, everything else wall time.
        float time = isStepState(name) || isStepState(gait)
            ? (limbSwing * stepSpeed * gaitSpeed(gait) / STEP_CYCLE_BASE + st.phaseOffset) * clip.length
            : now - start;
        // A frozen phase overrides every clip time, step or not.
        if (freezePhase >= 0) time = freezePhase * clip.length;
        Gaits.Gait gd = Gaits.byName(gait);
        if (gd != null && gd.frames > 0) {
            // Low-fps gaits snap to their frame grid.
            float perFrame = clip.length / gd.frames;
            // For example, clip length 1.0 s with 8 frames gives 0.125 s per frame, so time 0.3
            // snaps to 0.25.
            time = (float) Math.floor(time / perFrame) * perFrame;
        }
        clip.sample(time, out, weight);
    }

    private static String gaitFor(LivingEntity e, float speed, String rig) {
        if (e instanceof KenshiMobBase mob && mob.isJustWoken()) {
            // Id parity picks one of the two enemy walks, so each entity keeps the same one.
            return (e.m_19879_() & 1) == 0 ? "walk_slow_enemy" : "walk_fast_enemy";
        }
        return Gaits.forSpeed(speed, n -> {
            Gaits.Gait g = Gaits.byName(n);
            return g != null && AnimLibrary.INSTANCE.has(rig, g.clip);
        }).name;
    }

    private static boolean movingBackwards(LivingEntity e) {
        Vec3 v = e.m_20184_();
        // A squared horizontal velocity under 1e-5 (about 0.003 blocks per tick) never counts as
        // backwards.
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ < 1e-5) return false;
        float yaw = e.f_20883_ * ((float) Math.PI / 180f);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // A negative dot product between velocity and the body's forward vector means moving
        // against facing.
        return v.f_82479_ * fx + v.f_82481_ * fz < 0.0;
    }

    /** Next state to try when the rig has no clip for this one, or null. */
    @Nullable
    private static String fallbackFor(String state) {
        Gaits.Gait g = Gaits.byName(state);
        if (g != null) {
            Gaits.Gait slower = Gaits.slower(g);
            return slower == null ? null : slower.name;
        }
        // Gaits fall back only to slower gaits. The slowest one yields null rather than idle.
        return switch (state) {
            case "walk_slow_enemy", "walk_fast_enemy" -> "walk";
            case "jump" -> "fail";
            case "fail", "fall" -> null;
            case "idle_variant_0", "idle_variant_1", "idle_variant_2" -> "idle";
            case "crouch_walk" -> "idle_crouch";
            case "idle_crouch" -> "idle";
            case "swim", "swim_idle", "sit", "climb", "crawl" -> null;
            default -> "idle";
        };
    }

    private static final float MOVE_START = 0.6f;        // blocks/s to START moving
    private static final float MOVE_STOP = 0.2f;         // blocks/s to STOP
    private static final float AMOUNT_SMOOTH = 0.2f;     // smoothing of blocksPerSecond
    private static final float MIN_HOLD = 0.1f;          // minimum time between state switches (s)
    private static final float JUMP_TO_FALL_BLEND = 0.45f; // blend out of the jump clip (s)
    private static final float RUN_FALL_AFTER = 0.55f;   // airtime before a sprinter plays "fail" (s)
    private static final float TAIL_BLEND_SECONDS = 0.1f; // fade-out after an attack clip ends (s)

    // Recoil after a landed swing plays back from where the arms were, this much slower,
    // but never shorter than RECOIL_MIN_SECONDS.
    private static final float RECOIL_SLOWDOWN = 1.6f;
    private static final float RECOIL_MIN_SECONDS = 0.22f;
    private static final float STOPPER_STEP = 0.5f;      // half a step cycle, the airborne settle target grid
    private static final float STOPPER_MIN_RATE = 0.01f; // floor on the airborne settle rate
    private static final float STOPPER_REACHED = 0.02f;
    private static final float TAIL_STEP_RATE = 12.0f;   // limb swing per second of an outgoing step state

    private static float gaitSpeed(String gait) {
        Gaits.Gait g = Gaits.byName(gait); return g != null ? g.speed : 1f;
    }

    private static void sampleSmooth(AnimState st, String rig, String name, String gait, float now, float limbSwing, AnimPose out) {
        AnimClip clip = AnimLibrary.INSTANCE.get(rig, name);
        if (clip == null) return;
        float time = isStepState(name) || isStepState(gait)
            ? (limbSwing * stepSpeed * gaitSpeed(gait) / STEP_CYCLE_BASE + st.phaseOffset) * clip.length
            : now - st.baseStart;
        clip.sample(time, out, 1f);
    }

    /** The current pose if it sets the weapon bone, else null. */
    @Nullable
    public static AnimPose weaponPose(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        return (st != null && st.poseOut.set[6]) ? st.poseOut : null;
    }

    public static void onBlockImpact(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        if (st == null) return;
        String rig = rigFor(e);
        AnimClip c = rig == null ? null : AnimLibrary.INSTANCE.get(rig, "block_impact");
        // Deadline in seconds on the same tick clock. It is 0.5 s when the rig has no block_impact
        // clip.
        st.blockImpactUntil = e.f_19797_ / 20.0f + (c != null ? c.length : 0.5f);
    }

    /** The swing hit something: the attack clip plays back from how far it had got. */
    public static void onAttackRecoil(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        if (st == null || st.attackStart < 0 || st.currentAttackMove == null) return;
        float now = e.f_19797_ / 20.0f, at = (now - st.attackStart) * st.currentAttackMove.clipRate;
        // A swing under 0.02 s old gives nothing to play back, so no recoil is set up.
        if (at <= 0.02f) return;            // no arc travelled yet -> nothing to recoil from
        st.recoilFrom = at; st.recoilStart = now;
    }

    /** True while this entity is playing its attack clip. */
    public static boolean isAttacking(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        return st != null && "attack".equals(st.action);
    }

    /** The AttackMove this entity is currently swinging, or null. */
    @Nullable
    public static AttackMove attackMoveOf(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        return (st != null && "attack".equals(st.action)) ? st.currentAttackMove : null;
    }

    /** Ticks into the current attack clip, or -1 when not attacking. */
    public static float attackTicksOf(LivingEntity e, float partialTick) {
        AnimState st = STATES.get(e.m_19879_());
        if (st == null || !"attack".equals(st.action) || st.attackStart < 0) return -1f;
        float now = (e.f_19797_ + partialTick) / 20f;
        float ticks = (now - st.attackStart) * 20f;
        // A charging swing stands at its hold tick.
        return st.attackCharging && st.currentAttackMove != null ? Math.min(ticks, st.currentAttackMove.holdTick) : ticks;
    }

    /** The AttackMove this entity is swinging, or null; out[0] gets the ticks into it. */
    @Nullable
    public static AttackMove activeAttack(LivingEntity e, float[] out) {
        AttackMove move = attackMoveOf(e);
        out[0] = move != null ? attackTicksOf(e, 0f) : 0f;
        return move;
    }

    /** The smooth sample of a low-fps gait, or null when this frame has none. */
    @Nullable
    public static AnimPose smoothGhostPose(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        return (st != null && st.smoothGhost && st.poseSmooth.any()) ? st.poseSmooth : null;
    }

    /** Seconds on the entity's tick clock, the time the action layer samples clips on. */
    private static float nowOf(LivingEntity e) {
        return e.f_19797_ / 20.0f;
    }

    /**
     * Starts a swing the server announced. With {@code windup} the clip holds at the move's hold
     * tick until {@link #releaseAttack}; without it the clip plays straight through.
     */
    public static void beginAttack(LivingEntity e, AttackMove move, boolean windup) {
        AnimState st = state(e);
        st.currentAttackMove = move;
        st.attackStart = nowOf(e);
        st.attackCharging = windup;
        st.recoilStart = -1f;
        // The next frame computes afresh instead of reusing a held pose.
        st.lastResult = null;
    }

    /** The local player's own charge: the move for the aimed direction, wound up. Null when the held item has none. */
    @Nullable
    public static AttackMove beginLocalAttack(LocalPlayer p, AttackDir dir) {
        AttackMove move = AttackMoves.moveFor(p, p.m_21205_(), dir);
        if (move != null) beginAttack(p, move, true);
        return move;
    }

    /** Swaps the charging move for another direction, keeping how far the wind-up has got. */
    public static void redirectAttack(LocalPlayer p, AttackMove move) {
        AnimState st = STATES.get(p.m_19879_());
        if (st == null || st.currentAttackMove == null) return;
        st.currentAttackMove = move;
    }

    /** Lets a charged swing go: the clip carries on from its hold tick (or from where it is, if earlier). */
    public static void releaseAttack(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        if (st == null || st.currentAttackMove == null || !st.attackCharging) return;
        float now = nowOf(e);
        float hold = st.currentAttackMove.holdTick / 20f;
        st.attackStart = now - Math.min(now - st.attackStart, hold);
        st.attackCharging = false;
    }

    /** Drops the swing, charged or not; the base pose takes over at once. */
    public static void cancelAttack(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        if (st == null) return;
        st.currentAttackMove = null;
        st.attackStart = -1f;
        st.attackCharging = false;
        st.recoilStart = -1f;
    }

    /** Plays a weapon draw clip over {@code seconds}, the time the server gives the draw. */
    public static void beginDraw(LivingEntity e, String clip, float seconds) {
        AnimState st = state(e);
        String rig = rigFor(e);
        AnimClip c = rig == null ? null : AnimLibrary.INSTANCE.get(rig, clip);
        st.drawClip = clip;
        st.drawStart = nowOf(e);
        // The clip is stretched or squeezed to last the draw time.
        st.drawRate = c != null && seconds > 0f ? c.length / seconds : 1f;
    }

    /** A clip played once over the base pose, at the given weight. */
    private static void playOnce(LivingEntity e, String clip, float weight) {
        AnimState st = state(e);
        st.shotClip = clip;
        st.shotStart = nowOf(e);
        st.shotWeight = weight;
    }

    /** A dodge: a roll, or a side step when {@code roll} is false. {@code dx}/{@code dz} is its world direction. */
    public static void playDodge(LivingEntity e, boolean roll, float dx, float dz) {
        if (roll) {
            playOnce(e, "dodge_roll", 1f);
            return;
        }
        // The step direction relative to the body: dot with its right side picks left or right,
        // and a step mostly along the facing is a back step. A yaw of 0 faces +z.
        double yaw = Math.toRadians(e.f_20883_);
        double fwd = -Math.sin(yaw) * dx + Math.cos(yaw) * dz;
        double right = -Math.cos(yaw) * dx - Math.sin(yaw) * dz;
        String side = Math.abs(fwd) >= Math.abs(right) ? (fwd < 0 ? "back" : "forward") : (right > 0 ? "right" : "left");
        playOnce(e, "dodge_" + side, 1f);
    }

    /** The local player's shield bash. */
    public static void onShieldBash(LocalPlayer p) {
        playOnce(p, "shield_bash", 1f);
    }

    /**
     * A landed hit on {@code victimId}: its hurt clip, weighted by the blow's power. The contact
     * point and motion are not used by the clip.
     */
    public static void onHitReaction(int victimId, float mx, float my, float mz,
                                     float height, float side, float power) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(victimId) instanceof LivingEntity victim)) return;
        // A feeble blow still shows a little; anything from 1 up plays in full.
        playOnce(victim, "hurt", Math.max(0.3f, Math.min(1f, power)));
    }

    /** A swing connected: a blocked one recoils back along its arc. */
    public static void onSwingHit(UUID attacker, int victimId, boolean blocked) {
        if (!blocked) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        for (Entity en : level.m_104735_()) {
            if (en instanceof LivingEntity le && attacker.equals(le.m_20148_())) {
                onAttackRecoil(le);
                return;
            }
        }
    }

    /** Poses computed by the last {@link #prepareFrame} and how long it took. */
    private static int prepCount;
    private static long prepNanos;

    /**
     * Computes this frame's poses ahead of the entity pass, for the living entities of the list
     * that we animate and {@code want} accepts; the renders then reuse them.
     */
    public static void prepareFrame(Iterable<Entity> entities, float partialTick, Predicate<LivingEntity> want) {
        long t0 = System.nanoTime();
        int n = 0;
        for (Entity en : entities) {
            if (!(en instanceof LivingEntity le) || rigFor(le) == null || !want.test(le)) continue;
            computePose(le, le.f_267362_.m_267590_(partialTick), le.f_267362_.m_267711_(partialTick),
                    le.f_19797_ + partialTick);
            n++;
        }
        prepCount = n;
        prepNanos = System.nanoTime() - t0;
    }

    /** One line on the last frame's preparation. */
    public static String prepLine() {
        return String.format(Locale.ROOT, "поз заранее %d за %.2f мс", prepCount, prepNanos / 1.0e6);
    }

    /** The entity's current clips in one line: base, action and swing. */
    public static String describe(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        if (st == null) return "поза не считалась";
        AttackMove move = st.currentAttackMove;
        return "база " + (st.base.isEmpty() ? "—" : st.base)
                + ", действие " + (st.action.isEmpty() ? "—" : st.action)
                + (move != null ? ", удар " + move.clip + (st.attackCharging ? " (замах)" : "") : "");
    }

    /** The rig and {@link #describe} of the entity, for probes. */
    public static String debugState(LivingEntity e) {
        String rig = rigFor(e);
        return rig == null ? "ваниль" : rig + ": " + describe(e);
    }

    public static boolean isCarriedBody(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return mob.getCarrierId() >= 0;
        return e instanceof Player p && CarryRestrictions.isCarried(p);
    }

    /** States whose clip follows the limb swing rather than wall time. */
    private static boolean isStepState(String s) {
        return switch (s) {
            case "walk_slow_enemy", "walk_fast_enemy", "crouch_walk", "crawl", "swim", "climb" -> true;
            default -> Gaits.byName(s) != null;
        };
    }

    /** Full-body poses that replace everything and switch without delay. */
    private static boolean isOverridePose(String s) {
        return "crawl".equals(s) || "ko_idle".equals(s) || "sleep".equals(s) || "death".equals(s)
            || "on_shoulder".equals(s) || "sit_on_ground".equals(s);
    }

    private static String baseState(LivingEntity e, boolean moving, float speed, String rig) {
        if (isCarriedBody(e)) return "on_shoulder";
        if (e instanceof KenshiMobBase mob) {
            if (mob.isDown()) return "ko_idle";
            if (mob.isAsleep()) return "sleep";
            if (mob.isCrawling()) return "crawl";
        }
        if (e.m_5803_()) return "sleep";
        if (e.m_20089_() == Pose.SITTING) return "sit_on_ground";
        if (e.m_20159_()) return "sit";
        if (e.m_20069_()) return moving ? "swim" : "swim_idle";
        if (e.m_6147_()) return "climb";
        // "fall" needs a drop faster than 0.15 per tick and f_19789_ over 1.2. A short hop stays
        // in the airborne jump logic.
        if (!e.m_20096_() && e.m_20184_().f_82480_ < -0.15 && e.f_19789_ > 1.2f) return "fall";
        if (e.m_6047_()) return moving ? "crouch_walk" : "idle_crouch";
        if (e instanceof KenshiMobBase km) {
            String scene = IdleVariants.name(km.getIdleScene());
            if (!scene.isEmpty() && AnimLibrary.INSTANCE.has(rig, scene)) return scene;
        }
        if (moving) return gaitFor(e, speed, rig);
        return "idle";
    }

    /** Mobs with a crossbow in combat: arms carry it while moving, aim it while standing. */
    private static void applyCrossbowCarry(LivingEntity e, HumanoidModel<?> m, boolean moving) {
        if (!(e instanceof KenshiMobBase mob)) return;
        if (!(mob.m_21205_().m_41720_() instanceof CrossbowItem)) return;
        if (!mob.isCombatMode() && mob.m_5448_() == null) return;
        if (moving) {
            m.f_102811_.f_104203_ = -1.35f;
            m.f_102811_.f_104204_ = -0.25f;
            m.f_102811_.f_104205_ = 0f;
            m.f_102812_.f_104203_ = -1.15f;
            m.f_102812_.f_104204_ = 0.45f;
            m.f_102812_.f_104205_ = 0f;
            return;
        }
        // Degrees to radians. Both arms start at -π/2 and follow the pitch. The second arm is
        // raised a further 0.15.
        float pitch = e.m_146909_() * ((float) Math.PI / 180f);
        m.f_102811_.f_104203_ = -((float) Math.PI / 2f) + pitch;
        m.f_102811_.f_104204_ = -0.15f;
        m.f_102811_.f_104205_ = 0f;
        m.f_102812_.f_104203_ = -((float) Math.PI / 2f) + pitch + 0.15f;
        m.f_102812_.f_104204_ = 0.35f;
        m.f_102812_.f_104205_ = 0f;
    }

    private static boolean combatStance(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) {
            if (mob.m_21254_()) return true;
            return mob.isCombatMode() && mob.m_21205_().m_41720_() instanceof CrossbowItem;
        }
        return false;
    }

    /** Hurt, attack, heal, block and weapon-hold clips over the base pose. True if one played. */
    private static boolean applyActionLayer(LivingEntity e, AnimState st, String rig, float now, AnimPose out) {
        if (e.f_20916_ > 0) {
            AnimClip c = AnimLibrary.INSTANCE.get(rig, "hurt");
            if (c != null) {
                // Clip progress is 1 - f_20916_/f_20917_, with the divisor at least 1. For
                // example, 5 of 10 samples halfway through the clip.
                float f = 1f - (float) e.f_20916_ / Math.max(1, e.f_20917_);
                c.sample(f * c.length, out, 1f);
                return true;
            }
        }

        // A new swing starts when swinging begins or the swing timer restarts.
        int prevSwing = st.lastSwingTime;
        // Swing start, or a swing time lower than last frame's, marks a new swing. A held swing
        // does not re-pick the move.
        st.lastSwingTime = e.f_20911_ ? e.f_20913_ : -1;
        boolean freshSwing = e.f_20911_ && (prevSwing < 0 || e.f_20913_ < prevSwing)
            && ClientAttackGate.isCombatSwing(e) && BodyRules.canUseSwingCombat(e);
        if (freshSwing && st.currentAttackMove == null) {
            st.currentAttackMove = AttackMoves.moveFor(e, e.m_21205_(), AttackDir.RIGHT);
            st.attackStart = now;
            st.recoilStart = -1f;
        }
        AttackMove move = st.currentAttackMove;
        if (move != null && st.attackStart >= 0) {
            AnimClip atk = AnimLibrary.INSTANCE.get(rig, move.clip);
            if (atk != null && st.recoilStart >= 0) {
                // Recoil runs back from recoilFrom to 0, easing as 1 - k². For example, recoilFrom
                // 0.3 gives 0.48 s. Halfway through it samples 0.225.
                float dur = Math.max(RECOIL_MIN_SECONDS, st.recoilFrom * RECOIL_SLOWDOWN);
                float k = (now - st.recoilStart) / dur;
                if (k < 1f) {
                    atk.sample(Math.max(0f, st.recoilFrom * (1f - k * k)), out, 1f, false);
                    st.startAction("attack", now);
                    return true;
                }
                // The recoil is done: the whole attack is dropped, so the normal clip below does
                // not resume.
                st.recoilStart = -1f;
                st.attackStart = -1f;
                st.currentAttackMove = null;
                move = null;
            }
            if (atk != null && move != null) {
                float t = now - st.attackStart;
                // A charging swing holds at its hold tick until released.
                if (st.attackCharging) t = Math.min(t, move.holdTick / 20f);
                // The clip runs at the move's rate: the swing speed the server sent.
                t *= move.clipRate;
                if (t <= atk.length) {
                    atk.sample(t, out, 1f, false);
                    st.startAction("attack", now);
                    return true;
                }
                // Hold the last frame and fade it out.
                if (t <= atk.length + TAIL_BLEND_SECONDS) {
                    // For example, 0.05 s past the clip end the last frame weighs 0.5. At 0.1 s it
                    // is gone.
                    float w = 1f - (t - atk.length) / TAIL_BLEND_SECONDS;
                    atk.sample(atk.length, out, w, false);
                    st.startAction("attack", now);
                    return true;
                }
            }
        }
        // The attack is cleared only once f_20921_ is no longer positive. Until then a finished
        // clip simply stops being sampled.
        if (e.f_20921_ <= 0f) {
            st.attackStart = -1f;
            st.currentAttackMove = null;
        }

        if (st.drawClip != null) {
            AnimClip c = AnimLibrary.INSTANCE.get(rig, st.drawClip);
            float t = (now - st.drawStart) * st.drawRate;
            if (c != null && t <= c.length) {
                c.sample(t, out, 1f, false);
                st.startAction("draw", now);
                return true;
            }
            st.drawClip = null;
        }

        if (st.shotClip != null) {
            AnimClip c = AnimLibrary.INSTANCE.get(rig, st.shotClip);
            float t = now - st.shotStart;
            if (c != null && t <= c.length) {
                c.sample(t, out, st.shotWeight, false);
                st.startAction(st.shotClip, now);
                return true;
            }
            st.shotClip = null;
        }

        String healClip = healClipFor(e);
        if (healClip != null) {
            AnimClip c = AnimLibrary.INSTANCE.get(rig, healClip);
            if (c != null) {
                c.sample(now, out, 1f);
                st.startAction("heal", now);
                return true;
            }
        }

        boolean blocking = e instanceof KenshiMobBase mob && mob.m_21254_()
            || e == Minecraft.m_91087_().f_91074_ && ClientBlockInput.isGuarding()
            || e instanceof Player op && e != Minecraft.m_91087_().f_91074_ && op.m_21254_();
        if (blocking) {
            // While moving, the legs keep their step.
            float[] legR = st.moving ? out.snapshot(4) : null;
            float[] legL = st.moving ? out.snapshot(5) : null;
            boolean played = false;
            if (st.blockImpactUntil > now) {
                AnimClip hitc = AnimLibrary.INSTANCE.get(rig, "block_impact");
                if (hitc != null) {
                    // Clip time counts up as the deadline nears. For example, a 0.5 s clip with
                    // 0.2 s left samples 0.3.
                    hitc.sample(hitc.length - (st.blockImpactUntil - now), out, 1f, false);
                    played = true;
                }
            }
            if (!played) {
                AnimClip c = AnimLibrary.INSTANCE.get(rig, "block");
                if (c != null) {
                    c.sample(now, out, 1f);
                    played = true;
                }
            }
            if (played) {
                if (legR != null) out.restore(4, legR);
                if (legL != null) out.restore(5, legL);
                // The shield arm pose is applied after the block clip, so it wins over the clip's
                // arms.
                if (BlockDefence.guardOf(e) == BlockDefence.Guard.SHIELD) shieldGuardArms(out);
                st.startAction("block", now);
                return true;
            }
        }

        if (isCombatReady(e)) {
            AnimClip c = AnimLibrary.INSTANCE.get(rig, "hold_weapon");
            if (c != null) {
                c.sample(now, out, 1f);
                st.startAction("hold_weapon", now);
                return true;
            }
        }
        st.clearAction();
        return false;
    }

    private static void shieldGuardArms(AnimPose out) {
        setArm(out, 3, -1.55f, 0.45f, -0.25f);
        setArm(out, 2, -0.35f, -0.2f, 0.1f);
    }

    private static void setArm(AnimPose out, int bone, float x, float y, float z) {
        out.rotX[bone] = x;
        out.rotY[bone] = y;
        out.rotZ[bone] = z;
        out.set[bone] = true;
        out.hasRot[bone] = true;
    }

    private static boolean isVanillaAction(LivingEntity e) {
        return e.f_20911_ && !AttackMoves.isMeleeWeapon(e.m_21205_());
    }

    private static boolean isMiningLocal(LivingEntity e) {
        Minecraft mc = Minecraft.m_91087_();
        return e == mc.f_91074_ && mc.f_91072_ != null && mc.f_91072_.m_105296_();
    }

    @Nullable
    private static String healClipFor(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) {
            byte h = mob.getHealing();
            // 0 means no healing and 1 means self. Any other value plays the clip for healing
            // another.
            return h == 0 ? null : h == 1 ? "heal_self" : "heal_another";
        }
        if (!e.m_6117_()) return null;
        Item item = e.m_21211_().m_41720_();
        boolean kit = item instanceof MedicalKitItem || item instanceof SplintKitItem || item instanceof RepairKitItem;
        return kit ? "heal_self" : null;
    }

    private static boolean isCombatReady(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return mob.isCombatMode() && !mob.m_21205_().m_41619_();
        return false;
    }

    /** The clip set an entity uses, or null when we do not animate it. */
    @Nullable
    public static String rigFor(LivingEntity e) {
        if (e instanceof AbstractClientPlayer p) {
            KenshiRace race = PlayerModelRaceRegistry.get(p.m_20148_());
            // A registered race decides by its profile. An unregistered player always gets the
            // "player" rig.
            if (race != null) return race.profile().usesPlayerRig() ? AnimLibrary.RIG_PLAYER : AnimLibrary.RIG_HUMANOID;
            return AnimLibrary.RIG_PLAYER;
        }
        if (e instanceof KenshiMobBase mob) return mob.raceProfile().usesPlayerRig() ? AnimLibrary.RIG_PLAYER : AnimLibrary.RIG_HUMANOID;
        return null;
    }

    private static double cameraDistSq(LivingEntity e) {
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double dx = e.m_20185_() - cam.f_82479_;
        double dy = e.m_20186_() - cam.f_82480_;
        double dz = e.m_20189_() - cam.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public static String debugInfo(LivingEntity e) {
        String rig = rigFor(e);
        if (rig == null) return "не наша сущность — анимируется ванилью";
        AnimState st = STATES.get(e.m_19879_());
        float amount = blocksPerSecond(e);
        String has = AnimLibrary.INSTANCE.has(rig, st == null ? "idle" : st.base) ? "есть" : "НЕТ клипа";
        return String.format("риг %s | ступень %s → клип %s (%s) | шаг %.3f | движение %s%n"
                + "общий темп x%.2f | переход %.2fс%n"
                + "(скорость в блоках/с: ходьба игрока ~4.3, спринт ~5.6) | шлейф: %d%n%s",
            rig, st == null ? "—" : st.gait, st == null ? "—" : st.base, has, amount,
            movingBackwards(e) ? "НАЗАД" : "вперёд",
            stepSpeed, blendSeconds, GhostTrail.of(e).size(),
            gaitTable(rig));
    }

    @Nullable
    public static String activeGaitOf(LivingEntity e) {
        AnimState st = STATES.get(e.m_19879_());
        return st != null && !st.gait.isEmpty() ? st.gait : null;
    }

    private static String gaitTable(String rig) {
        StringBuilder sb = new StringBuilder();
        for (Gaits.Gait g : Gaits.ALL) {
            sb.append(String.format("  %-9s от %.2f  темп x%.2f  %s%n", g.name, g.from, g.speed,
                AnimLibrary.INSTANCE.has(rig, g.clip) ? "" : "\u00a78(клипа нет)\u00a77"));
        }
        return sb.toString();
    }

    private static AnimState state(LivingEntity e) {
        return STATES.computeIfAbsent(e.m_19879_(), id -> new AnimState());
    }

    /** The entity's state, reset when its clock ran backwards (e.g. a reused id). */
    private static AnimState stateFresh(LivingEntity e, float now) {
        AnimState st = state(e);
        // The clock running back more than 0.05 s means this id now belongs to a different life of
        // the entity. The state is dropped and recreated from scratch.
        if (now + 0.05f < st.lastComputeAt) {
            STATES.remove(e.m_19879_());
            st = state(e);
        }
        return st;
    }

    // Gait thresholds and speeds, stored in the config as "v2|name:from:speed,...".
    private static final String GAITS_VERSION = "v2";
    private static void loadGaits(String cfg) {
        if (cfg == null || cfg.isBlank()) return;
        int bar = cfg.indexOf('|');
        // Without the matching version prefix the whole string is ignored and the current gait
        // values stay.
        if (bar < 0 || !GAITS_VERSION.equals(cfg.substring(0, bar))) return;
        cfg = cfg.substring(bar + 1);
        for (String part : cfg.split(",")) {
            String[] f = part.trim().split(":");
            if (f.length < 3) continue;
            Gaits.Gait g = Gaits.byName(f[0].trim());
            if (g == null) continue;
            // "from" is written before "speed" is parsed, so a bad speed still leaves a new
            // threshold in place.
            try { g.from = Float.parseFloat(f[1].trim()); g.speed = Float.parseFloat(f[2].trim()); }
            catch (NumberFormatException ignored) {}
        }
    }

    /** Writes every gait's threshold and speed back to the config. */
    public static void saveGaits() {
        StringBuilder sb = new StringBuilder(GAITS_VERSION).append('|');
        for (Gaits.Gait g : Gaits.ALL) {
            // A comma goes before every entry except the first, the one right after the bar.
            if (sb.charAt(sb.length() - 1) != '|') sb.append(',');
            sb.append(g.name).append(':').append(g.from).append(':').append(g.speed);
        }
        KenshiClientConfig.animGaits = sb.toString();
        KenshiClientConfig.save();
    }

    /** While a sprinter is airborne, eases the step phase onto the next half cycle,
     *  alternating the target parity on each jump. */
    private static void tickJumpFreeze(LivingEntity e, AnimState st, String gait, float limbSwing, float now) {
        // Runs at most once per animation time, so a repeated call in the same frame does not
        // advance the phase twice.
        if (now == st.lastJumpCalc) return;
        st.lastJumpCalc = now;
        float raw = limbSwing * stepSpeed * gaitSpeed(gait) / STEP_CYCLE_BASE;
        // On first use (NaN) or a gait change the baseline is reset, so the scale jump between
        // gaits is not read as a delta.
        if (Float.isNaN(st.lastRaw) || !gait.equals(st.lastRawGait)) {
            st.lastRaw = raw; st.lastRawGait = gait;
        }
        float delta = raw - st.lastRaw;
        st.lastRaw = raw;
        // Only forward progress of the swing is eased. A standing or reversed swing leaves the
        // offset alone.
        if (delta <= 0) return;

        // Only sprints qualify.
        boolean running = gait.startsWith("sprint");
        boolean airborne = running && !e.m_20096_() && !e.m_20069_() && !e.m_6147_();
        // A jump starts on leaving the ground or on a fresh upward push.
        double motionY = e.m_20184_().f_82480_;
        // A fresh push needs an upward motion above 0.12 after a previous value of at most 0.06.
        // It also needs more than 2 ticks since the last detected jump, so one push is not counted
        // twice.
        boolean pushedOff = motionY > 0.12 && st.lastMotionY <= 0.06
            && e.f_19797_ - st.lastJumpTick > 2;
        st.lastMotionY = motionY;
        boolean justJumped = airborne && (pushedOff || !st.wasAirborne);
        if (justJumped) st.lastJumpTick = e.f_19797_;
        st.wasAirborne = airborne;
        if (!airborne) return;

        float phase = raw + st.phaseOffset;
        if (justJumped) {
            // Next half cycle, with the opposite parity to the previous jump.
            st.jumpFlip = !st.jumpFlip;
            // Picks the first multiple of STOPPER_STEP above the phase, then bumps it by one if
            // its parity is wrong. For example, phase 1.3 gives next 3. A wanted even parity makes
            // it 4, so the target is 2.0.
            int next = (int) Math.floor(phase / STOPPER_STEP) + 1;
            boolean wantEven = st.jumpFlip;
            if ((next % 2 == 0) != wantEven) next++;
            st.jumpTarget = next * STOPPER_STEP;
        }
        float remaining = st.jumpTarget - phase;
        if (remaining <= 0) return; // target reached -> normal limbSwing path

        // Slow the phase down the closer it gets to the target.
        float rate = Math.max(STOPPER_MIN_RATE, remaining / STOPPER_STEP);
        float applied = Math.min(delta * rate, remaining);
        // phaseOffset absorbs the difference, so raw + phaseOffset advances by exactly "applied".
        // It never passes the target.
        st.phaseOffset += applied - delta;
    }

    private static void cleanupSometimes() {
        long nowMs = System.currentTimeMillis();
        // The sweep runs at most every 10 s. It drops states not computed for 30 s.
        if (nowMs - lastCleanup < 10_000) return;
        lastCleanup = nowMs;
        Iterator<Map.Entry<Integer, AnimState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            if (nowMs - it.next().getValue().lastSeen > 30_000) it.remove();
        }
    }
}
