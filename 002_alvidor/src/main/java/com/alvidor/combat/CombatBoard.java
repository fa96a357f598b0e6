package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.Near;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.level.Level;

/**
 * <b>Combat spacing around a target.</b>
 *
 * <p>Tracks who stands where around a target — counted per quarter sector relative to the target's
 * facing — so melee attackers of one team can spread out instead of stacking on one spot. Crossbow
 * holders are not counted.
 *
 * <p>Results are cached a few ticks per (target, team), so the per-tick cost is one map hit,
 * not a scan.
 */
public final class CombatBoard {

    private static final int TTL_TICKS = 10;
    private static final double PRESS_RADIUS = 4.0;
    /** Quarter zones around the target, keyed off the TARGET's facing. */
    public static final int SECTORS = 4;

    /** One instance per level. */
    private static final WeakHashMap<Level, CombatBoard> INSTANCES = new WeakHashMap<>();

    public static CombatBoard get(Level level) {
        return INSTANCES.computeIfAbsent(level, l -> new CombatBoard());
    }

    private CombatBoard() {}

    public static final class Pressure {
        public int attackers;
        public final int[] bySector = new int[SECTORS];
        long expiresAt;
    }

    private final Map<Long, Pressure> cache = new HashMap<>();
    private long lastPurge;

    private static long key(LivingEntity target, int teamId) {
        // Entity id shifted 20 bits, XORed with the low 20 bits of the team id. Example: id 5,
        // team 3 gives 5242883. Team ids that differ only above 20 bits share a key.
        return ((long) target.m_19879_() << 20) ^ (teamId & 0xFFFFF);
    }

    /** Which of the asker's teammates are attacking this target in melee, and where they stand around it. */
    public Pressure pressureOn(LivingEntity target, KenshiMobBase asker) {
        long now = target.m_9236_().m_46467_();
        purge(now);
        Pressure p = cache.get(key(target, asker.getTeamId()));
        // The cached result is shared by the whole team, so it counts the asker too when the asker
        // is attacking.
        if (p != null && p.expiresAt > now) return p;

        p = new Pressure();
        p.expiresAt = now + TTL_TICKS;

        int team = asker.getTeamId();
        Pressure out = p;
        // Only teammates who press this entity are counted.
        Near.each(target.m_9236_(), target.m_20185_(), target.m_20189_(), PRESS_RADIUS, team, null, e -> {
                    if (e.getTeamId() != team || !presses(e, target)) return true;
                    out.attackers++;
                    out.bySector[sectorOf(target, e.m_20185_(), e.m_20189_())]++;
                    return true;
                });

        cache.put(key(target, team), p);
        return p;
    }

    /**
     * The least-crowded sector for {@code asker}, or -1 if every sector already holds 2 or more
     * attackers (not counting the asker itself).
     */
    public int freeSector(LivingEntity target, KenshiMobBase asker) {
        Pressure p = pressureOn(target, asker);
        int best = -1, bestCount = Integer.MAX_VALUE;
        int mine = presses(asker, target) ? sectorOf(target, asker.m_20185_(), asker.m_20189_()) : -1;
        for (int i = 0; i < SECTORS; i++) {
            // Takes the asker out of its own sector so it does not crowd itself.
            int c = p.bySector[i] + (i == mine ? -1 : 0);   // don't count ourselves
            if (c < bestCount) { bestCount = c; best = i; }
        }
        // Strict < gives ties to the lowest sector. Example: counts [1,3,2,2] pick sector 0;
        // [2,3,2,2] give -1.
        return bestCount >= 2 ? -1 : best;
    }

    /** Does {@code e} target {@code target} within PRESS_RADIUS, in melee (no crossbow in hand)? Distances are compared squared. */
    private static boolean presses(KenshiMobBase e, LivingEntity target) {
        return e.m_5448_() == target && target.m_20280_(e) <= PRESS_RADIUS * PRESS_RADIUS
                && !(e.m_21205_().m_41720_() instanceof CrossbowItem);
    }

    /** Which quarter of the compass {@code (x,z)} is in, measured from the target's own facing. */
    public static int sectorOf(LivingEntity target, double x, double z) {
        double dx = x - target.m_20185_();
        double dz = z - target.m_20189_();
        double ang = Math.toDegrees(Math.atan2(dz, dx)) - target.m_146908_();
        // Normalised into 0..360 even for negative angles. With 4 sectors each spans 90°: 135° is
        // sector 1.
        ang = ((ang % 360) + 360) % 360;
        return (int) (ang / (360.0 / SECTORS)) % SECTORS;
    }

    /** Unit vector for the centre of a sector, relative to the target's facing. */
    public static double[] sectorDir(LivingEntity target, int sector) {
        // Adds half a sector to aim at its centre. Example: sector 1 points 135° from the target's
        // facing.
        double deg = target.m_146908_() + (sector + 0.5) * (360.0 / SECTORS);
        double rad = Math.toRadians(deg);
        return new double[] { Math.cos(rad), Math.sin(rad) };
    }

    private void purge(long now) {
        // Purges at most every 100 ticks; expired entries are skipped on lookup meanwhile.
        if (now - lastPurge < 100) return;
        lastPurge = now;
        cache.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
    }
}
