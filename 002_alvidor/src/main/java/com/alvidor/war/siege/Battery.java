package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.siege.SiegeRig;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.entity.siege.TurretCrews;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Shared siege-machine crew logic: crew a rig from a pool of bodies, {@link MachineAim aim} it at a
 * target, fire it, pick crowd targets and hold or release crew bodies. Stateless.
 */
public final class Battery {
    private Battery() {}

    /**
     * Unlimited ammunition source: every take succeeds and giving back does nothing.
     */
    public static final Ammo CITY_STORE = new Ammo() {
        @Override
        public boolean take(@Nullable Item it) { return true; }

        @Override
        public void giveBack(@Nullable Item it) {}
    };

    /**
     * Squared distance from the crew point within which a body takes the seat directly; farther
     * bodies are sent walking to the rig instead.
     */
    static final double SEAT_REACH2 = 6.0;

    /**
     * One ammunition source for a rig.
     */
    public interface Ammo {
        boolean take(@Nullable Item it);

        void giveBack(@Nullable Item it);
    }

    /** Whether the body holds a crossbow in its main hand. */
    public static boolean shooter(KenshiMobBase m) {
        return m.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    /**
     * Crew {@code be}: keep an already seated gunner, otherwise pick the nearest eligible body from
     * {@code bodies} (bodies already walking to this rig first, crossbow holders last). A body out of
     * seat reach is sent walking to the rig; one in reach is seated and has its AI suspended.
     * {@code busy} and {@code skip} keep one body from being claimed twice.
     */
    public static void crew(SiegeEngineBlockEntity be, List<KenshiMobBase> bodies, Set<KenshiMobBase> busy,
                            Predicate<KenshiMobBase> skip) {
        var seated = be.crewGunner();
        // A seated gunner keeps the seat. It is added to busy so that a later rig in the same pass
        // cannot claim it.
        if (seated != null) {
            busy.add(seated);
            seated.siege().gunner(true);
            return;
        }
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        for (var m : bodies) {
            if (busy.contains(m) || skip.test(m) || m.m_20159_() || m.isDown()) {
                continue;
            }
            if (m.siege().role() == SiegeRole.TURRET_GUNNER) {
                continue;
            }
            // A moveToId of -1 means not walking anywhere. Bodies walking to a different rig stay
            // with that rig.
            if (m.siege().moveToId() >= 0 && m.siege().moveToId() != be.handle()) {
                continue;
            }
            // Nearest wins; crossbow holders are penalised, bodies already heading here are preferred.
            double d = SiegeEngines.crewReach2(m, be.crewPoint())
                    + (shooter(m) ? 10_000 : 0)
                    - (m.siege().moveToId() == be.handle() ? 1_000_000 : 0);
            // Score example: a body already walking here with squared reach 400 scores -999,600
            // and beats an idle crossbow holder at 4, which scores 10,004. The bonus and penalty
            // only lose to distance differences above a million or ten thousand.
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        if (best == null) {
            return;
        }
        busy.add(best);
        // This is a squared distance, so the seat reach is about 2.45 blocks (square root of 6).
        if (SiegeEngines.crewReach2(best, be.crewPoint()) > SEAT_REACH2) {
            // Too far to take the seat: send the body walking to this rig.
            best.siege().holdPos(null);
            best.siege().role(SiegeRole.NONE);
            best.siege().moveToId(be.handle());
            return;
        }
        // The walking order is cleared before seating, so a seated body no longer counts as
        // heading to a rig and hold() stops skipping it.
        best.siege().moveToId(-1);
        best.siege().holdPos(null);
        // If seating fails, the body stays in busy for this pass, but its AI is not suspended and
        // it is not marked as gunner.
        if (!be.seat(best)) {
            return;
        }
        best.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
        best.siege().gunner(true);
    }

    /**
     * Solve a shot from this rig at {@code at}. Null when the target is out of reach, outside the
     * rig's yaw arc, the solved shot misses by too much, a wall is in the way (unless {@code wallOk}
     * and the wall hit lands close to the target), or the solved yaw would have to be clamped.
     */
    @Nullable
    public static MachineAim.Shot aim(ServerLevel level, SiegeEngineBlockEntity be, Vec3 at, boolean wallOk) {
        var c = be.m_58899_().m_252807_();
        double reach = MachineAim.reachBound(be.tier(), be.fullPower(), at.f_82480_ - c.f_82480_);
        // Only horizontal distance is checked. The height difference goes into the reach bound
        // instead.
        if (Math.hypot(at.f_82479_ - c.f_82479_, at.f_82481_ - c.f_82481_) > reach) {
            return null;
        }
        // Bearing in degrees. A target straight along +z gives 0. A target at dx -10, dz 0 gives
        // atan2(10, 0), which is 90.
        float brg = (float) Math.toDegrees(Math.atan2(-(at.f_82479_ - c.f_82479_), at.f_82481_ - c.f_82481_));
        // The wrapped error is signed in -180..180. Example: an arc ending at 20 with a bearing of
        // 30 gives an error of 10, which is within slack and accepted.
        if (Math.abs(Mth.m_14177_(SiegeRig.clampYaw(be.tier(), be.facingYaw(), brg) - brg)) > YAW_SLACK) {
            return null;
        }
        var shot = MachineAim.solve(level, be.tier(), be.fullPower(), be.m_58899_(), at);
        if (shot.miss() > HIT) {
            return null;
        }
        if (!shot.clear()) {
            if (!wallOk) {
                return null;
            }
            Vec3 hit = MachineAim.firstHit(level, be.tier(), be.fullPower(), be.m_58899_(),
                    shot.yaw(), shot.pitch(), at, shot.loft(be.tier()));
            if (hit == null || hit.m_82554_(at) > WALL_SLACK) {
                return null;
            }
        }
        // Reject a solve whose yaw the rig's arc would clamp.
        float yaw = SiegeRig.clampYaw(be.tier(), be.facingYaw(), shot.yaw());
        // The 1 degree tolerance is tighter than YAW_SLACK, so a bearing accepted above can still
        // be rejected once the actual solve is known.
        return Math.abs(Mth.m_14177_(yaw - shot.yaw())) > 1f ? null : shot;
    }

    /**
     * Take one round from {@code ammo}, turn the rig and its gunner onto the shot and fire. Needs a
     * seated gunner and no cooldown; the round is given back if the rig does not fire.
     */
    public static boolean fire(SiegeEngineBlockEntity be, MachineAim.Shot s, int n, Ammo ammo) {
        var g = be.crewGunner();
        if (g == null || be.cooldown() > 0) {
            return false;
        }
        CatapultAmmo kind = be.tier().defaultAmmo();
        // Ammo is taken before any rig or gunner state changes, so a failed take leaves everything
        // untouched.
        if (!ammo.take(kind.item())) {
            return false;
        }
        float[] yp = MachineAim.withSpread(be.tier(), s, EntitySkills.get(g, KenshiSkill.TURRETS), n);
        be.setTension(1f);
        // Turn the rig, then the gunner's body and head, onto the spread yaw and pitch.
        be.setYRot(yp[0]);
        g.m_146922_(yp[0]);
        g.m_5616_(yp[0]);
        g.f_20883_ = yp[0];
        g.m_146926_(yp[1]);
        if (!be.fire(g, kind, s.direct())) {
            // The round goes back only when the rig itself refuses. With CITY_STORE, giving back
            // does nothing.
            ammo.giveBack(kind.item());
            return false;
        }
        return true;
    }

    /** Largest bearing error outside the rig's yaw arc that is still accepted. */
    static final float YAW_SLACK = 12f;

    /** Largest miss distance of a solved shot that is still accepted. */
    static final double HIT = 1.5;

    /** Largest distance between a wall hit and the target when wall hits are allowed. */
    static final double WALL_SLACK = 4.0;

    /**
     * Cluster cell size in blocks.
     */
    static final int CELL = 6;

    /**
     * Minimum number of bodies in one cell to count as a crowd.
     */
    static final int CROWD = 3;

    /**
     * Own-body clearance: a crowd centre closer than this to any own body is not targeted.
     */
    static final int OWN_CLEAR = 6;

    /**
     * Centres of crowds among {@code who}, biggest first, at most {@code max}, skipping any too close
     * to {@code own} bodies.
     */
    public static List<Vec3> crowds(List<? extends LivingEntity> who, List<KenshiMobBase> own, int max) {
        Map<Long, List<LivingEntity>> cells = new HashMap<>();
        for (var e : who) {
            // The x cell sits in the upper 32 bits and the z cell in the lower 32. Masking keeps a
            // negative z from sign-extending into the x half. floorDiv puts x -1 in cell -1, not
            // 0.
            long k = ((long) Math.floorDiv(e.m_146903_(), CELL) << 32)
                    ^ (Math.floorDiv(e.m_146907_(), CELL) & 0xFFFFFFFFL);
            cells.computeIfAbsent(k, q -> new ArrayList<>()).add(e);
        }
        // Biggest crowds first.
        List<List<LivingEntity>> big = new ArrayList<>();
        for (var l : cells.values()) {
            if (l.size() >= CROWD) big.add(l);
        }
        // Sorting by negated size gives descending order. Equal sizes keep HashMap iteration
        // order.
        big.sort(Comparator.comparingInt(l -> -l.size()));
        List<Vec3> out = new ArrayList<>();
        for (var l : big) {
            // A max of zero or less gives an empty list. Crowds skipped for being near own bodies
            // do not count toward max.
            if (out.size() >= max) break;
            Vec3 sum = Vec3.f_82478_;
            for (var e : l) sum = sum.m_82549_(e.m_20182_());
            // This is the mean position. There is no division by zero, because every listed cell
            // holds at least CROWD bodies.
            Vec3 at = sum.m_82490_(1.0 / l.size());
            if (!near(own, at)) out.add(at);
        }
        return out;
    }

    /**
     * Whether any own body stands within {@link #OWN_CLEAR} of {@code at}.
     */
    public static boolean near(List<KenshiMobBase> own, Vec3 at) {
        for (var m : own) {
            // Compared squared, against 36.
            if (m.m_20182_().m_82557_(at) < OWN_CLEAR * OWN_CLEAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hold a body at {@code at}: a new position replaces the hold, the same position renews the claim.
     * Bodies walking to a rig are left alone.
     */
    public static void hold(KenshiMobBase m, BlockPos at, long now) {
        if (m.siege().moveToId() >= 0) {
            return;
        }
        // A body with no hold yet never equals at, so it always gets the new position.
        if (!at.equals(m.siege().holdPos())) {
            m.siege().holdPos(at);
        } else {
            m.siege().renewClaim(now);
        }
        m.siege().looseHold(false);
    }

    /**
     * Take a body out of the line: give back the order, drop the target, let the AI roam again.
     */
    public static void release(KenshiMobBase m) {
        if (m.siege().gunner()) {
            m.siege().gunner(false);
            m.resumeAi(AiSuspension.Reason.SIEGE_GUNNER); // only a gunner ever took it
        }
        TurretCrews.release(m);
        m.m_8127_();
        m.siege().holdPos(null);
        m.siege().moveToId(-1);
        m.siege().role(SiegeRole.NONE);
        m.siege().looseHold(false);
        m.m_6710_(null);
    }
}
