package com.alvidor.entity.siege;

import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers that pick, seat and release turret gunners for a siege garrison. Scan results
 * live in static maps keyed by the caller's string until clearAll.
 */
public final class TurretCrews {
    private TurretCrews() {}

    private static final double CALL_RADIUS = 64;   // farthest a member is called to a turret from
    private static final double MOUNT_DIST = 1.6;
    private static final double MELEE_DIST = 3.0;   // a threat this close vetoes the seat

    /**
     * TURRETS and SCAN_AT share keys. A key is served from cache only while both maps hold it and
     * its scan is younger than SCAN_EVERY ticks.
     */
    private static final Map<String, List<BlockPos>> TURRETS = new HashMap<>();
    private static final Map<String, Long> SCAN_AT = new HashMap<>();
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final long SCAN_EVERY = 600;

    /** Drops every cached turret scan. */
    public static void clearAll() { TURRETS.clear(); SCAN_AT.clear(); }

    // -- driver surface -------------------------------------------------------

    /** Mans the manned turrets found around {@code center}, using the scan
     *  cached under {@code key}. */
    public static void man(ServerLevel level, BlockPos center, int radius, String key,
                           List<KenshiMobBase> garrison, boolean threat) {
        man(level, turrets(level, center, radius, key), garrison, threat);
    }

    /**
     * Keeps assigned gunners walking to and mounting their turrets while there is
     * a {@code threat}, releases them otherwise, and sends the nearest free member
     * to each unmanned turret in {@code turrets}. Members that are riding, under a
     * move order, medics, bed-bound, on sortie/repair/flee duty or in melee are
     * not picked; each turret gets at most one gunner.
     */
    public static void man(ServerLevel level, List<BlockPos> turrets,
                           List<KenshiMobBase> garrison, boolean threat) {
        // First pass over existing gunners: each one stays seated, keeps walking to its stand
        // point, or is released. A gunner whose turret block entity is gone or already manned
        // falls through to release, as does every unseated gunner when threat is false.
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() != SiegeRole.TURRET_GUNNER) continue;
            if (m.m_20202_() instanceof StationSeatEntity) {
                // A seated gunner leaves only when something is within MELEE_DIST; the threat flag
                // is not checked on this branch.
                if (meleeThreat(level, m)) release(m);
                continue;
            }
            BlockPos tp = m.siege().crewTurret();
            TurretBlockEntity be = (tp != null && level.m_7702_(tp) instanceof TurretBlockEntity t) ? t : null;
            if (threat && be != null && !be.hasGunner(level)) {
                Vec3 stand = standPoint(be, tp);
                // Mounting happens only within MOUNT_DIST of the stand point. Farther away, the
                // member keeps its role and holdPos and is mounted on a later call once it has
                // walked close enough.
                if (m.m_20182_().m_82554_(stand) <= MOUNT_DIST) StationSeatEntity.mount(level, tp, m);
                continue;
            }
            release(m);
        }
        if (!threat) return;
        for (BlockPos tp : turrets) {
            if (!(level.m_7702_(tp) instanceof TurretBlockEntity be)) continue;
            // Turrets already manned, or promised to a gunner still walking there, are skipped so
            // each turret gets at most one gunner.
            if (be.hasGunner(level) || assigned(garrison, tp)) continue;
            // Distances are compared squared, so the bound starts at 64 * 64 = 4096. With a strict
            // < the earlier member in the list wins a tie.
            KenshiMobBase best = null; double bd = CALL_RADIUS * CALL_RADIUS;
            for (KenshiMobBase m : garrison) {
                if (m.m_20159_() || m.siege().moveToId() >= 0 || m.siege().medic() || m.medRestBed != null) continue;
                SiegeRole r = m.siege().role();
                if (r == SiegeRole.SORTIE || r == SiegeRole.REPAIR || r == SiegeRole.FLEE
                        || r == SiegeRole.TURRET_GUNNER) continue;
                if (meleeThreat(level, m)) continue;   // busy fighting in melee
                double d = m.m_20238_(Vec3.m_82512_(tp));
                if (d < bd) { bd = d; best = m; }
            }
            if (best == null) continue;
            // The new TURRET_GUNNER role also keeps this member from being picked for later
            // turrets in the same loop.
            best.siege().role(SiegeRole.TURRET_GUNNER);
            best.siege().crewTurret(tp);
            // No mount here: the member walks to this block and is seated by the first pass of a
            // later call.
            best.siege().holdPos(BlockPos.m_274446_(standPoint(be, tp)));
        }
    }

    /** Assigns {@code m} to crew the turret at {@code tp} if it has no gunner.
     *  Sets role + crewTurret + holdPos; {@code instant} teleports and mounts
     *  right away, otherwise the member walks to the stand point. */
    public static void assign(ServerLevel level, BlockPos tp, KenshiMobBase m, boolean instant) {
        // A turret that already has a gunner is left alone, but a member merely assigned to it and
        // still walking is not checked.
        if (!(level.m_7702_(tp) instanceof TurretBlockEntity be) || be.hasGunner(level)) return;
        m.siege().role(SiegeRole.TURRET_GUNNER);
        m.siege().crewTurret(tp);
        Vec3 stand = standPoint(be, tp);
        m.siege().holdPos(BlockPos.m_274446_(stand));
        if (instant) {
            // Teleport first so the member is at the stand point when mounted.
            m.m_6021_(stand.f_82479_, stand.f_82480_, stand.f_82481_);
            StationSeatEntity.mount(level, tp, m);
        }
    }

    /** Releases every turret gunner in the garrison. */
    public static void releaseAll(List<KenshiMobBase> garrison) {
        for (KenshiMobBase m : garrison) if (m.siege().role() == SiegeRole.TURRET_GUNNER) release(m);
    }

    /** Dismounts the member from its seat and clears its gunner role and turret. */
    public static void release(KenshiMobBase m) {
        if (m.m_20202_() instanceof StationSeatEntity) m.m_8127_();
        // holdPos is cleared only for gunners, so a member holding a position for another role
        // keeps it. crewTurret is always cleared.
        if (m.siege().role() == SiegeRole.TURRET_GUNNER) {
            m.siege().role(SiegeRole.NONE);
            m.siege().holdPos(null);
        }
        m.siege().crewTurret(null);
    }

    private static boolean assigned(List<KenshiMobBase> garrison, BlockPos tp) {
        for (KenshiMobBase m : garrison) {
            if (m.siege().role() == SiegeRole.TURRET_GUNNER && tp.equals(m.siege().crewTurret())) return true;
        }
        return false;
    }

    /** Where a gunner stands, derived from the turret's rotation (22.5 degrees per step). */
    private static Vec3 standPoint(TurretBlockEntity be, BlockPos tp) {
        // Each ROTATION step is 22.5 degrees, negated; step 4 gives -90.
        return be.standPoint(-be.m_58900_().m_61143_(TurretBlock.ROTATION) * 22.5f);
    }

    /** True when a recent attacker or the current target is within melee range. */
    private static boolean meleeThreat(ServerLevel level, KenshiMobBase m) {
        LivingEntity last = m.m_21188_();
        // The attacker counts only while f_19797_ - m_21213_() is under 60 ticks (3 seconds) and
        // it is closer than MELEE_DIST.
        if (last != null && last.m_6084_() && m.f_19797_ - m.m_21213_() < 60
                && last.m_20270_(m) < MELEE_DIST) return true;
        LivingEntity tgt = m.m_5448_();
        return tgt != null && tgt.m_6084_() && tgt.m_20270_(m) < MELEE_DIST;
    }

    /** Manned turrets within {@code radius} (plus a margin) of {@code center},
     *  rescanned at most every {@link #SCAN_EVERY} ticks per key. */
    public static List<BlockPos> turrets(ServerLevel level, BlockPos center, int radius, String key) {
        long now = level.m_46467_();
        Long at = SCAN_AT.get(key);
        // A cache hit returns the stored list itself, so callers share it and must not modify it.
        if (at != null && now - at < SCAN_EVERY && TURRETS.containsKey(key)) return TURRETS.get(key);
        // The timestamp is written before scanning, so the next rescan for this key comes
        // SCAN_EVERY ticks after this one.
        SCAN_AT.put(key, now);
        List<BlockPos> out = new ArrayList<>();
        // The radius is widened by 8 blocks and only horizontal distance is checked, so Y is
        // ignored. Radius 32 gives r = 40 and r2 = 1600.
        int r = radius + 8, r2 = r * r;
        // >> 4 turns block coordinates into 16-block chunk coordinates. The arithmetic shift
        // floors negatives, so -1 >> 4 is -1.
        for (int cx = (center.m_123341_() - r) >> 4; cx <= (center.m_123341_() + r) >> 4; cx++) {
            for (int cz = (center.m_123343_() - r) >> 4; cz <= (center.m_123343_() + r) >> 4; cz++) {
                LevelChunk ch = level.m_7726_().m_7131_(cx, cz);
                // Chunks that come back null are skipped, so turrets in them are absent until a
                // later rescan.
                if (ch == null) continue;
                for (BlockEntity be : ch.m_62954_().values()) {
                    if (!(be instanceof TurretBlockEntity t) || !t.type().manned()) continue;
                    BlockPos p = be.m_58899_();
                    // long keeps dx * dx + dz * dz from overflowing int at large coordinates.
                    long dx = p.m_123341_() - center.m_123341_(), dz = p.m_123343_() - center.m_123343_();
                    if (dx * dx + dz * dz <= r2) out.add(p);
                }
            }
        }
        TURRETS.put(key, out);
        return out;
    }
}
