package com.alvidor.entity.npc.patrol;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.DustBanditEquip;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns roaming mob groups around players, with the mob type chosen by the biome at the spawn point.
 *
 * <p>Meant to run every {@link #TICK_INTERVAL} ticks. Per player it caps the count of nearby
 * {@link KenshiMobBase} instances, then tries to spawn a small group at a random offset (or on a nearby road),
 * rejecting any point inside a settlement or a player's territory. The group shares a patrol group id and,
 * for humans, one faction.
 */
public final class SpawnDirector {

    /** Spawn-check cadence (ticks). */
    public static final int TICK_INTERVAL = 400;
    /** Stop spawning new groups for a player once this many Kenshi mobs are within {@link #SPAWN_MAX} of them. */
    private static final int MOB_TARGET = 10;
    /** Try spawning a group between these radii from the player. */
    private static final double SPAWN_MIN = 72.0;
    private static final double SPAWN_MAX = 160.0;
    /** Members per spawned group: GROUP_MIN..GROUP_MAX inclusive. */
    private static final int GROUP_MIN = 3, GROUP_MAX = 6;
    /** Members scatter within this many blocks of each other. */
    private static final double GROUP_SPREAD = 3.0;
    /** Cached TDF keyed by seedOffset ^ islandScale-bits. See {@link #getTdf(KenshiBiomeSource)}. */
    private static volatile KenshiTerrainDensityFunction cachedTdf;
    private static volatile long cachedTdfKey = Long.MIN_VALUE;
    /** Chance that wild humans spawn as dust bandits, in bandit land and elsewhere. */
    private static final float BANDIT_SHARE_BANDIT_LAND = 0.6F;
    private static final float BANDIT_SHARE_WILD = 0.3F;

    private SpawnDirector() {}

    /** Periodic per-level tick: tries one group spawn per eligible player. */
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
            int near = countNearbyKenshiMobs(level, player);
            // The cap is checked before the group spawns, not per member. With 9 mobs nearby, a
            // 6-member group brings the count to 15.
            if (near >= MOB_TARGET) continue;
            trySpawnGroup(level, player, seed, tdf, seedOffset, islandScale);
        }
    }

    private static void trySpawnGroup(ServerLevel level, ServerPlayer player, long seed,
                                      KenshiTerrainDensityFunction tdf,
                                      long seedOffset, int islandScale) {
        int px = (int) player.m_20185_(), pz = (int) player.m_20189_();
        // Only some calls look for a road point at all. Otherwise all 8 attempts are random ring
        // points.
        double[] road = level.m_213780_().m_188499_() ? findRoadSpawnPoint(px, pz, seed, tdf, level.m_213780_()) : null;
        // Sample up to 8 points in the spawn ring (the first may be a road point); the first acceptable one wins.
        int sx = 0, sz = 0, sy = 0;
        boolean found = false;
        for (int attempt = 0; attempt < 8; attempt++) {
            int cx, cz;
            // The road point must pass the same gates as a random point. If it is rejected, the
            // remaining 7 attempts use random ring points.
            if (attempt == 0 && road != null) { cx = (int) road[0]; cz = (int) road[1]; }
            else {
                double ang = level.m_213780_().m_188500_() * Math.PI * 2;
                // The distance is uniform across the ring's width, not its area. A factor of 0.5
                // gives 72 + 0.5 * 88 = 116 blocks.
                double dist = SPAWN_MIN + level.m_213780_().m_188500_() * (SPAWN_MAX - SPAWN_MIN);
                cx = px + (int) (Math.cos(ang) * dist); cz = pz + (int) (Math.sin(ang) * dist);
            }
            if (insideSettlement(seed, cx, cz, tdf)) continue;  // city / village gate
            if (insidePlayerTerritory(level, cx, cz)) continue;
            // Skip unloaded columns, so the heightmap and light reads below only touch loaded
            // ground.
            if (!LoadedChunks.column(level, cx, cz)) continue;
            int cy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            // Require real sky exposure and a reasonably level spot.
            if (level.m_45517_(LightLayer.SKY, new BlockPos(cx, cy, cz)) < 9) continue;
            if (!flatEnough(level, cx, cy, cz)) continue;
            sx = cx; sz = cz; sy = cy; found = true;
            break;
        }
        if (!found) return;

        BlockPos surfacePos = new BlockPos(sx, sy, sz);
        // The biome at the chosen anchor decides the type for the whole group. A biome with no
        // roaming spawns ends the attempt even though a spot was found.
        MobPick pick = mobTypeFor(KenshiBiomeComputer.biomeAt(seedOffset, islandScale, sx, sz), level);
        if (pick == null) return;
        // 1 in 20 non-bandit groups is a recruit encounter: the first civilised member spawned becomes a lone
        // recruitable instead of a patrol member.
        boolean recruitEncounter = !pick.bandit() && level.m_213780_().m_188503_(20) == 0;
        // One faction per group for its humans, rolled once and applied to every human member below.
        FactionId humanFaction = pick.bandit() ? null : wildHumanFaction(level, tdf, sx, sz, false, level.m_213780_());
        long groupId = level.m_213780_().m_188505_();
        // The bound is GROUP_MAX - GROUP_MIN + 1 = 4, so count spans 3..6.
        int count = GROUP_MIN + level.m_213780_().m_188503_(GROUP_MAX - GROUP_MIN + 1);
        DifficultyInstance diff = level.m_6436_(surfacePos);
        for (int i = 0; i < count; i++) {
            KenshiMobBase mob = pick.type().m_20615_(level);
            // A failed creation is skipped without a retry, so the group can come out smaller than
            // count.
            if (mob == null) continue;
            double ox = (level.m_213780_().m_188500_() - 0.5) * 2 * GROUP_SPREAD;
            double oz = (level.m_213780_().m_188500_() - 0.5) * 2 * GROUP_SPREAD;
            int mx = sx + (int) ox, mz = sz + (int) oz;
            int my = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz);
            // A scattered member whose surface lies more than 3 blocks above or below the anchor
            // falls back to the anchor itself, so on rough ground several members can share one
            // block.
            if (Math.abs(my - sy) > 3) { mx = sx; mz = sz; my = sy; }
            mob.m_7678_(mx + 0.5, my, mz + 0.5, level.m_213780_().m_188501_() * 360f, 0);
            mob.m_6518_(level, diff, MobSpawnType.NATURAL, null, null);

            // Faction + equipment by race: bandit groups, and humans whose group faction is the dust bandits,
            // are made bandits; other humans take the group faction and a faction weapon.
            boolean human = "human".equals(mob.raceProfile().id());
            if (pick.bandit() || (human && humanFaction == FactionId.DUST_BANDITS)) {
                DustBanditEquip.makeBandit(mob, level.m_213780_());
            } else if (human) {
                mob.setFactionId(humanFaction);
                mob.m_8061_(EquipmentSlot.MAINHAND, KenshiCommand.factionMeleeWeapon(humanFaction, level.m_213780_()));
            } else {
                // Every member uses the anchor (sx, sz), so all non-human members of a group get
                // the same faction.
                mob.setFactionId(wildFactionAt(level, tdf, sx, sz));
            }
            boolean recruit = recruitEncounter && mob.raceProfile().isCivilised();
            // If the recruit's spawn check fails below, the flag is recomputed for the next
            // member, so a later civilised member can still become the recruit.
            if (recruit) {
                Recruits.makeRecruit(mob, new Random(level.m_213780_().m_188505_()));
            } else {
                mob.brain().setPatrolGroupId(groupId);
            }
            // Recruits also get the wilderness as patrol home, not only patrol members.
            mob.brain().setPatrolHome(WorldFaction.WILDERNESS);
            if (mob.m_6914_(level)) {
                level.m_47205_(mob);
                // A recruitable is a one-unit encounter.
                if (recruit) return;
            }
        }
    }

    /** Faction for non-human wild spawns: the territory owner at (x,z), or the wilderness faction when unowned. */
    public static FactionId wildFactionAt(ServerLevel level,
            KenshiTerrainDensityFunction tdf, int x, int z) {
        WorldFaction o =
                FactionTerritory.ownerAt(level, tdf, x, z);
        FactionId f = o == null
                ? FactionId.NONE : o.toFactionId();
        // Also covers an owner whose own id maps to NONE.
        if (f == FactionId.NONE) f = WorldFaction.WILDERNESS.toFactionId();
        return f;
    }

    /** Faction for a spawned group's humans: the territory owner at (x,z) when it is a real owner; otherwise
     *  (unowned, player-owned, or bandit-mapped ground not owned by the dust bandits) dust bandits or nomads,
     *  with the bandit share depending on {@code banditLand}. */
    public static FactionId wildHumanFaction(ServerLevel level,
            KenshiTerrainDensityFunction tdf, int x, int z, boolean banditLand,
            RandomSource rng) {
        WorldFaction o =
                FactionTerritory.ownerAt(level, tdf, x, z);
        FactionId owned = o == null
                ? FactionId.NONE : o.toFactionId();
        // A territory whose id maps to DUST_BANDITS but whose owner is some other WorldFaction
        // counts as wild, so its humans are rolled below instead of inheriting the bandit id.
        boolean wild = owned == FactionId.NONE
                || owned == FactionId.PLAYER
                || (owned == FactionId.DUST_BANDITS
                    && o != WorldFaction.DUST_BANDITS);
        if (!wild) return owned;
        return rng.m_188501_() < (banditLand ? BANDIT_SHARE_BANDIT_LAND : BANDIT_SHARE_WILD) ? FactionId.DUST_BANDITS
                : FactionId.NOMADS;
    }

    /** The active world's density function, or null when continents are off or no biome source is active. */
    @Nullable
    public static KenshiTerrainDensityFunction activeTdf() {
        if (!KenshiBiomeComputer.isContinents()) return null;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        return bs == null ? null : getTdf(bs);
    }

    /** True when surface heights 4 blocks out on each axis stay within 4 blocks of each other and of y. */
    private static boolean flatEnough(ServerLevel level, int x, int y, int z) {
        int min = y, max = y;
        for (int[] d : new int[][]{{4,0},{-4,0},{0,4},{0,-4}}) {
            int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + d[0], z + d[1]);
            if (h < min) min = h;
            if (h > max) max = h;
        }
        // The centre height y is included in min and max. For y = 64 and neighbours 62, 66, 64, 65
        // the spread is 4, which passes.
        return max - min <= 4;
    }

    /**
     * Picks a random point on a nearby, non-abandoned road segment between {@value #SPAWN_MIN} and
     * {@value #SPAWN_MAX} blocks of the player, or null when there is none.
     */
    private static double[] findRoadSpawnPoint(int px, int pz, long seed,
            KenshiTerrainDensityFunction tdf, RandomSource rng) {
        List<RoadNetwork.Seg> segs =
                RoadNetwork.nearIfReady(seed, tdf, px, pz);
        // No nearby segments, or a road network that is not ready yet, means no road point.
        if (segs.isEmpty()) return null;
        double minSq = SPAWN_MIN * SPAWN_MIN, maxSq = SPAWN_MAX * SPAWN_MAX;
        List<double[]> ring = new ArrayList<>();
        for (var seg : segs) {
            if (seg.abandoned()) continue;
            double dx = seg.x2() - seg.x1(), dz = seg.z2() - seg.z1();
            double len = Math.hypot(dx, dz);
            // Drops segments shorter than one block, whose start and end are nearly the same
            // point.
            if (len < 1) continue;
            // The step is 4 / len of the segment's parameter. A 100-block segment steps 0.04,
            // giving about 26 samples. Longer segments add more samples, so they are picked more
            // often.
            for (double t = 0; t <= 1; t += 4.0 / len) {        // sample the segment every ~4 blocks
                double x = seg.x1() + dx * t, z = seg.z1() + dz * t;
                double dsq = (x - px) * (x - px) + (z - pz) * (z - pz);
                // Squared distances are compared against squared radii, so no square root is
                // needed.
                if (dsq >= minSq && dsq <= maxSq) ring.add(new double[]{x, z});
            }
        }
        return ring.isEmpty() ? null : ring.get(rng.m_188503_(ring.size()));
    }

    /** True when a territory beacon has an owner at (x,z). */
    private static boolean insidePlayerTerritory(ServerLevel level, int x, int z) {
        return Territories.beaconOwnerAt(level, x, z) != null;
    }

    /** True when (x,z) is within a settlement's footprint (city or village) plus a 6-block margin. */
    private static boolean insideSettlement(long seed, int x, int z,
            KenshiTerrainDensityFunction tdf) {
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            double dx = x - c.cx(), dz = z - c.cz();
            double rr = c.radius() + 6;
            // Strictly less than: for a radius of 40 the limit is 46, so a point exactly 46 blocks
            // away is outside.
            if (dx * dx + dz * dz < rr * rr) return true;
        }
        // Villages are looked up on a 1500-block grid. floorDiv keeps negative coordinates in the
        // right cell (x = -1 gives cell -1), and the 3x3 block of cells catches villages near a
        // cell edge.
        int gx = Math.floorDiv(x, 1500), gz = Math.floorDiv(z, 1500);
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            for (CitySites.City c : CitySites.villagesIn(seed, gx + ox, gz + oz, tdf)) {
                double dx = x - c.cx(), dz = z - c.cz();
                double rr = c.radius() + 6;
                if (dx * dx + dz * dz < rr * rr) return true;
            }
        }
        return false;
    }

    /** The mob to spawn at a given biome, and whether the group spawns as dust bandits. */
    private record MobPick(EntityType<? extends KenshiMobBase> type, boolean bandit) {
        /**
         * A pick made with the one-argument form is never a bandit group.
         */
        MobPick(EntityType<? extends KenshiMobBase> type) { this(type, false); }
    }

    /** Biome -> mob type to spawn there; null for biomes without roaming spawns. */
    private static MobPick mobTypeFor(KenshiBiomeType b, ServerLevel level) {
        RandomSource rng = level.m_213780_();
        return switch (b) {
            // One group in three is shek. The rest are bandit humans.
            case BORDER_ZONE, ROYAL_VALLEY, THE_IRON_TRAIL ->
                    rng.m_188503_(3) == 0 ? new MobPick(KenshiEntities.SHEK_MALE.get())
                                          : new MobPick(KenshiEntities.HUMAN.get(), true);
            case GREAT_DESERT, BONEFIELDS, HIGH_BONEFIELDS, CHEATERS_RUN, DREG, SHEM, THE_OUTLANDS,
                    STOBES_GAMBLE, STOBES_GARDEN, GREY_DESERT, SKIMSANDS, ARACH, BAST,
                    STORMGAP_COAST, THE_HOOK, HENG, WEND, FLOODLANDS, THE_PITS, THE_PITS_EAST,
                    SOUTH_WETLANDS, LEVIATHAN_COAST, NORTHERN_COAST ->
                    new MobPick(KenshiEntities.HUMAN.get(), rng.m_188499_());
            case STENN_DESERT, BERSERKER_COUNTRY ->
                    new MobPick(rng.m_188499_() ? KenshiEntities.SHEK_MALE.get() : KenshiEntities.SHEK_FEMALE.get());
            case OKRANS_GULF, OKRANS_PRIDE, OKRANS_VALLEY, ARM_OF_OKRAN, SKINNERS_ROAM ->
                    new MobPick(KenshiEntities.HUMAN.get());
            case CANNIBAL_PLAINS, BURNING_FOREST, HIDDEN_FOREST, THE_SHRIEKING_FOREST ->
                    new MobPick(rng.m_188499_() ? KenshiEntities.CANNIBAL.get() : KenshiEntities.SKINNY_CANNIBAL.get());
            case DEADLANDS, THE_BLACK_DESERT, IRON_VALLEYS, THE_GRID,
                    SNIPER_VALLEY, SPINE_CANYON, PURPLE_SANDS ->
                    new MobPick(rng.m_188499_() ? KenshiEntities.SKELETON_KENSHI.get() : KenshiEntities.SKELETON_MK2.get());
            case VENGE -> new MobPick(KenshiEntities.P4_UNIT.get());
            case ASHLANDS, THE_EYE -> {
                MobPick p = switch (rng.m_188503_(3)) {
                    case 0  -> new MobPick(KenshiEntities.P4_UNIT.get());
                    case 1  -> new MobPick(KenshiEntities.SKELETON_KENSHI.get());
                    default -> new MobPick(KenshiEntities.SKELETON_MK2.get());
                };
                yield p;
            }
            case FOG_ISLANDS -> new MobPick(rng.m_188503_(10) == 0 ? KenshiEntities.DEADHIVE_PRINCE.get()
                    : rng.m_188499_() ? KenshiEntities.DEADHIVE.get()
                    : KenshiEntities.DEADHIVE_WARRIOR.get());
            case VAIN, HOWLER_MAZE, SHUN, SINKUUN ->
                    new MobPick(rng.m_188499_() ? KenshiEntities.HIVE.get() : KenshiEntities.HIVE_WARRIOR.get());
            case FISHMAN_ISLAND, RAPTOR_ISLAND, FLAT_LAGOON, GREENBEACH ->
                    new MobPick(KenshiEntities.FISHMAN.get());
            case OCEAN, FORBIDDEN_ISLE, REBIRTH, DARKFINGER, THE_CRATER, GREYSHELF, OBEDIENCE,
                    THE_UNWANTED_ZONE, WATCHERS_RIM, SPIDER_PLAINS, SWAMP, SONOROUS_DARK -> null;
            // Any biome not listed spawns bandit humans.
            default -> new MobPick(KenshiEntities.HUMAN.get(), true);
        };
    }

    private static int countNearbyKenshiMobs(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(KenshiMobBase.class, player.m_20191_().m_82400_(SPAWN_MAX),
                LivingEntity::m_6084_).size();
    }

    private static KenshiTerrainDensityFunction getTdf(KenshiBiomeSource bs) {
        // The key folds the seed offset and the island scale's double bits into one long, and any
        // change to either rebuilds the function. The starting key of Long.MIN_VALUE and the null
        // check make the first call always build one.
        long key = bs.getSeedOffset() ^ Double.doubleToLongBits(bs.getIslandScale());
        if (cachedTdf == null || cachedTdfKey != key) {
            cachedTdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            cachedTdfKey = key;
        }
        return cachedTdf;
    }
}
