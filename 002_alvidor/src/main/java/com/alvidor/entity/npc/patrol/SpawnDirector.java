package com.alvidor.entity.npc.patrol;

import com.alvidor.command.MobTypes;
import com.alvidor.entity.BirthProsthetics;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.BirthBudget;
import com.alvidor.territory.Territories;
import com.alvidor.util.HiddenSpawn;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns groups of Kenshi mobs around players. The director picks a place in the world
 * and fills it with a squad of the right kind of mob for that place: skeletonbots in
 * Sniper Valley, otherwise whatever the zone's wild squad rules pick.
 */
public final class SpawnDirector {

    /** How often we re-check (game ticks). */
    public static final int TICK_INTERVAL = 400;

    /** Mob-population cap near each player. Over it, no new spawns. */
    private static final int MOB_TARGET = 10;

    /** Mobs spawn within this ring (blocks) of the player: min/max distance. */
    private static final double SPAWN_MIN = 72.0;
    private static final double SPAWN_MAX = 160.0;

    /** A group gathers within this radius (blocks) of its anchor point. */
    private static final double GROUP_SPREAD = 3.0;

    /** Cached density function — identical at every tick, so we don't rebuild it. */
    private static volatile KenshiTerrainDensityFunction cachedTdf;
    private static volatile long cachedTdfKey = Long.MIN_VALUE;

    // ── Faction picking ────────────────────────────────────────────────────

    /** Share of human mobs in "bandit land" that are bandits (otherwise nomads) — only
     *  where no authored faction owns the spot. */
    private static final float BANDIT_SHARE_BANDIT_LAND = 0.6f;
    /** Same chance in wilderness. */
    private static final float BANDIT_SHARE_WILD = 0.3f;

    private SpawnDirector() {}

    /**
     * One world tick: for each non-spectator player below the mob cap, try to spawn a
     * group near them.
     */
    public static void tick(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf = getTdf(bs);
        long seed = level.m_7328_();
        long seedOffset = bs.getSeedOffset();
        int islandScale = bs.getIslandScale();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // The cap is checked before spawning, so a squad can push the count past it. For
            // example, 9 nearby mobs plus a squad of 5 gives 14.
            if (countNearbyKenshiMobs(level, player) >= MOB_TARGET) continue;
            trySpawnGroup(level, player, seed, tdf, seedOffset, islandScale);
        }
    }

    /**
     * Try to spawn one squad near a player — a hidden approach point that is not in
     * view, otherwise the rearmost fallback.
     */
    private static void trySpawnGroup(ServerLevel level, ServerPlayer player, long seed,
                                      KenshiTerrainDensityFunction tdf,
                                      long seedOffset, int islandScale) {
        int px = (int) player.m_20185_();
        int pz = (int) player.m_20189_();

        // ── Find a valid spawn point ────────────────────────────────────────
        // Every candidate is checked against all players' view. Rather than fail the
        // tick when every candidate is seen, the rearmost seen candidate is used.
        double[] road = level.m_213780_().m_188499_()
                ? findRoadSpawnPoint(px, pz, seed, tdf, level.m_213780_()) : null;
        int sx = 0, sz = 0, sy = 0;
        boolean found = false;
        int[] spare = null;
        double spareRear = -1;
        for (int attempt = 0; attempt < 8 && !found; attempt++) {
            int cx, cz;
            // Only the first attempt can use the road point. It still has to pass every check
            // below, and the other seven attempts use random directions.
            if (attempt == 0 && road != null) {
                cx = (int) road[0];
                cz = (int) road[1];
            } else {
                double ang = HiddenSpawn.angleFor(player, attempt, level.m_213780_());
                double dist = SPAWN_MIN + level.m_213780_().m_188500_() * (SPAWN_MAX - SPAWN_MIN);
                cx = px + (int) (Math.cos(ang) * dist);
                cz = pz + (int) (Math.sin(ang) * dist);
            }

            // Never near settlements, and never inside a beacon territory.
            if (insideSettlement(seed, cx, cz, tdf)) continue;
            if (insidePlayerTerritory(level, cx, cz)) continue;
            // The column must be loaded before its height is read.
            if (!LoadedChunks.column(level, cx, cz)) continue;

            int cy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            // Requires a sky light of at least 9 at the surface block.
            if (level.m_45517_(LightLayer.SKY, new BlockPos(cx, cy, cz)) < 9) continue;
            if (!flatEnough(level, cx, cy, cz)) continue;

            // The test covers every player within 192 blocks, not just this one.
            if (!HiddenSpawn.seenByAny(level, cx + 0.5, cy, cz + 0.5, 192.0)) {
                sx = cx; sz = cz; sy = cy;
                found = true;
            } else {
                double rear = HiddenSpawn.rearness(player, cx, cz);
                // Only seen candidates reach here. The rearmost one is kept as the spare. Because
                // the comparison is strict, ties keep the earlier candidate. spareRear starts at
                // -1, so any rearness above -1 becomes the spare.
                if (rear > spareRear) {
                    spareRear = rear;
                    spare = new int[]{cx, cy, cz};
                }
            }
        }
        // The spare is used only if no candidate was unseen. If every candidate failed the terrain
        // checks, there is no spare and this tick spawns nothing for this player.
        if (!found && spare != null) {
            sx = spare[0];
            sy = spare[1];
            sz = spare[2];
            found = true;
        }
        if (!found) return;

        BlockPos surfacePos = new BlockPos(sx, sy, sz);
        RandomSource rng = level.m_213780_();

        // ── Pick the squad type: Sniper Valley first, then the zone's wild squads ──
        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(seedOffset, islandScale, sx, sz);
        SkeletonSquad sniper = zone == KenshiBiomeType.SNIPER_VALLEY ? SkeletonSquad.SNIPERBOTS : null;
        WildZones.Squad wild = sniper == null ? WildZones.pick(zone, rng) : null;
        // Zones with no wild squads and outside Sniper Valley spawn nothing.
        if (sniper == null && wild == null) return; // not ground where anything spawns

        // Occasional recruit encounter: only for non-raider wild squads.
        boolean recruitEncounter = wild != null
                && !wild.faction().isRaider() && rng.m_188503_(20) == 0;
        long groupId = rng.m_188505_(); // shared by the members of this squad
        // Wild squads have a fixed size, while a sniperbot squad's size is drawn from rng.
        int count = wild != null ? wild.size() : sniper.count(rng);

        DifficultyInstance diff = level.m_6436_(surfacePos);
        // The budget is taken for the whole squad before any mob is created. If it is refused,
        // nobody spawns.
        if (!BirthBudget.takeGroup(level, count, BirthBudget.Priority.BACKGROUND)) return;
        for (int i = 0; i < count; i++) {
            KenshiMobBase mob = wild != null ? MobTypes.create(level, wild.specAt(i))
                    : (KenshiMobBase) sniper.typeAt(i).m_20615_(level);
            if (mob == null) continue;

            // Each offset lies in [-3, 3). The int cast truncates toward zero, so the actual shift
            // is -2..2 blocks (2.7 → 2, -2.9 → -2). A shift of 0 is twice as likely as the others.
            double ox = (rng.m_188500_() - 0.5) * 2.0 * GROUP_SPREAD;
            double oz = (rng.m_188500_() - 0.5) * 2.0 * GROUP_SPREAD;
            int mx = sx + (int) ox;
            int mz = sz + (int) oz;
            int my = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz);
            // Any member more than 3 blocks above or below the anchor is put on the anchor itself.
            if (Math.abs(my - sy) > 3) { mx = sx; mz = sz; my = sy; } // hole/pillar: drop to centre

            mob.m_7678_(mx + 0.5, my, mz + 0.5,
                    rng.m_188501_() * 360f, 0f);
            if (wild != null)
                mob.m_6518_(level, diff, MobSpawnType.EVENT, null, null);
            else
                mob.m_6518_(level, diff, MobSpawnType.NATURAL, null, null);
            if (wild != null) {
                mob.setFactionId(wild.faction());
                mob.setRole(BehaviorRole.PATROL);
                PatrolComposition.apply(mob, wild.faction(),
                        PatrolComposition.rankFor(i, count), new Random(rng.m_188505_()));
                BirthProsthetics.natural(mob, rng);
            } else {
                sniper.dress(mob, i, rng);
            }

            // Only a civilised member can become the recruit. Other members of the same squad keep
            // the group id.
            boolean recruit = recruitEncounter && mob.raceProfile().isCivilised();
            if (recruit) {
                // The recruit doesn't join the squad's patrol group.
                Recruits.makeRecruit(mob, new Random(rng.m_188505_()));
            } else {
                mob.brain().setPatrolGroupId(groupId);
            }
            // Set on every member, the recruit included.
            mob.brain().setPatrolHome(WorldFaction.WILDERNESS);
            if (mob.m_6914_(level)) {
                level.m_47205_(mob);
                // The break happens only once a recruit is actually added. Members spawned earlier
                // stay in the world. If adding the recruit fails, the loop goes on, and a later
                // civilised member can become the recruit instead.
                if (recruit) break; // one recruit per encounter, the rest of the squad isn't spawned
            }
        }
    }

    // ── Faction picking ────────────────────────────────────────────────────

    /**
     * The faction that holds terrain at a point, resolved from the faction territory map;
     * unowned spots fall back to wilderness. Never null.
     */
    public static FactionId wildFactionAt(ServerLevel level,
                                          KenshiTerrainDensityFunction tdf, int x, int z) {
        WorldFaction owner = FactionTerritory.ownerAt(level, tdf, x, z);
        FactionId owned = owner == null ? FactionId.NONE : owner.toFactionId();
        // An owner whose own id is NONE is also treated as wilderness.
        if (owned == FactionId.NONE) owned = WorldFaction.WILDERNESS.toFactionId();
        return owned;
    }

    /**
     * The faction of a wild human at a point: an owner's own faction where it holds the
     * ground, otherwise bandits or nomads, with the bandit share depending on whether
     * this is bandit land. Never null, never PLAYER.
     */
    public static FactionId wildHumanFaction(ServerLevel level,
                                             KenshiTerrainDensityFunction tdf,
                                             int x, int z, boolean banditLand,
                                             RandomSource rng) {
        WorldFaction owner = FactionTerritory.ownerAt(level, tdf, x, z);
        FactionId owned = owner == null ? FactionId.NONE : owner.toFactionId();
        // Unowned, player-owned, or bandit-mapped ground not owned by the Dust Bandits
        // themselves gets the bandit-vs-nomad pick.
        boolean wild = owned == FactionId.NONE
                || owned == FactionId.PLAYER
                || (owned == FactionId.DUST_BANDITS && owner != WorldFaction.DUST_BANDITS);
        if (!wild) return owned;
        // Gives bandits 60% of the time in bandit land and 30% elsewhere; otherwise nomads.
        return rng.m_188501_() < (banditLand ? BANDIT_SHARE_BANDIT_LAND : BANDIT_SHARE_WILD)
                ? FactionId.DUST_BANDITS : FactionId.NOMADS;
    }

    /** The live density function, or null when the overworld isn't the continents. */
    @Nullable
    public static KenshiTerrainDensityFunction activeTdf() {
        if (!KenshiBiomeComputer.isContinents()) return null;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        return bs == null ? null : getTdf(bs);
    }

    // ── Point picking ─────────────────────────────────────────────────────

    /**
     * Ground whose height, together with the four columns four blocks away, varies by at
     * most four blocks. A neighbouring column in an unloaded chunk fails the test.
     */
    private static boolean flatEnough(ServerLevel level, int x, int y, int z) {
        int min = y, max = y;
        int[][] d = {{4, 0}, {-4, 0}, {0, 4}, {0, -4}};
        for (int[] o : d) {
            // A neighbour column in an unloaded chunk counts as not flat.
            if (!LoadedChunks.column(level, x + o[0], z + o[1])) return false;
            int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + o[0], z + o[1]);
            if (h < min) min = h;
            if (h > max) max = h;
        }
        // For example, heights 64, 66, 68, 63 and 65 give 68 − 63 = 5, so the spot is rejected.
        return max - min <= 4;
    }

    /**
     * A spot on an actual road: among the non-abandoned road segments near the player,
     * pick a point 72–160 blocks away. Returns null if there's none — the caller then
     * falls back to an arbitrary direction.
     */
    private static double[] findRoadSpawnPoint(int px, int pz, long seed,
                                               KenshiTerrainDensityFunction tdf,
                                               RandomSource rng) {
        // Only the road segments already available; may be empty.
        List<RoadNetwork.Seg> segs = RoadNetwork.nearIfReady(seed, tdf, px, pz);
        if (segs.isEmpty()) return null;

        // Squared distances are compared, so no square root is needed: 72² = 5184 and 160² =
        // 25600.
        double minSq = SPAWN_MIN * SPAWN_MIN;
        double maxSq = SPAWN_MAX * SPAWN_MAX;
        List<double[]> ring = new ArrayList<>();
        for (RoadNetwork.Seg seg : segs) {
            if (seg.abandoned()) continue;
            double dx = seg.x2() - seg.x1(), dz = seg.z2() - seg.z1();
            double len = Math.hypot(dx, dz);
            // Segments under a block long are skipped. For a zero-length segment the step 4.0 /
            // len would be infinite.
            if (len < 1) continue;
            // Samples the segment about every 4 blocks. For example, a 100-block segment steps t
            // by 0.04, which gives roughly 26 points from t = 0 up to 1.
            for (double t = 0; t <= 1; t += 4.0 / len) {
                double x = seg.x1() + dx * t, z = seg.z1() + dz * t;
                double dsq = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (dsq >= minSq && dsq <= maxSq) ring.add(new double[]{x, z});
            }
        }
        return ring.isEmpty() ? null : ring.get(rng.m_188503_(ring.size()));
    }

    /** Inside a player's beacon territory. */
    private static boolean insidePlayerTerritory(ServerLevel level, int x, int z) {
        return Territories.beaconOwnerAt(level, x, z) != null;
    }

    /**
     * Is this point inside a settlement footprint — a named city or a village, plus a
     * small margin? We never spawn squads there.
     */
    private static boolean insideSettlement(long seed, int x, int z, KenshiTerrainDensityFunction tdf) {
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            double dx = x - c.cx(), dz = z - c.cz();
            // The test is strict, so a point exactly radius + 6 from the centre counts as outside.
            double rr = c.radius() + 6; // a shade outside the walls too
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        // Villages are scattered — gather the cells near this point and test each.
        int gx = Math.floorDiv(x, 1500);
        int gz = Math.floorDiv(z, 1500);
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                for (CitySites.City c : CitySites.villagesIn(seed, gx + ox, gz + oz, tdf)) {
                    double dx = x - c.cx(), dz = z - c.cz();
                    double rr = c.radius() + 6;
                    if (dx * dx + dz * dz < rr * rr) return true;
                }
            }
        }
        return false;
    }

    private static int countNearbyKenshiMobs(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(KenshiMobBase.class,
                player.m_20191_().m_82400_(SPAWN_MAX),
                LivingEntity::m_6084_).size();
    }

    private static KenshiTerrainDensityFunction getTdf(KenshiBiomeSource bs) {
        // The key mixes the seed offset with the bit pattern of the island scale. When it differs
        // from the cached key, the function is rebuilt from the source's current values.
        long key = bs.getSeedOffset() ^ Double.doubleToLongBits(bs.getIslandScale());
        if (cachedTdf == null || cachedTdfKey != key) {
            cachedTdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            cachedTdfKey = key;
        }
        return cachedTdf;
    }
}
