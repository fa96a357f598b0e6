package com.alvidor.animal;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Per-entity animation state for {@link AnimalAnimator}: the
 * attack/eat/alert one-shots, rest/KO/burrow/held fades, distance and
 * speed accumulators, ground pitch, per-leg lift, landing lag and the
 * planted insect feet.
 *
 * {@link #handleEvent} records event ticks, {@link #tick} advances the
 * fades once per game tick, and {@link #input} fills an animator input
 * for a render frame.
 */
public final class AnimalAnimState {
    // ---- event ids ----
    public static final byte EV_ATTACK = 4;
    public static final byte EV_ATTACK2 = 61;
    public static final byte EV_EAT = 10;
    /** Alert/taunt. */
    public static final byte EV_ALERT = 70;

    /**
     * Starting 1000 ticks back puts every one-shot at least 50s in the past, outside the attack,
     * eat and alert windows.
     */
    public int attackTick = -1000, eatTick = -1000, alertTick = -1000;
    public boolean attack2;

    // ---- fade ramps ----
    private float dist, distO;                    // accumulated horizontal distance (blocks)
    /** Smoothed horizontal distance per tick. */
    private float speed, speedO;
    private float rest, restO;                    // stand→rest blend
    private float ko, koO;                        // stand→lie-down blend
    private float bury, buryO;                    // burrowed amount 0..1
    private float held, heldO;                    // tucked into a carrier's arms

    /** Leg part indices that started a step this tick. */
    private int[] steps = new int[8];
    private int stepCount;

    // ---- ground orientation + impact ----
    private float pitch, pitchO;   // body nose-up(+)/down(-) ramp following the slope
    private float surge, surgeO;   // forward-accel jolt on speed changes
    private float yLag, yLagO;     // soft-landed vertical offset (pixels)
    private double yVis = Double.NaN;
    /* Per-leg ground offset under each foot, in pixels (+up/-down). */
    private float[] lift, liftO;

    // ---- insect feet: plant + step along the ground (client render only) ----
    private double[] footW, stepFrom, stepTo; // world feet x/y/z per leg: planted, step start, step target
    private double[] lastRest;
    private float[] stepT, stepDur;           // <0 planted, 0..1 in swing
    private int[] legTick;                    // last gait tick seen per leg
    private float plantedAt = Float.NaN;      // time of the last plantFeet run
    private float gaitClock;                  // gait phase clock
    private float spdSm, turnSm;              // smoothed speed / turn rate
    private boolean feetInit;

    private static final float STRIDE = 0.35f, REACH_MAX = 0.30f, MIN_STEP = 0.22f;

    // ---- events ----

    public boolean handleEvent(byte id, int tick) {
        switch (id) {
            case EV_ATTACK -> { attackTick = tick; attack2 = false; return true; }
            case EV_ATTACK2 -> { attackTick = tick; attack2 = true; return true; }
            case EV_EAT -> { eatTick = tick; return true; }
            case EV_ALERT -> { alertTick = tick; return true; }
            default -> { return false; }
        }
    }

    // ---- clock ----

    /** Advance one game tick.
     *  burrow: 1 = burrowing, 2 = fully buried, 3 = resurfacing, anything else = not burrowed. */
    public void tick(LivingEntity e, AnimalSpecies s, float worldScale, boolean resting, boolean knockedOut, int burrow) {
        tick(e, AnimalRig.get(s.rig), s.width * s.height, worldScale, resting, knockedOut, burrow);
    }

    public void tick(LivingEntity e, AnimalRig rig, float area, float worldScale, boolean resting, boolean knockedOut, int burrow) {
        // Keep last tick's values so input() can interpolate between them with the partial tick.
        distO = dist; speedO = speed; restO = rest; koO = ko; buryO = bury; heldO = held; pitchO = pitch; surgeO = surge; yLagO = yLag;
        if (lift == null) { lift = new float[rig.parts.size()]; liftO = new float[rig.parts.size()]; }
        System.arraycopy(lift, 0, liftO, 0, lift.length);
        double dx = e.m_20185_() - e.f_19854_, dz = e.m_20189_() - e.f_19856_;
        float step = (float) Math.sqrt(dx * dx + dz * dz);
        // Jumps over 3 blocks per tick add no distance and start no steps.
        if (step > 3f) step = 0; // knockback/teleport
        // Carried animals don't walk: legs stay still, held pose.
        boolean carried = e instanceof KenshiAnimalEntity ka && ka.body().carrierId() >= 0;
        if (carried) step = 0;
        held = approach(held, AnimalCarry.heldInArms(e) ? 1f : 0f, 0.15f);
        dist += step;
        // smoothed per-tick speed
        float prevSpeed = speed;
        speed += (step - speed) * 0.35f;
        boolean rested = resting && !knockedOut && !e.m_21224_();
        rest = approach(rest, rested ? 1f : 0f, 0.035f);   // ~1.4s stand↔rest
        boolean down = knockedOut || e.m_21224_();
        ko = approach(ko, down ? 1f : 0f, e.m_21224_() ? 0.12f : 0.09f); // ~0.4s dead / ~0.55s knocked out
        // ~1.7s to burrow, ~0.7s to surface
        bury = switch (burrow) {
            // 0.5/17 per tick takes 34 ticks (1.7s) from 0 to 1.
            case 1 -> approach(bury, 1f, 0.5f / 17f);
            case 2 -> 1f;
            // 1/14 per tick takes 14 ticks (0.7s) from 1 to 0.
            case 3 -> approach(bury, 0f, 1f / 14f);
            // Any other state drains in 5 ticks.
            default -> approach(bury, 0f, 0.2f);
        };
        // legs whose stride phase wrapped during this tick
        stepCount = 0;
        if (step > 0.004f && !e.m_21224_() && !knockedOut) {
            double attr = Math.max(0.05, e.m_21133_(Attributes.f_22279_));
            // run blend: 0 below ~1.95× base speed, 1 above ~2.45×
            float run = Mth.m_14036_((speed / (float) attr - 1.95f) / 0.5f, 0f, 1f);
            float stride = rig.stride(worldScale);
            // Stride counts are distance in strides; a leg starts a step when its phase crosses an
            // integer. Example: stride 2, distO 3.9, dist 4.1, offset 0 gives 1.95 to 2.05, so
            // floor goes 1 to 2 and the leg is recorded. Several wraps in one tick still record it
            // once.
            float c0 = distO / stride, c1 = dist / stride;
            for (int i = 0; i < rig.parts.size(); i++) {
                var p = rig.parts.get(i);
                if (p.legSeg != 0 || p.legPair < 0) continue;
                // per-leg phase offset from the gait
                float off = AnimalAnimator.legPhase(p.legPair, p.side, rig.legPairs, run, rig.motion.gait);
                if (Mth.m_14143_(c1 + off) > Mth.m_14143_(c0 + off)) {
                    // The array doubles when full and never shrinks.
                    if (stepCount == steps.length) steps = java.util.Arrays.copyOf(steps, steps.length * 2);
                    steps[stepCount++] = i;
                }
            }
        }
        /* Ground probes: the ground height under each foot, averaged per
         * front/back end for body pitch, plus a per-leg lift. 16px = 1
         * block at scale 1. */
        float mass = area * worldScale * worldScale;
        // Heavier bodies follow the ground more slowly. Example: mass 1 gives 0.45, mass 4 gives
        // 0.225, mass 100 gives 0.045, which is clamped to 0.05; mass below 0.5 counts as 0.5.
        float k = Mth.m_14036_(0.45f / (float) Math.sqrt(Math.max(0.5f, mass)), 0.05f, 0.45f); // smooth scaled by 1/√mass
        float hF = 0, hB = 0; int nF = 0, nB = 0; float zF = 0, zB = 0;
        float[] h = new float[rig.parts.size()];
        boolean any = false;
        for (int i = 0; i < h.length; i++) {
            var p = rig.parts.get(i);
            if (p.legSeg != 0 || p.legPair < 0) continue;
            double[] w = footWorld(e, rig, p, worldScale, 0);
            // Carried animals read flat ground so pitch and lift relax to 0.
            h[i] = carried ? 0 : groundAt(e.m_9236_(), w[0], e.m_20186_(), w[1]);
            any = true;
            // Example: 3 pairs puts pair 0 in front and pairs 1 and 2 behind. With 1 pair every
            // leg is front, nB stays 0 and pitch stays 0.
            boolean front = p.legPair < Math.max(1, rig.legPairs / 2) || rig.legPairs == 1;
            if (front) { hF += h[i]; zF += p.footZ; nF++; } else { hB += h[i]; zB += p.footZ; nB++; }
        }
        /* Pitch = the signed front/back height difference over the
         * front/back foot spread, clamped to ±12°. */
        float tPitch = 0;
        // Model pixels to blocks: 16px is one block at rig scale 1 and world scale 1.
        float px2b = rig.scale * worldScale / 16f;
        if (any && nF > 0 && nB > 0) {
            // Spans of 0.2 blocks or less leave pitch at 0, so close-set feet cannot produce steep
            // angles.
            float span = Math.abs(zB / nB - zF / nF) * px2b;
            // Front ground higher than back gives positive pitch (nose-up).
            if (span > 0.2f) tPitch = (float) Math.toDegrees(Math.atan2(hF / nF - hB / nB, span));
        }
        tPitch = Mth.m_14036_(tPitch, -12f, 12f);
        pitch += (tPitch - pitch) * k * 0.5f; // smooth scaled by 1/√mass
        for (int i = 0; i < h.length; i++) {
            var p = rig.parts.get(i);
            if (p.legSeg != 0 || p.legPair < 0) continue;
            // Lift is kept in pixels; h is in blocks, hence the division by px2b.
            lift[i] += (h[i] / px2b - lift[i]) * Math.min(1f, k * 1.5f);
        }
        // Smoothed visual Y; snaps on large jumps or while carried
        if (carried || Double.isNaN(yVis) || Math.abs(e.m_20186_() - yVis) > 2.5) yVis = e.m_20186_();
        yVis += (e.m_20186_() - yVis) * Math.min(0.6f, k * 1.6f);
        // Positive while the entity is above its smoothed height, in pixels.
        yLag = (float) (e.m_20186_() - yVis) / px2b;
        // Forward-accel jolt, ±3px cap.
        surge += (Mth.m_14036_((speed - prevSpeed) * -160f, -3f, 3f) - surge) * k * 0.5f;
    }

    public int stepCount() { return stepCount; }
    /**
     * Only indices below stepCount() hold this tick's steps; later entries are stale.
     */
    public int step(int k) { return steps[k]; }

    /** World-space ankle position (double[]{x,z}) for a leg part, rotated
     *  by body yaw and shifted back by forwardPx (pixels). */
    public static double[] footWorld(LivingEntity e, AnimalRig rig, AnimalRig.Part p, float worldScale, float forwardPx) {
        float k = rig.scale * worldScale / 16f;
        float yaw = e.f_20883_ * 0.017453292f, c = Mth.m_14089_(yaw), sn = Mth.m_14031_(yaw);
        float a = -p.footX * k, b = (p.footZ - forwardPx) * k;
        // Inverse of the rotation in plantFeet; footX is negated and forwardPx shifts the point
        // back along the body.
        return new double[]{e.m_20185_() + (-a * c + b * sn), e.m_20189_() + (-a * sn - b * c)};
    }

    private static float approach(float v, float to, float step) {
        // Moves toward the target by at most step and never overshoots it.
        return v < to ? Math.min(to, v + step) : Math.max(to, v - step);
    }

    /** Ground height under a point: block-top y minus the given y (blocks),
     *  found by scanning DOWN from y+1.5 to y-2.5 — the first non-empty
     *  collision shape wins. -2.5 when nothing is found. */
    public static float groundAt(net.minecraft.world.level.Level level, double x, double y, double z) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        int top = Mth.m_14107_(y + 1.5);
        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Scans blocks from floor(y+1.5) down to floor(y-2.5), inclusive.
        for (int by = top; by >= Mth.m_14107_(y - 2.5); by--) {
            mp.m_122178_(bx, by, bz);
            // Unloaded chunk: assume flat
            if (!level.m_46749_(mp)) return 0;
            var sh = level.m_8055_(mp).m_60812_(level, mp);
            if (!sh.m_83281_())
                return (float) (by + sh.m_83297_(net.minecraft.core.Direction.Axis.Y) - y);
        }
        return -2.5f;
    }

    // ---- consumer: fill an animator input ----

    public AnimalAnimator.In input(LivingEntity e, float partial, AnimalSpecies s, float worldScale, AnimalAnimator.In in) {
        return input(e, partial, AnimalRig.get(s.rig), worldScale, in);
    }

    public AnimalAnimator.In input(LivingEntity e, float partial, AnimalRig rig, float worldScale, AnimalAnimator.In in) {
        float now = e.f_19797_ + partial;
        in.dist = Mth.m_14179_(partial, distO, dist);
        in.speed = Mth.m_14179_(partial, speedO, speed);
        in.time = now / 20f;
        double attr = Math.max(0.05, e.m_21133_(Attributes.f_22279_));
        in.speedRatio = (float) (in.speed / attr);
        // Normalised by the rig's attack time in seconds; -1 outside 0..1 means no attack.
        float a = (now - attackTick) / 20f / rig.motion.attackTime;
        in.attack = a >= 0 && a <= 1 ? a : -1;
        in.attack2 = attack2;
        float eat = (now - eatTick) / 20f; // ~3s eat animation
        in.eat = eat >= 0 && eat <= 3 ? eat : -1;
        in.rest = Mth.m_14179_(partial, restO, rest);
        in.ko = Mth.m_14179_(partial, koO, ko);
        in.bury = Mth.m_14179_(partial, buryO, bury);
        in.held = Mth.m_14179_(partial, heldO, held);
        float al = (now - alertTick) / 20f / 1.6f; // ~1.6s alert
        in.alert = al >= 0 && al <= 1 ? al : -1;
        // Example: a value of 10 gives flinch 1.0, and 5 gives 0.25.
        float ht = e.f_20916_ > 0 ? Math.max(0, e.f_20916_ - partial) / 10f : 0;
        in.flinch = ht * ht;
        in.flinchSide = Mth.m_14031_(e.m_264297_() * 0.017453292f) >= 0 ? 1 : -1;
        // Idle fidget: one short burst per period, phase jittered by entity
        // id so a herd never does it together.
        int id = e.m_19879_();
        // Period spans 11 to 17.3 seconds from the low three bits of the id.
        float period = 11f + (id & 7) * 0.9f;
        float t = now / 20f + (id % 13) * 1.7f;
        int slot = Mth.m_14143_(t / period);
        float ph = t - slot * period;
        // per-slot hash: which fidget + whether any fires this slot at all
        int roll = Math.floorMod(slot * 73856093 ^ id * 19349663, 5);
        boolean calm = in.attack < 0 && in.alert < 0 && in.eat < 0
                && in.rest < 0.05f && in.bury < 0.05f && in.ko < 0.05f;
        // A fidget runs for the first 3.2 seconds of its slot.
        if (calm && ph < 3.2f && roll < 3) { in.idleKind = roll + 1; in.idleT = ph / 3.2f; }
        else { in.idleKind = 0; in.idleT = 0; }
        in.koSide = (e.m_19879_() & 1) == 0 ? 1 : -1;
        // head yaw relative to the body, and head pitch
        in.headYaw = Mth.m_14177_(Mth.m_14189_(partial, e.f_20886_, e.f_20885_) - Mth.m_14189_(partial, e.f_20884_, e.f_20883_));
        in.headPitch = Mth.m_14179_(partial, e.f_19860_, e.m_146909_());
        in.scale = worldScale;
        in.pitch = Mth.m_14179_(partial, pitchO, pitch);
        in.surge = Mth.m_14179_(partial, surgeO, surge);
        in.yOff = Mth.m_14179_(partial, yLagO, yLag);
        if (lift != null) {
            // Reallocate only when the rig's part count differs.
            if (in.legLift == null || in.legLift.length != lift.length) in.legLift = new float[lift.length];
            for (int i = 0; i < lift.length; i++) in.legLift[i] = Mth.m_14179_(partial, liftO[i], lift[i]);
        }
        // plant feet only while upright (not resting, down, burrowed or held)
        boolean upright = in.rest < 0.3f && in.ko < 0.3f && in.bury < 0.3f && in.held < 0.3f;
        if (in.plantFeet && upright && rig.hasInsectLegs() && e.m_9236_().m_5776_()) plantFeet(e, partial, rig, worldScale, now, in);
        else { in.footPx = null; feetInit = false; }
        return in;
    }

    /** Plants insect feet in world space and steps them in two alternating
     *  groups; writes model-space foot targets to in.footPx (NaN for parts
     *  that are not planted feet). */
    private void plantFeet(LivingEntity e, float partial, AnimalRig rig, float worldScale, float now, AnimalAnimator.In in) {
        int n = rig.parts.size();
        // A change in part count reallocates all foot arrays and forces a re-plant.
        if (footW == null || footW.length != n * 3) {
            footW = new double[n * 3];
            stepFrom = new double[n * 3];
            stepTo = new double[n * 3];
            lastRest = new double[n * 3];
            stepT = new float[n];
            stepDur = new float[n];
            legTick = new int[n];
            feetInit = false;
        }
        if (in.footPx == null || in.footPx.length != n * 3) in.footPx = new float[n * 3];
        // NaN marks parts that are not planted feet.
        java.util.Arrays.fill(in.footPx, Float.NaN);
        float k = rig.scale * worldScale / 16f;
        double ex = Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
        double ey = Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
        double ez = Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
        float yaw = Mth.m_14189_(partial, e.f_20884_, e.f_20883_) * 0.017453292f;
        float c = Mth.m_14089_(yaw), sn = Mth.m_14031_(yaw);
        double vx = e.m_20185_() - e.f_19854_, vz = e.m_20189_() - e.f_19856_;
        double spd = Math.sqrt(vx * vx + vz * vz);
        // frame dt in ticks since the last run, capped at 3
        float dt = Float.isNaN(plantedAt) ? 0 : Mth.m_14036_(now - plantedAt, 0f, 3f);
        // plantedAt only moves forward, so repeated frames at the same time get dt 0, and if now
        // falls behind plantedAt the feet hold still until it catches up.
        if (Float.isNaN(plantedAt) || now > plantedAt) plantedAt = now;
        // average leg length and max foot radius, in blocks
        float legLen = 0; int legs = 0;
        for (var p : rig.parts) if (p.insect && p.legSeg == 0 && p.legPair >= 0 && p.parent >= 0) { legLen += p.thigh + p.shin; legs++; }
        // With no insect legs, footPx stays all NaN and feetInit is left as it was.
        if (legs == 0) return;
        legLen = legLen / legs * k;
        float radius = 0;
        for (var p : rig.parts) if (p.insect && p.legSeg == 0 && p.legPair >= 0 && p.parent >= 0)
            radius = Math.max(radius, (float) Math.sqrt(p.footX * p.footX + p.footZ * p.footZ) * k);
        // Step period from smoothed speed and turn rate, clamped to 5..10 ticks.
        float ease = Mth.m_14036_(dt / 4f, 0f, 1f);
        float yawD = Math.abs(Mth.m_14177_(e.f_20883_ - e.f_20884_));
        spdSm += ((float) spd - spdSm) * ease;
        // Turns under 1.5 degrees per tick count as no turn.
        turnSm += ((yawD < 1.5f ? 0f : yawD * 0.017453292f) - turnSm) * ease;
        double turn = turnSm * radius;
        // Example: legLen 1 block at 0.1 blocks/tick gives 3.5 ticks, clamped up to 5; standing
        // still divides by 1e-4 and clamps to 10.
        float period = Mth.m_14036_((float) (legLen * STRIDE / Math.max(Math.max(spdSm, turn), 1e-4)), 5f, 10f);
        gaitClock += dt / period;
        for (int i = 0; i < n; i++) {
            var p = rig.parts.get(i);
            if (!p.insect || p.legSeg != 0 || p.legPair < 0 || p.parent < 0) continue;
            float a = -p.footX * k, b = p.footZ * k;  // model (px) → world (blocks)
            double rx = ex + (-a * c + b * sn), rz = ez + (-a * sn - b * c);
            double ry = ey + groundAt(e.m_9236_(), rx, ey, rz);
            // Groups alternate by pair and side: pair 0 right is group 0, pair 0 left is group 1,
            // pair 1 right is group 1, and so on, so diagonal legs swing together.
            int group = (p.legPair + (p.side > 0 ? 0 : 1)) & 1;
            // Group 1 is offset half a gait period, so the two groups retarget on alternating
            // half-beats.
            int tick = Mth.m_14143_(gaitClock + group * 0.5f);
            double far = legLen * 3; // runaway reattach
            // Re-plant when uninitialised or when a foot lags more than 3 leg lengths horizontally
            // or 3 blocks vertically from its rest point.
            if (!feetInit || Math.abs(footW[i * 3] - rx) > far || Math.abs(footW[i * 3 + 2] - rz) > far
                    || Math.abs(footW[i * 3 + 1] - ry) > 3.0) {
                footW[i * 3] = rx; footW[i * 3 + 1] = ry; footW[i * 3 + 2] = rz;
                lastRest[i * 3] = rx; lastRest[i * 3 + 1] = ry; lastRest[i * 3 + 2] = rz;
                stepT[i] = -1; legTick[i] = tick;
            }
            if (stepT[i] >= 0) {
                stepT[i] += dt / stepDur[i];
                if (stepT[i] >= 1) { // land on the target
                    System.arraycopy(stepTo, i * 3, footW, i * 3, 3);
                    stepT[i] = -1;
                }
            }
            if (tick != legTick[i]) { // new gait tick for this leg's group: maybe retarget
                legTick[i] = tick;
                // lead half the rest-point motion ahead
                double ox = (rx - lastRest[i * 3]) * 0.5, oz = (rz - lastRest[i * 3 + 2]) * 0.5;
                double ol = Math.sqrt(ox * ox + oz * oz), om = legLen * 0.3f                ; // ≤0.30 leg lengths forward
                if (ol > om) { ox *= om / ol; oz *= om / ol; }
                double nx = rx + ox, nz = rz + oz;
                lastRest[i * 3] = rx; lastRest[i * 3 + 1] = ry; lastRest[i * 3 + 2] = rz;
                // deadband: a re-target under MIN_STEP leg lengths keeps the current swing
                double fx = stepT[i] >= 0 ? stepTo[i * 3] : footW[i * 3], fz = stepT[i] >= 0 ? stepTo[i * 3 + 2] : footW[i * 3 + 2];
                double mx = nx - fx, mz = nz - fz;
                // Squared distances are compared, so the deadband radius is MIN_STEP (0.22) leg
                // lengths.
                if (mx * mx + mz * mz > legLen * legLen * MIN_STEP * MIN_STEP) {
                    // Mid-swing, the foot snaps to the old target first, so the new swing starts
                    // from where the previous one was heading.
                    if (stepT[i] >= 0) System.arraycopy(stepTo, i * 3, footW, i * 3, 3);
                    System.arraycopy(footW, i * 3, stepFrom, i * 3, 3);    // lift from the planted pose
                    stepTo[i * 3] = nx; stepTo[i * 3 + 2] = nz;
                    stepTo[i * 3 + 1] = ey + groundAt(e.m_9236_(), nx, ey, nz);
                    // A swing lasts 40% of the period, 2 to 4 ticks.
                    stepDur[i] = period * 0.4f;
                    stepT[i] = 0;
                }
            }
            double wx, wy, wz;
            if (stepT[i] < 0) { wx = footW[i * 3]; wy = footW[i * 3 + 1]; wz = footW[i * 3 + 2]; }
            else { // smoothstep-eased swing with a sine lift arc
                // Smoothstep eases the start and end; the lift arc peaks at 0.18 leg lengths at t
                // = 0.5.
                float t = stepT[i], sm = t * t * (3 - 2 * t);
                wx = Mth.m_14139_(sm, stepFrom[i * 3], stepTo[i * 3]);
                wz = Mth.m_14139_(sm, stepFrom[i * 3 + 2], stepTo[i * 3 + 2]);
                wy = Mth.m_14139_(sm, stepFrom[i * 3 + 1], stepTo[i * 3 + 1]) + Mth.m_14031_(t * 3.1415927f) * legLen * 0.18f;
            }
            double dx = wx - ex, dz = wz - ez;   // entity-relative foot, back to model px
            // Inverse of the yaw rotation, taking the foot back into model space.
            double aa = -(dx * c + dz * sn), bb = (dx * sn - dz * c);
            in.footPx[i * 3] = (float) (-aa / k);
            // A foot level with the entity's y maps to model y 24; higher world y gives smaller
            // model y.
            in.footPx[i * 3 + 1] = 24f - (float) ((wy - ey) / k);   // world y → model y
            in.footPx[i * 3 + 2] = (float) (bb / k);
        }
        // Set after a full pass, so the next frame steps from these planted positions.
        feetInit = true;
    }

}
