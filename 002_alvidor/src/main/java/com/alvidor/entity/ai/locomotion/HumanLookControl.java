package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.Mounts;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Human head control. The head scans, tracks and drifts on its own.
 *
 * <p>Three layers:
 * <ul>
 *   <li><b>Free-look target</b> — with no combat target and no look request,
 *       the head picks what to watch: a nearby entity, the ground ahead,
 *       a random point off to the side, or the path ahead with a slight
 *       horizontal sway.</li>
 *   <li><b>Spring</b> — yaw/pitch chase the target with a damped spring,
 *       after a short reaction delay on big changes of target.</li>
 *   <li><b>Idle drift</b> — sine oscillators with random phases jitter the
 *       final aim slightly.</li>
 * </ul>
 *
 * <p>Yaw is clamped relative to the body's yaw.
 */
public final class HumanLookControl extends LookControl {
    private final KenshiMobBase mob;
    private final float stiff, damp;   // spring: per-character snap/softness
    private final float ph1, ph2, ph3; // idle-drift phases

    private float vy, vx;              // spring velocities
    private float aimY = Float.NaN, aimX; // what the head is CHASING
    private float pendY = Float.NaN, pendX; // latest target waiting out the reaction delay
    private int react;                        // ticks until a new target is chased

    private int freeLeft;              // free-look target hold
    private Vec3 freePoint;
    private Entity freeEntity;
    private int glanceCd;

    public HumanLookControl(KenshiMobBase mob) {
        super(mob);
        this.mob = mob;
        RandomSource r = mob.m_217043_();
        this.stiff = 0.22f + r.m_188501_() * 0.16f;   // 0.22..0.38
        // Damping uses 2·ζ·√k. ζ of 0.55..0.75 is below 1, so the head overshoots a little.
        // Example: k 0.25, ζ 0.6 gives damp 0.6.
        float zeta = 0.55f + r.m_188501_() * 0.20f;   // slightly underdamped
        this.damp = 2f * zeta * (float) Math.sqrt(stiff);
        // 6.28 is about 2π, so each phase covers a whole sine cycle.
        this.ph1 = r.m_188501_() * 6.28f;
        this.ph2 = r.m_188501_() * 6.28f;
        this.ph3 = r.m_188501_() * 6.28f;
        // The first glance comes 40..139 ticks after creation.
        this.glanceCd = 40 + r.m_188503_(100);
    }

    @Override
    public void m_8128_() {
        // Downed, sleeping or riding something that isn't a mount: vanilla look control.
        if (mob.isDown() || mob.m_5803_() || (mob.m_20159_() && !Mounts.mounted(mob))) {
            super.m_8128_();
            return;
        }

        // A look request wins while it lasts, then free-look resumes.
        float wantY, wantX;
        if (f_186068_ > 0) {
            f_186068_--;
            Optional<Float> oy = m_180896_();
            Optional<Float> ox = m_180897_();
            // If a look request leaves an axis empty, that axis keeps the current head angle.
            wantY = oy.orElse(mob.f_20885_);
            wantX = ox.orElse(mob.m_146909_());
            freeLeft = 0; // resume free-look with a fresh pick afterwards
        } else {
            Vec3 p = freeLook();
            // Idle with nothing to watch: face along the body with level pitch.
            if (p == null) {
                wantY = mob.f_20883_;
                wantX = 0f;
            } else {
                double dx = p.f_82479_ - mob.m_20185_();
                double dy = p.f_82480_ - mob.m_20188_();
                double dz = p.f_82481_ - mob.m_20189_();
                double h = Math.sqrt(dx * dx + dz * dz);
                // 57.2957… converts radians to degrees. The −90 shifts the result onto the
                // entity's yaw convention.
                wantY = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875f) - 90f;
                wantX = (float) -(Mth.m_14136_(dy, h) * 57.2957763671875f);
            }
        }
        // The aim is held to ±70° while the final pitch is held to ±80°. This leaves room for
        // spring overshoot and drift.
        wantX = Mth.m_14036_(wantX, -70f, 70f);

        // Small changes are chased at once; a big change waits a few ticks of reaction,
        // restarted whenever the pending target jumps again.
        if (Float.isNaN(aimY)) { aimY = mob.f_20885_; aimX = mob.m_146909_(); } // seed from the current head
        // A change counts as big past 20° of wrapped yaw or 15° of pitch.
        boolean retarget = Math.abs(Mth.m_14177_(wantY - aimY)) > 20f
                || Math.abs(wantX - aimX) > 15f;
        if (retarget) {
            boolean snap = !Float.isNaN(pendY) && Math.abs(Mth.m_14177_(wantY - pendY)) > 20f;
            if (snap || Float.isNaN(pendY)) {
                // The delay is restarted only on the first pending target or a further jump past
                // 20°. React 2 is adopted on the third retarget tick, so the delay is 3..7 ticks.
                react = 2 + mob.m_217043_().m_188503_(5);
            }
            pendY = wantY;
            pendX = wantX;
            if (react > 0) react--;
            else { aimY = pendY; aimX = pendX; pendY = Float.NaN; }
        } else {
            aimY = wantY; aimX = wantX; pendY = Float.NaN;
        }

        // --- damped spring toward the chase target ---
        float ey = Mth.m_14177_(aimY - mob.f_20885_);
        // Semi-implicit spring step: v += k·e − c·v. Speed is capped at 45°/tick for yaw and
        // 30°/tick for pitch.
        vy += stiff * ey - damp * vy;
        vy = Mth.m_14036_(vy, -45f, 45f);
        float ex = aimX - mob.m_146909_();
        vx += stiff * ex - damp * vx;
        vx = Mth.m_14036_(vx, -30f, 30f);

        // --- idle drift; weaker while the head turns fast ---
        float t = mob.f_19797_;
        // At 10°/tick yaw speed, calm is 1/4.
        float calm = 1f / (1f + Math.abs(vy) * 0.3f);
        float jy = (0.45f * Mth.m_14031_(t * 0.07f + ph1) + 0.25f * Mth.m_14031_(t * 0.19f + ph2)) * calm;
        float jx = (0.30f * Mth.m_14031_(t * 0.09f + ph3) + 0.15f * Mth.m_14031_(t * 0.23f + ph1)) * calm;

        // Drift bypasses the spring. At most about 0.7 × 0.35 ≈ 0.25° of yaw per tick is added.
        mob.f_20885_ = mob.f_20885_ + vy + jy * 0.35f;
        mob.m_146926_(Mth.m_14036_(mob.m_146909_() + vx + jx * 0.35f, -80f, 80f));

        // Keep the head within the max head rotation relative to the body.
        float rel = Mth.m_14177_(mob.f_20885_ - mob.f_20883_);
        float max = mob.m_8085_();
        // vy is zeroed at the limit so the spring does not keep pushing into it.
        if (rel > max) {
            mob.f_20885_ = mob.f_20883_ + max;
            vy = 0f;
        } else if (rel < -max) {
            mob.f_20885_ = mob.f_20883_ - max;
            vy = 0f;
        }
    }

    /** The point to watch: combat target, then free-look picks; null when standing idle. */
    private Vec3 freeLook() {
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) {
            // A live combat target overrides everything. The held pick is not counted down
            // meanwhile.
            return target.m_146892_();
        }

        if (freeLeft > 0) {
            freeLeft--;
            if (freeEntity != null) {
                // The entity is dropped beyond 24 blocks, using a squared comparison against 576.
                if (freeEntity.m_6084_() && freeEntity.m_20280_(mob) < 24 * 24) {
                    return freeEntity.m_146892_();
                }
                freeLeft = 0; // dead or too far — pick again
            } else if (freePoint != null) {
                return freePoint;
            }
        }
        freeEntity = null;
        freePoint = null;

        RandomSource r = mob.m_217043_();
        boolean moving = mob.m_20184_().m_165925_() > 0.003;
        // This counts down only on ticks that reach here: no target and no held pick. The next gap
        // is 60..199 ticks when moving and 30..119 when still.
        if (--glanceCd <= 0) {
            glanceCd = moving ? 60 + r.m_188503_(140) : 30 + r.m_188503_(90);
            // 0–4 (50%) picks an entity. 8–9 (20%) looks at the ground, only while moving.
            // Everything else, including an empty entity list, becomes a wander glance.
            int kind = r.m_188503_(10);
            if (kind < 5) {
                var list = mob.m_9236_().m_6249_(mob, mob.m_20191_().m_82400_(14.0),
                        e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_());
                if (!list.isEmpty()) {
                    freeEntity = list.get(r.m_188503_(list.size()));
                    freeLeft = 15 + r.m_188503_(40);
                    return freeEntity.m_146892_();
                }
            }
            if (kind >= 8 && moving) {
                // Glance at the ground just ahead.
                freePoint = mob.m_20182_().m_82549_(Vec3.m_82498_(0, mob.f_20883_).m_82490_(2.0))
                        .m_82520_(0, -0.5, 0);
                freeLeft = 8 + r.m_188503_(12);
                return freePoint;
            }
            // Wander glance: a point off to one side.
            float a = mob.f_20883_ + (r.m_188499_() ? 1 : -1) * (35f + r.m_188501_() * 50f);
            double dist = 6.0 + r.m_188500_() * 10.0;
            freePoint = new Vec3(
                    mob.m_20185_() - Mth.m_14031_(a * 0.017453292F) * dist,
                    mob.m_20188_() + (r.m_188500_() - 0.6) * 3.0,
                    mob.m_20189_() + Mth.m_14089_(a * 0.017453292F) * dist);
            freeLeft = 12 + r.m_188503_(30);
            return freePoint;
        }

        if (moving) {
            // Watch a path node a couple ahead of the current one (or along the
            // velocity), plus a small horizontal sway.
            Vec3 ahead = null;
            Path path = mob.m_21573_().m_26570_();
            if (path != null && !path.m_77392_()) {
                // Two nodes ahead, clamped to the last node.
                int i = Math.min(path.m_77398_() - 1, path.m_77399_() + 2);
                Node n = path.m_77375_(i);
                ahead = new Vec3(n.f_77271_ + 0.5, n.f_77272_ + 1.4, n.f_77273_ + 0.5);
                // Nodes within 2 blocks of the eyes are ignored, and the velocity direction is
                // used instead.
                if (ahead.m_82557_(mob.m_146892_()) < 4.0) ahead = null;
            }
            if (ahead == null) {
                Vec3 v = mob.m_20184_();
                double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
                ahead = mob.m_146892_().m_82520_(v.f_82479_ / h * 8.0, -0.8, v.f_82481_ / h * 8.0);
            }
            // Horizontal sway: rotate the gaze offset up to ±4° about Y.
            float w = 4.0f * Mth.m_14031_(mob.f_19797_ * 0.05f + ph2);
            Vec3 d = ahead.m_82546_(mob.m_146892_());
            double c = Math.cos(w * 0.017453292F), s = Math.sin(w * 0.017453292F);
            return mob.m_146892_().m_82520_(d.f_82479_ * c - d.f_82481_ * s, d.f_82480_, d.f_82479_ * s + d.f_82481_ * c);
        }
        return null; // standing idle: drift only
    }
}
