package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.SimIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.level.Level;

/**
 * Per-target coordination so attackers don't all converge on the same
 * {@link #SECTORS sectors} around one victim.
 *
 *  - Four 90° arc sectors measured from the target's facing.
 *  - An attacker asks for the sector with the fewest same-team attackers
 *    ({@link #freeSector}).
 *
 * Censuses are cached for a few ticks and shared by every asker of the same
 * team. Per-level singleton.
 */
public final class CombatBoard {

    /** Cache lifetime — sector census shared by every asker for this many ticks. */
    private static final int TTL_TICKS = 10;

    /** Scan radius for nearby attackers of the same target. */
    private static final double PRESS_RADIUS = 4.0;

    /** Four 90° sectors around the target's facing. */
    public static final int SECTORS = 4;

    /**
     * Keyed weakly by Level so a dropped level's board can be collected. WeakHashMap is
     * unsynchronized, so get must not be called from several threads at once.
     */
    private static final WeakHashMap<Level, CombatBoard> INSTANCES = new WeakHashMap<>();
    public static CombatBoard get(Level level) {
        return INSTANCES.computeIfAbsent(level, l -> new CombatBoard());
    }

    private CombatBoard() { }

    /** Census of who is currently striking one target. */
    public static final class Pressure {
        public int attackers;
        public final int[] bySector = new int[SECTORS];
        long expiresAt;
    }

    private final Map<Long, Pressure> cache = new HashMap<>();
    private long lastPurge;

    private static long key(LivingEntity target, int teamId) {
        // Entity id in the high bits, only the low 20 bits of the team id in the low bits.
        // Example: id 5, team 3 gives (5 << 20) ^ 3 = 5242883.
        return ((long) target.m_19879_() << 20) ^ (teamId & 0xFFFFF);
    }

    /**
     * Census of the target's striking mobs (same team as the asker, whose
     * current target is it, within {@link #PRESS_RADIUS}). Cached {@link #TTL_TICKS}.
     */
    public Pressure pressureOn(LivingEntity target, KenshiMobBase asker) {
        long now = target.m_9236_().m_46467_();
        purge(now);
        Pressure p = cache.get(key(target, asker.getTeamId()));
        // The cached Pressure object is shared by every asker of this team until it expires, so
        // callers must treat it as read-only.
        if (p != null && p.expiresAt > now) return p;

        p = new Pressure();
        p.expiresAt = now + TTL_TICKS;
        int team = asker.getTeamId();
        double rangeSq = PRESS_RADIUS * PRESS_RADIUS;
        // The lambda needs an effectively final reference, and p is reassigned above.
        Pressure out = p;
        SimIndex.forEachNear(target.m_9236_(),
                target.m_20185_(), target.m_20189_(),
                SimIndex.ringFor(PRESS_RADIUS),
                asker, e -> {
                    if (e.getTeamId() != team) return true;
                    if (e.m_5448_() != target) return true;
                    if (target.m_20280_(e) > rangeSq) return true;
                    // Crossbow users stand off and shoot — they don't
                    // join the melee approach, so they get no sector claim.
                    if (e.m_21205_().m_41720_() instanceof CrossbowItem) return true;
                    out.attackers++;
                    out.bySector[sectorOf(target, e.m_20185_(), e.m_20189_())]++;
                    return true;
                });
        cache.put(key(target, team), p);
        return p;
    }

    /** Lightest arc sector for approach; the asker's own sector counts one less. */
    public int freeSector(LivingEntity target, KenshiMobBase asker) {
        Pressure p = pressureOn(target, asker);
        int best = -1, bestCount = Integer.MAX_VALUE;
        int mine = sectorOf(target, asker.m_20185_(), asker.m_20189_());
        for (int i = 0; i < SECTORS; i++) {
            // Example: bySector {1,2,1,0} with mine = 1 gives counts {1,1,1,0}, so sector 3 wins.
            // Ties keep the lowest index because the test is strict <.
            int c = p.bySector[i] + (i == mine ? -1 : 0); // discount self → keep roughly in place
            if (c < bestCount) { bestCount = c; best = i; }
        }
        // Even the lightest sector has ≥2 rivals — signal the caller with -1.
        return bestCount >= 2 ? -1 : best;
    }

    /** Arc sector (0..3) of point (x,z) around the target's facing. */
    public static int sectorOf(LivingEntity target, double x, double z) {
        double dx = x - target.m_20185_(), dz = z - target.m_20189_();
        double ang = Math.toDegrees(Math.atan2(dz, dx)) - target.m_146908_();
        // Java's % keeps the sign, so the double modulo maps into [0,360): -30 becomes 330, which
        // is sector 3.
        ang = ((ang % 360) + 360) % 360;
        // The final % SECTORS folds a value that rounds up to 360.0 back to sector 0 instead of 4.
        return (int) (ang / 90.0) % SECTORS;
    }

    /** Unit direction to the centre of a sector. XZ only. */
    public static double[] sectorDir(LivingEntity target, int sector) {
        // Same frame as sectorOf (cos on x, sin on z, offset by yaw), so the result points at the
        // middle of the arc that sectorOf numbers the same.
        double deg = target.m_146908_() + (sector + 0.5) * 90.0;
        double rad = Math.toRadians(deg);
        return new double[]{ Math.cos(rad), Math.sin(rad) };
    }

    private void purge(long now) {
        // Expired entries may linger for up to 100 ticks. pressureOn ignores them because it
        // checks expiresAt itself.
        if (now - lastPurge < 100) return;
        lastPurge = now;
        cache.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
    }
}
