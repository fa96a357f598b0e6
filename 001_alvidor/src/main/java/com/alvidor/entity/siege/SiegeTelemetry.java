/*
 * Tracks per-siege statistics and, when enabled, writes three log lines per siege operation in the
 * level's dimension: a headline with engines, ammo, shots and broken blocks, then attacker role
 * counts, then defender posture. Counters are kept per operation center, created lazily by
 * counters() and bumped from outside through onBlockBroken and the public fields. Each snapshot
 * stores every probed mob's position in LAST_POS, so the next snapshot can compare against it to
 * count stuck mobs. Both maps are static and shared across levels until clearAll() empties them.
 */
package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityNavGraph;
import com.alvidor.worldgen.city.CitySites;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SiegeTelemetry {
    public static final int SNAPSHOT_TICKS = 200;

    private static boolean enabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Last sampled position and game tick per mob UUID, written by Issues.probe; the distance
     * moved between two snapshots decides whether a mob counts as stuck.
     */
    private static final Map<UUID, PosEntry> LAST_POS = new HashMap<>();

    /**
     * Stale samples are purged only once the map grows past this many entries, so small sieges
     * never pay for the sweep.
     */
    private static final int PURGE_AT = 2000;

    /**
     * Samples older than this are dropped; at the 1200 ticks per minute used for the elapsed time
     * below this is ten minutes.
     */
    private static final long STALE_AFTER_TICKS = 12000L;
    private static final Map<BlockPos, Counters> COUNTERS = new HashMap<>();

    /**
     * A mob still more than 3 blocks from its task that moved less than this since its previous
     * sample counts as stuck; beyond FAR_DIST it counts as far.
     */
    private static final double STUCK_DIST = 1.5;
    private static final double FAR_DIST = 60.0;

    public static final class Counters {
        public int shotsWall;
        public int shotsCenter;
        public int shotsMob;
        public int blocksBroken;
        public int lossesAtk;
        public int lossesDef;
        /**
         * -1 means no snapshot has seen this siege yet; the first snapshot stamps it so elapsed
         * minutes count from then.
         */
        public long startTick = -1;
    }

    /**
     * Lazily creates an entry for any center asked about; entries stay until clearAll().
     */
    public static Counters counters(BlockPos center) {
        return COUNTERS.computeIfAbsent(center, p -> new Counters());
    }

    public static void clearAll() {
        LAST_POS.clear();
        COUNTERS.clear();
    }

    /**
     * Invalidates the nav graph at the block, then credits the break to the first operation in the
     * same dimension whose center lies within 200 blocks (squared distance against 40000). The
     * return keeps a break from being counted twice when sieges overlap.
     */
    public static void onBlockBroken(ServerLevel level, BlockPos pos) {
        CityNavGraph.invalidate(pos);
        for (SiegeDirector.Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            if (op.center.m_123331_(pos) > 200 * 200) continue;
            counters(op.center).blocksBroken++;
            return;
        }
    }

    private record PosEntry(Vec3 pos, long tick) {}

    private SiegeTelemetry() {}

    public static void snapshot(ServerLevel level) {
        if (!enabled) return;
        List<SiegeDirector.Operation> ops = SiegeData.get(level).operations;
        if (ops.isEmpty()) return;
        for (SiegeDirector.Operation op : ops) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            Counters cnt = counters(op.center);
            if (cnt.startTick < 0) cnt.startTick = level.m_46467_();
            // Integer division by 1200 ticks, e.g. 3000 elapsed ticks log as 2 minutes.
            long mins = (level.m_46467_() - cnt.startTick) / 1200L;

            int engAlive = 0;
            // An engine counts only if its UUID still resolves to a living CatapultEntity.
            for (UUID id : op.engines) if (level.m_8791_(id) instanceof CatapultEntity c && c.m_6084_()) engAlive++;
            int seated = 0, ammo = 0;
            int gunners = 0, guards = 0, counter = 0, supply = 0, idle = 0, storm = 0;
            Issues atk = new Issues();
            // Roles are tested in a fixed order and the first match wins, so each living,
            // non-downed troop lands in exactly one bucket; a riding mob is always a gunner even
            // if it is also listed as a stormer.
            for (UUID id : op.troops) {
                if (!(level.m_8791_(id) instanceof KenshiMobBase m) || !m.m_6084_() || m.isDown()) continue;
                ammo += op.ammo.getOrDefault(id, 0);
                boolean hasTask = false;
                if (m.m_20159_()) {
                    seated++;
                    gunners++;
                    hasTask = true;
                } else if (op.stormers.contains(id)) {
                    storm++;
                    hasTask = true;
                } else if (op.counterAttack.contains(id)) {
                    counter++;
                    hasTask = true;
                } else if (m.siege().moveToId() >= 0) {
                    supply++;
                    hasTask = true;
                } else if (op.engineGuards.containsKey(id)) {
                    guards++;
                    hasTask = true;
                } else idle++;
                // Riding mobs are not probed, since their position follows the engine rather than
                // their own pathing.
                if (!m.m_20159_()) atk.probe(m, taskPos(level, m), hasTask);
            }

            // With no city at the center the defender section stays all zero.
            CitySites.City city = cityAt(level, op.center);
            int garrison = 0, onWall = 0, arrived = 0, climbing = 0, moving = 0, reserve = 0, wounded = 0,
                    onCrest = 0, sortie = 0;
            Issues def = new Issues();
            if (city != null) {
                String key = PatrolSim.key(city);
                // Garrison is every living, non-downed mob homed on this city with a guard slot
                // below 300, inside a box reaching cityRadius + 90 horizontally and 40 vertically.
                for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                        new AABB(op.center).m_82377_(op.cityRadius + 90, 40, op.cityRadius + 90),
                        o -> o.m_6084_() && !o.isDown() && key.equals(o.brain().guardHome())
                                && o.brain().guardSlot() < 300)) {
                    garrison++;
                    if (Woundedness.isWounded(m, 0.45f)) wounded++;
                    BlockPos post = m.siege().holdPos();
                    if (post != null) {
                        onWall++;
                        // Squared distance, so the 4.0 threshold means within 2 blocks of the post
                        // center.
                        double d = m.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5);
                        boolean atPost = d <= 4.0;
                        if (atPost) {
                            arrived++;
                            // On the crest means at the post, the post not below the mob's block
                            // Y, and the post at least 4 blocks above the operation center.
                            if (post.m_123342_() >= m.m_146904_()
                                    && post.m_123342_() - op.center.m_123342_() >= 4) {
                                onCrest++;
                            }
                        } else if (post.m_123342_() > m.m_146904_() + 1) climbing++;
                        else moving++;
                        def.probe(m, Vec3.m_82512_(post), true);
                    } else if (m.siege().moveToId() >= 0) {
                        sortie++;
                        def.probe(m, null, true);
                    } else {
                        reserve++;
                        // A reserve mob counts as having a task only while it has a target.
                        def.probe(m, null, m.m_5448_() != null);
                    }
                }
            }
            AlviDor.LOGGER.info(
                    "[SIEGE] {} t+{}m {} {} | ENG {}/{} (строится {}) seated {} ammo {} | shots w{} c{} m{} | broken {}",
                    cityName(city),
                    mins,
                    op.faction,
                    op.phase,
                    engAlive,
                    op.initialEngines,
                    op.pending.size(),
                    seated,
                    ammo,
                    cnt.shotsWall,
                    cnt.shotsCenter,
                    cnt.shotsMob,
                    cnt.blocksBroken);
            AlviDor.LOGGER.info(
                    "[SIEGE]  ATK roles: gun {} guard {} counter {} supply {} storm {} IDLE {} | {}",
                    gunners,
                    guards,
                    counter,
                    supply,
                    storm,
                    idle,
                    atk);
            // The fallback holds five zeros to match the five values logged.
            int[] why = city != null ? DefenseDirector.defendWhy(PatrolSim.key(city)) : new int[5];
            AlviDor.LOGGER.info(
                    "[SIEGE]  DEF: garrison {} wall {} (on-post {} ON-CREST {} climbing {} moving {}) sortie {} reserve {} wounded {} | {} | раздача: за-стеной {} ранен {} занят {} в-бою {} с-постом {}",
                    garrison,
                    onWall,
                    arrived,
                    onCrest,
                    climbing,
                    moving,
                    sortie,
                    reserve,
                    wounded,
                    def,
                    why[0],
                    why[1],
                    why[2],
                    why[3],
                    why[4]);
        }
        // Drop position samples of mobs that haven't been probed for a long time
        if (LAST_POS.size() > PURGE_AT) {
            long now = level.m_46467_();
            LAST_POS.values().removeIf(e -> now - e.tick() > STALE_AFTER_TICKS);
        }
    }


    /**
     * Task position by priority: held post, then the entity being moved to if it still exists,
     * then the current target; null leaves nothing to measure.
     */
    private static Vec3 taskPos(ServerLevel level, KenshiMobBase m) {
        if (m.siege().holdPos() != null) return Vec3.m_82512_(m.siege().holdPos());
        if (m.siege().moveToId() >= 0 && level.m_6815_(m.siege().moveToId()) != null)
            return level.m_6815_(m.siege().moveToId()).m_20182_();
        if (m.m_5448_() != null) return m.m_5448_().m_20182_();
        return null;
    }

    /**
     * Movement problem tally for one side in one snapshot, printed through toString().
     */
    private static final class Issues {
        int stuck, nopath, far, noTask, total;

        void probe(KenshiMobBase m, Vec3 task, boolean hasTask) {
            total++;
            Vec3 now = m.m_20182_();
            // put() overwrites the sample and returns the previous one; a first sighting gets
            // moved = 99, so it can never be stuck.
            PosEntry prevEntry = LAST_POS.put(m.m_20148_(), new PosEntry(now, m.m_9236_().m_46467_()));
            double moved = prevEntry == null ? 99.0 : prevEntry.pos().m_82554_(now);

            // Mobs without a task are counted only as no-task, and mobs with a task but no
            // position only in total.
            if (!hasTask) {
                noTask++;
                return;
            }
            if (task == null) return;

            double d = now.m_82554_(task);
            if (d > FAR_DIST) far++;
            // Within 3 blocks of the task a mob is neither stuck nor pathless, whatever its
            // movement.
            if (d > 3.0 && moved < STUCK_DIST) stuck++;
            if (d > 3.0 && m.m_21573_().m_26571_()) nopath++;
        }

        @Override
        public String toString() {
            // Shown as a dash when nothing was probed, e.g. a side with no city.
            if (total == 0) return "issues: -";
            return String.format("issues: stuck %d, nopath %d, far %d, no-task %d (of %d)", stuck, nopath, far,
                    noTask, total);
        }
    }


    private static CitySites.City cityAt(ServerLevel level, BlockPos center) {
        return Territories.cityAt(level, center.m_123341_(), center.m_123343_());
    }

    private static String cityName(CitySites.City c) {
        return c == null ? "?" : c.name();
    }
}
