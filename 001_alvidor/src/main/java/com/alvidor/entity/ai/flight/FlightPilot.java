/*
 * Turns the flight mode on mob.flight into a wanted yaw, pitch and boost every time steer runs,
 * then turns the mob toward it with per-call rate limits. steer counts down the strike and shot
 * cooldowns and sends the mode to a handler: attack dive, pull-up, ranged orbit, or landing glide.
 * Every aim except landing is checked against terrain ahead and below, then capped at the MAX_AGL
 * ceiling before apply and an optional ElytraGear.boost. Handlers switch st.mode themselves, for
 * example attack to PULL_UP after a strike, so the next call runs a different handler.
 */
package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.KenshiCrossbowGoal;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FlightPilot {

    /**
     * Largest yaw change apply makes per call, in degrees; MAX_PITCH_STEP is the same for pitch.
     */
    static final float MAX_YAW_STEP = 10F;
    static final float MAX_PITCH_STEP = 8F;

    /**
     * Amount the target's box is inflated by in inStrikeReach.
     */
    static final double STRIKE_REACH = 1.4;
    static final int STRIKE_CD = 24;
    /**
     * Pull-up length after a strike on an airborne target; grounded targets get 13 ticks.
     */
    static final int PULL_UP_TICKS = 26;

    /**
     * Approach height above a grounded target. attack also reuses it as a limit in ticks for its
     * ground-impact check.
     */
    static final double APPROACH_ABOVE = 7.0;
    /**
     * Horizontal distance from an airborne target beyond which attack only cruises toward it;
     * grounded targets use RUN_FROM.
     */
    static final double DIVE_FROM = 18.0;

    static final double ORBIT_R = 16.0;
    static final double ORBIT_ABOVE = 9.0;

    static final int SHOT_BASE_CD = 40;

    static final double MIN_AGL = 5.0;

    /**
     * Height above the ground under the mob; above it steer forces the nose down, cruise caps its
     * goal height and pullUp ends.
     */
    public static final double MAX_AGL = 22.0;

    /**
     * A pull-up ends early once the mob is this far above its combat target.
     */
    static final double MAX_ABOVE_TARGET = 12.0;

    static final double RUN_FROM = 22.0;

    static final double RUN_MIN_CLEARANCE = 1.0;

    static final float CIRCLE_STEP = 7F;

    static final double PULL_OUT_TICKS = 7.0;

    /**
     * A wanted yaw and pitch in degrees, plus whether to fire a boost this call.
     */
    record Aim(float yaw, float pitch, boolean boost) {}

    private FlightPilot() {}

    public static void steer(KenshiMobBase mob) {
        FlightState st = mob.flight;
        // A body that can no longer fly stops gliding and resets the mode. Cooldowns are not
        // ticked on this path.
        if (!FlightPlan.bodyCanFly(mob)) {
            mob.stopGliding();
            st.mode = FlightState.Mode.NONE;
            return;
        }
        if (st.strikeCd > 0) st.strikeCd--;
        if (st.shotCd > 0) st.shotCd--;

        LivingEntity seen = mob.m_5448_();
        // Adding the entity id spreads sightings over the 10-tick cycle, so different mobs record
        // on different ticks.
        if (seen != null && (mob.f_19797_ + mob.m_19879_()) % 10 == 0
                && mob.m_142582_(seen)) {
            HuntMemory.saw(mob, seen);
        }

        Vec3 vel = mob.m_20184_();
        double speed = vel.m_82553_();
        // NONE and TAKEOFF are flown as LANDING.
        if (st.mode == FlightState.Mode.NONE || st.mode == FlightState.Mode.TAKEOFF) {
            st.mode = FlightState.Mode.LANDING;
        }

        // Reset on each call; only groundRun sets it, and avoidTerrain reads it later in the same
        // call.
        st.lowRun = false;
        Aim aim = switch (st.mode) {
            case ATTACK -> attack(mob, st, speed);
            case PULL_UP -> pullUp(mob, st, speed);
            case ORBIT -> orbit(mob, st, speed);
            default -> landing(mob, speed);
        };

        if (st.mode != FlightState.Mode.LANDING) {
            aim = avoidTerrain(mob, aim, vel, speed);
        }

        // Keep below the altitude ceiling: nose down above it, no boosting while climbing near it
        double agl = mob.m_20186_() - FlightPlan.groundY(mob);
        if (agl > MAX_AGL) {
            // For example, at 25 blocks above ground the pitch becomes at least 15 degrees and
            // boosting is cancelled.
            aim = new Aim(aim.yaw(), Math.max(aim.pitch(), 15F), false);
        } else if (agl > 16.0 && vel.f_82480_ > 0.15) {
            aim = new Aim(aim.yaw(), aim.pitch(), false);
        }

        apply(mob, aim.yaw(), aim.pitch());
        if (aim.boost()) ElytraGear.boost(mob);
    }

    private static Aim attack(KenshiMobBase mob, FlightState st, double speed) {
        LivingEntity target = FlightPlan.combatTarget(mob);
        if (target == null) {
            st.mode = FlightState.Mode.LANDING;
            return landing(mob, speed);
        }
        boolean grounded = FlightPlan.onGroundTarget(target);
        // A strike happens only once the cooldown is zero. Its pull-up lasts 13 ticks for a
        // grounded target and 26 for an airborne one.
        if (st.strikeCd == 0 && inStrikeReach(mob, target)) {
            airStrike(mob, target, speed);
            st.strikeCd = STRIKE_CD;
            st.pullUpTicks = grounded ? 13 : PULL_UP_TICKS;
            st.mode = FlightState.Mode.PULL_UP;
            return pullUp(mob, st, speed);
        }
        Vec3 aimPt = lead(mob, target, speed);
        double h = horiz(mob.m_20182_(), aimPt);
        // Far away, the mob cruises toward the lead point at 7 above a grounded target or 1 above
        // an airborne one. cruise still raises that to at least MIN_AGL over the ground.
        if (h > (grounded ? RUN_FROM : DIVE_FROM)) {
            return cruise(mob, aimPt.f_82479_, target.m_20186_() + (grounded ? APPROACH_ABOVE : RUN_MIN_CLEARANCE),
                    aimPt.f_82481_, speed, true);
        }
        Vec3 to = aimPt.m_82546_(mob.m_146892_());
        double above = mob.m_20186_() - target.m_20186_();
        // Too steep above a ground target: fly on and come around for a flatter run
        if (grounded && above > 4.0 && above > h * 0.85) {
            Vec3 fwd = mob.m_20154_().m_82542_(1, 0, 1);
            // If the look has no flat part, as when facing straight up or down, +x is used
            // instead.
            fwd = fwd.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : fwd.m_82541_();
            Vec3 away = mob.m_20182_().m_82549_(fwd.m_82490_(RUN_FROM));
            return cruise(mob, away.f_82479_, target.m_20186_() + APPROACH_ABOVE, away.f_82481_, speed, true);
        }

        // Target is behind us when the flat look and flat direction point apart
        Vec3 flatLook = mob.m_20154_().m_82542_(1, 0, 1);
        Vec3 flatTo = to.m_82542_(1, 0, 1);
        // A dot product below -0.1 means the flat look and the flat direction are more than about
        // 96 degrees apart.
        boolean passed = flatLook.m_82556_() > 1e-4 && flatTo.m_82556_() > 1e-4
                && flatLook.m_82541_().m_82526_(flatTo.m_82541_()) < -0.1;
        if (h < 10.0 && passed) {
            st.pullUpTicks = grounded ? 13 : PULL_UP_TICKS;
            st.mode = FlightState.Mode.PULL_UP;
            return pullUp(mob, st, speed);
        }
        if (grounded) {
            // A grounded target gets a low run only while m_148306_ holds for it; otherwise the
            // mob keeps cruising above it.
            return mob.m_21574_().m_148306_(target)
                    ? groundRun(mob, st, target, aimPt, speed)
                    : cruise(mob, aimPt.f_82479_, target.m_20186_() + APPROACH_ABOVE, aimPt.f_82481_, speed, true);
        }
        float pitch = Mth.m_14036_(pitchTo(to), -35F, 65F);
        // Boosts only when slow and the aim point is above the mob's eyes.
        boolean boost = speed < 0.55 && to.f_82480_ > 0.0;

        // Would hit the ground soon at the current sink rate: pull out
        double agl = mob.m_20186_() - FlightPlan.groundY(mob);
        double vy = mob.m_20184_().f_82480_;
        // This is the number of ticks to reach 1 block above ground. For example, 6 above ground
        // at vy -1.0 gives 5 ticks, which is below 7, so the mob pulls out unless it is within 3.5
        // of the target.
        if (vy < -0.05 && (agl - 1.0) / -vy < APPROACH_ABOVE
                && mob.m_20270_(target) > 3.5) {
            st.pullUpTicks = 13;
            st.mode = FlightState.Mode.PULL_UP;
            // The mode becomes PULL_UP for the coming calls, but this call returns its own climb
            // aim.
            return new Aim(yawTo(mob, aimPt.f_82479_, aimPt.f_82481_), -30F, speed < 0.8);
        }
        return new Aim(yawTo(mob, aimPt.f_82479_, aimPt.f_82481_), pitch, boost);
    }

    private static Aim groundRun(KenshiMobBase mob, FlightState st,
                                 LivingEntity target, Vec3 aimPt, double speed) {
        // Makes avoidTerrain probe level and skip its low check, so the low pass is not aborted
        // for being near the ground.
        st.lowRun = true;
        double groundHere = FlightPlan.groundY(mob);
        // For example, a target at y 64 over ground at 66 gives wantY 67.
        double wantY = Math.max(target.m_20186_() + 0.5, groundHere + RUN_MIN_CLEARANCE);
        double h = Math.hypot(aimPt.f_82479_ - mob.m_20185_(), aimPt.f_82481_ - mob.m_20189_());
        float pitch;
        // Within 8 blocks the pitch aims from the mob's mid-height at the target's mid-height.
        // Farther out it aims at wantY with the angle scaled by 1.5 and clamped to -25..35.
        if (h < 8.0) {
            Vec3 body = new Vec3(aimPt.f_82479_, target.m_20186_() + target.m_20206_() * 0.5, aimPt.f_82481_);
            pitch = Mth.m_14036_(
                    pitchTo(body.m_82546_(mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.5, 0))),
                    -25F, 45F);
        } else {
            Vec3 to = new Vec3(aimPt.f_82479_, wantY, aimPt.f_82481_).m_82546_(mob.m_20182_());
            pitch = Mth.m_14036_(pitchTo(to) * 1.5F, -25F, 35F);
        }
        double ground = Math.max(groundHere, groundAhead(mob));
        double soon = mob.m_20186_() + mob.m_20184_().f_82480_ * 4.0;
        // The height is projected 4 ticks ahead; if that is within 1.3 of the higher ground and
        // the nose is not already up, the pitch is forced to -8.
        if (soon - ground < 1.3 && pitch > -4F) pitch = -8F;
        return new Aim(yawTo(mob, aimPt.f_82479_, aimPt.f_82481_), pitch, speed < 0.75);
    }

    private static Aim pullUp(KenshiMobBase mob, FlightState st, double speed) {
        LivingEntity target = FlightPlan.combatTarget(mob);
        // Reaching either ceiling zeroes the ticks, so the decrement below ends the pull-up on
        // this call.
        if (target != null && mob.m_20186_() - target.m_20186_() > MAX_ABOVE_TARGET) st.pullUpTicks = 0;
        if (mob.m_20186_() - FlightPlan.groundY(mob) > MAX_AGL) st.pullUpTicks = 0;
        if (--st.pullUpTicks <= 0 || target == null) {
            st.mode = target == null ? FlightState.Mode.LANDING
                    : (FlightPlan.ranged(mob) ? FlightState.Mode.ORBIT : FlightState.Mode.ATTACK);
        }
        float yaw = target != null ? yawTo(mob, target.m_20185_(), target.m_20189_()) : mob.m_146908_();
        boolean atCeiling = mob.m_20186_() - FlightPlan.groundY(mob) > MAX_AGL;
        // At the ceiling the nose is held 5 down without a boost; otherwise the mob climbs at -32
        // and boosts below speed 0.8.
        return new Aim(yaw, atCeiling ? 5F : -32F, !atCeiling && speed < 0.8);
    }

    private static Aim orbit(KenshiMobBase mob, FlightState st, double speed) {
        LivingEntity target = FlightPlan.combatTarget(mob);
        if (target == null) {
            st.mode = FlightState.Mode.LANDING;
            return landing(mob, speed);
        }
        if (!FlightPlan.ranged(mob)) {
            st.mode = FlightState.Mode.ATTACK;
            return attack(mob, st, speed);
        }
        // Circle direction depends on entity id parity; goal point leads along the circle
        double dir = (mob.m_19879_() & 1) == 0 ? 1 : -1;
        double ang = Math.atan2(mob.m_20189_() - target.m_20189_(), mob.m_20185_() - target.m_20185_()) + dir * 0.5;
        // For example, with the mob due +x of the target and dir 1, the goal is about (14.0, 7.7)
        // from the target.
        double gx = target.m_20185_() + Math.cos(ang) * ORBIT_R;
        double gz = target.m_20189_() + Math.sin(ang) * ORBIT_R;
        Aim cruiseAim = cruise(mob, gx, target.m_20186_() + ORBIT_ABOVE, gz, speed, true);
        if (st.shotCd == 0 && mob.m_20270_(target) < 40.0F
                && mob.m_142582_(target)) {
            // The shot power grows with speed, for example 6 at speed 1. The cooldown and shot
            // count change only if fireArrow returns true.
            if (KenshiCrossbowGoal.fireArrow(mob, target, false, 3F + (float) speed * 3F)) {
                st.shotCd = shotCooldown(mob);
                st.shotsFired++;
            }
        }
        return cruiseAim;
    }

    private static Aim landing(KenshiMobBase mob, double speed) {
        double agl = mob.m_20186_() - FlightPlan.groundY(mob);
        LivingEntity target = mob.m_5448_();
        float yaw = (target != null && target.m_6084_())
                ? yawTo(mob, target.m_20185_(), target.m_20189_())
                : mob.m_146908_() + 7F;
        float pitch;
        // A slow glide more than 3 up drops steeply at 25. Lower heights use shallower pitches,
        // and within 3 of the ground the nose lifts to -6. Landing never boosts.
        if (speed < 0.35 && agl > 3.0) pitch = 25F;
        else if (agl > 8.0) pitch = 14F;
        else if (agl > 3.0) pitch = 8F;
        else pitch = -6F;
        return new Aim(yaw, pitch, false);
    }

    private static Aim cruise(KenshiMobBase mob, double gx, double gy,
                              double gz, double speed, boolean allowBoost) {
        double groundUnder = FlightPlan.groundY(mob);
        gy = Math.min(gy, groundUnder + MAX_AGL);
        // The floor is applied after the cap, so when both apply, rising terrain ahead wins over
        // the ceiling.
        gy = Math.max(gy, Math.max(groundUnder, groundAhead(mob)) + MIN_AGL);
        double altErr = gy - mob.m_20186_();
        double h = Math.hypot(gx - mob.m_20185_(), gz - mob.m_20189_());
        // For example, a goal 4 blocks higher gives pitch -12, nose up; anything more than about
        // 7.3 below clamps to 22.
        float pitch = (float) Mth.m_14008_(-altErr * 3.0, -30.0, 22.0);
        boolean boost = allowBoost && ((altErr > 2.0 && speed < 0.9)
                || (h > 30.0 && speed < 0.8));
        return new Aim(yawTo(mob, gx, gz), pitch, boost);
    }

    static void airStrike(KenshiMobBase mob, LivingEntity target, double speed) {
        float base = (float) mob.m_21133_(Attributes.f_22281_);
        // For example, speed 1.0 gives momentum 1.5; speed 0.4 or less gives 1, and speed 1.6 or
        // more gives 2.
        float momentum = 1.0F + (float) Mth.m_14008_((speed - 0.4) / 1.2, 0.0, 1.0);
        Vec3 vel = mob.m_20184_();
        mob.m_6674_(InteractionHand.MAIN_HAND);
        if (target.m_6469_(mob.m_269291_().m_269333_(mob), base * momentum)) {
            mob.flight.strikesLanded++;
            mob.m_21335_(target);
            // Knock back horizontally without changing the target's vertical motion
            double vy = target.m_20184_().f_82480_;
            // Knockback strength runs from 0.4 to 0.8 as speed rises to 1.
            target.m_147240_(0.4 + 0.4 * Math.min(1.0, speed), -vel.f_82479_, -vel.f_82481_);
            target.m_20334_(target.m_20184_().f_82479_, vy, target.m_20184_().f_82481_);
        }
        // The mob loses 40% of its speed whether or not the hit landed.
        mob.m_20256_(vel.m_82490_(0.6));
    }

    // Sweeps the mob's mid-point over the last and next tick, relative to the target, against its inflated box
    static boolean inStrikeReach(KenshiMobBase mob, LivingEntity target) {
        Vec3 mid = new Vec3(0, mob.m_20206_() * 0.5, 0);
        Vec3 tNow = target.m_20182_();
        Vec3 tOld = new Vec3(target.f_19854_, target.f_19855_, target.f_19856_);
        // Both points are taken relative to the target's position at the same tick, so the
        // target's own motion is included.
        Vec3 from = new Vec3(mob.f_19854_, mob.f_19855_, mob.f_19856_).m_82549_(mid).m_82546_(tOld);
        Vec3 to = mob.m_20182_().m_82549_(mid).m_82549_(mob.m_20184_())
                .m_82546_(tNow.m_82549_(target.m_20184_()));
        AABB box = target.m_20191_()
                .m_82383_(tNow.m_82490_(-1)).m_82400_(STRIKE_REACH);
        // Testing the segment as well as its ends catches a fast pass that jumps over the box
        // between two ticks.
        return box.m_82390_(from) || box.m_82390_(to)
                || box.m_82371_(from, to).isPresent();
    }

    static int shotCooldown(KenshiMobBase mob) {
        int lvl = mob.getSkillLevel(KenshiSkill.CROSSBOWS);
        float mult = 1.0F + 1.5F * lvl / 100.0F;
        // For example, level 100 gives multiplier 2.5 and 16 ticks, while level 0 gives 40; the
        // 10-tick floor only applies above level 200.
        return Math.max(10, Math.round(SHOT_BASE_CD / mult));
    }

    private static Vec3 lead(KenshiMobBase mob, LivingEntity target, double speed) {
        Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // The tick count is the distance divided by the speed, floored at 0.6 and capped at 12.
        // For example, 12 blocks at speed 1.2 gives 10 ticks of target motion added.
        double eta = Mth.m_14008_(mob.m_20182_().m_82554_(c) / Math.max(0.6, speed), 0.0, 12.0);
        return c.m_82549_(target.m_20184_().m_82490_(eta));
    }

    private static Aim avoidTerrain(KenshiMobBase mob, Aim aim, Vec3 vel, double speed) {
        Vec3 dir = speed > 0.2 ? vel.m_82541_() : mob.m_20154_();
        // For example, speed 1 probes 8 blocks ahead.
        double range = 3.0 + speed * 5.0;
        Vec3 from = mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.5, 0);
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        flat = flat.m_82556_() < 1e-4 ? mob.m_20154_().m_82542_(1, 0, 1) : flat.m_82541_();
        Vec3 probe = mob.flight.lowRun ? flat : dir;
        boolean ahead = blocked(mob, from, from.m_82549_(probe.m_82490_(range)));
        // The low check casts one ray forward and 2.5 down at 80% of the range, and one ray 2.2
        // straight down.
        boolean low = !mob.flight.lowRun && (blocked(mob, from,
                        from.m_82549_(flat.m_82490_(range * 0.8)).m_82520_(0, -(RUN_MIN_CLEARANCE + 1.5), 0))
                || blocked(mob, from, from.m_82520_(0, -RUN_MIN_CLEARANCE - 1.2, 0)));
        if (!ahead && !low) return aim;
        float yaw = aim.yaw();
        if (ahead) {
            // Turn toward whichever side is free, if only one is
            boolean plusFree = !blocked(mob, from,
                    from.m_82549_(rotateY(flat, 50F).m_82490_(range)));
            boolean minusFree = !blocked(mob, from,
                    from.m_82549_(rotateY(flat, -50F).m_82490_(range)));
            // If both sides are free or both blocked, the aim's yaw is kept. The 50-degree turn is
            // taken from the mob's current yaw, not from the aim.
            if (plusFree != minusFree) yaw = mob.m_146908_() + (plusFree ? 50F : -50F);
        }
        // A blocked path ahead climbs at -40. Ground that is only low keeps the aim's pitch but no
        // lower than -20 nose up.
        return new Aim(yaw, ahead ? -40F : Math.min(aim.pitch(), -20F), speed < 0.9);
    }

    private static boolean blocked(KenshiMobBase mob, Vec3 from, Vec3 to) {
        // A ray ending in an unloaded chunk counts as clear, and no level ray is cast for it.
        if (!LoadedChunks.block(mob.m_9236_(), BlockPos.m_274446_(to))) return false;
        BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        return hit.m_6662_() != HitResult.Type.MISS;
    }

    private static double groundAhead(KenshiMobBase mob) {
        Vec3 v = mob.m_20184_();
        // The sample point is 10 ticks ahead at the current horizontal velocity.
        Vec3 p = mob.m_20182_().m_82520_(v.f_82479_ * 10, 0, v.f_82481_ * 10);
        int x = Mth.m_14107_(p.f_82479_), z = Mth.m_14107_(p.f_82481_);
        // For an unloaded column, a height 64 below the mob keeps this from raising any max it
        // feeds.
        if (!LoadedChunks.column(mob.m_9236_(), x, z)) return mob.m_20186_() - 64.0;
        return mob.m_9236_().m_6924_(
                Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    private static Vec3 rotateY(Vec3 v, float deg) {
        double r = Math.toRadians(deg);
        double c = Math.cos(r), s = Math.sin(r);
        return new Vec3(v.f_82479_ * c - v.f_82481_ * s, 0, v.f_82479_ * s + v.f_82481_ * c);
    }

    private static double horiz(Vec3 a, Vec3 b) {
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    static float yawTo(KenshiMobBase mob, double x, double z) {
        // For example, a point straight +x of the mob gives -90, and one straight +z gives 0.
        return (float) (Mth.m_14136_(z - mob.m_20189_(), x - mob.m_20185_()) * (180F / (float) Math.PI)) - 90F;
    }

    static float pitchTo(Vec3 v) {
        // An upward vector gives a negative pitch, for example 45 degrees up gives -45.
        return (float) (-Mth.m_14136_(v.f_82480_, Math.hypot(v.f_82479_, v.f_82481_))
                * (180F / (float) Math.PI));
    }

    // Turns toward the wanted attitude by at most one step per tick
    static void apply(KenshiMobBase mob, float yaw, float pitch) {
        FlightState st = mob.flight;
        // After the wings open, or on the first call, the turn starts from the mob's actual
        // rotation rather than a stale value.
        if (!st.attitudeSet) {
            st.yaw = mob.m_146908_();
            st.pitch = mob.m_146909_();
            st.attitudeSet = true;
        }
        float cy = st.yaw;
        // For example, an aim 30 degrees to one side moves the yaw only 10 this call.
        float ny = cy + Mth.m_14036_(Mth.m_14177_(yaw - cy), -MAX_YAW_STEP, MAX_YAW_STEP);
        float cp = st.pitch;
        float np = Mth.m_14036_(cp + Mth.m_14036_(pitch - cp, -MAX_PITCH_STEP, MAX_PITCH_STEP),
                -89F, 89F);
        st.yaw = ny;
        st.pitch = np;
        mob.m_146922_(ny);
        // The same yaw goes to f_20883_ and m_5616_ so the body and head stay lined up with the
        // flight heading.
        mob.f_20883_ = ny;
        mob.m_5616_(ny);
        mob.m_146926_(np);
    }
}
