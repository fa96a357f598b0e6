package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.city.CityCapture;
import com.alvidor.city.CityRuleData;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.KenshiItems;
import com.alvidor.limbo.RaceLimboData;
import com.alvidor.steelring.SteelRing;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * Central controller for all active sieges: {@link #tick} processes every operation of the level
 * in one pass and assigns the troops their roles (gunners, battery builders, engine guards,
 * sortie answerers, stormers).
 *
 * <p>Phases: {@code ENCAMP} (the camp is set up) → {@code BOMBARD} (batteries are built and fire) →
 * {@code ASSAULT} (troops storm the breaches and gates) → {@code SACK} (the garrison is broken,
 * the city is looted) → {@code RETREAT} (the army withdraws).
 */
public final class SiegeDirector {

    public static final int TICK_INTERVAL = 10;
    /** Hard time limit for a siege; after it the siege is lifted. */
    private static final long SIEGE_LIMIT_TICKS = 15_000L;
    /** Hard cap on a player raid's assault, counted from the start of the assault. */
    private static final long RAID_HARD_LIMIT_TICKS = 6_000L;
    /** Maximum number of troops active in one operation. */
    public static final int HUB_SIEGE_MOBS = 80;            // per-city maximum
    /** Scripted operation: time for assault. */
    private static final long SCRIPTED_ASSAULT_AT = 5_000L;
    /** Scripted operation: time for withdraw. */
    private static final long SCRIPTED_LIMIT = 10_000L;
    /** NPC siege: how long to bombard before the assault. */
    private static final long FORCED_ASSAULT_AT = 3_000L;   // 2.5 min
    /** Player raid: how long to bombard before the assault. */
    private static final long PLAYER_BOMBARD_TICKS = 1_200L; // 1 min
    /** Engines older than this that stand outside any city are discarded. */
    private static final long ABANDONED_ENGINE_AGE = 24_000L; // 20 min

    private SiegeDirector() {}

    /**
     * An active siege. Persisted via {@link SiegeData}; engines and troops are kept as UUIDs.
     */
    public static final class Operation {
        /** Dimension of the city; operations of other dimensions are skipped. */
        public ResourceKey<Level> dimension;
        /** The aggressor faction. */
        public FactionId faction = FactionId.SECOND_EMPIRE;
        /** Center of the besieged city. */
        public final BlockPos center;
        /**
         * Base for most ranges here: the chunk ticket size, the sortie field, the jukebox
         * distance, the breach search (+8), and the fallback for wallRadius.
         */
        public final int cityRadius;
        /**
         * Wall half-extent from {@link CityPlan#wallHalfExtent}; "inside the city" checks use it
         * when set, otherwise the city radius.
         */
        public int wallRadius;
        /** Live catapults of the operation; dead ones are dropped on each tick. */
        public final List<UUID> engines = new ArrayList<>();
        /** Troops of the operation. */
        public final List<UUID> troops = new ArrayList<>();
        /** Troop ID → remaining shells. */
        public final Map<UUID, Integer> ammo = new HashMap<>();
        /** Engine ID → shots fired. */
        public final Map<UUID, Integer> shots = new HashMap<>();
        /** Guard troop ID → ID of the engine it guards. */
        public final Map<UUID, UUID> engineGuards = new HashMap<>();
        /** Troops assigned to answer a sortie from the city. */
        public final Set<UUID> counterAttack = new HashSet<>();
        /** Engine ID → cached turret position. */
        public final Map<UUID, BlockPos> turretCache = new HashMap<>();
        public final Map<UUID, Long> turretCacheAt = new HashMap<>();
        public long lastAim = 0L;
        public Vec3 focusPoint;
        public boolean focusIsTroops;

        public long startedAt = 0L; // tick when the operation began (as a wall-clock game time)
        /**
         * Set once at deploy to the troops actually enrolled. Morale and loss ratios divide by it,
         * and each use guards against 0.
         */
        public int initialTroops = 0;
        /**
         * Planned battery slots, not built engines, so the engine share starts at 0 until
         * batteries stand.
         */
        public int initialEngines = 0;
        public int catapultedTroops = 0;
        /**
         * Size of the garrison at the start of the siege, used for exhaustion when the siege is lifted.
         * -1 - not fixed yet.
         */
        public int garrisonAtStart = -1;

        // --- phase automaton ---
        /** Operation state. */
        public SiegePhase phase = SiegePhase.ENCAMP;
        /** Tick when we entered the current phase; timers are measured from this mark. */
        public long phaseAt = 0L;
        /** Tick when {@link SiegePhase#ASSAULT} began; 0 until then. */
        public long assaultStartedAt = 0L;
        /** Tick of the last troop launched by a catapult during the assault. */
        public long lastTroopDropAt = 0L;
        public BlockPos camp;                      // infantry camp
        /** Planned battery slots. */
        public final List<BlockPos> batterySpots = new ArrayList<>();
        public final Set<Long> forcedChunks = new HashSet<>();
        /** Tick when the sack ends and the siege is lifted. */
        public long sackUntil = 0L;
        /** Troop ID → entry waypoint it is heading for. */
        public final Map<UUID, BlockPos> lanes = new HashMap<>();

        public final Map<UUID, Integer> missStreak = new HashMap<>();

        public final Map<Long, Integer> areaHits = new HashMap<>();
        public final Set<BlockPos> pickedLocks = new HashSet<>();
        /** Troops committed to the assault. */
        public final Set<UUID> stormers = new HashSet<>();

        public long turretScanAt = -1;
        public long retreatSince = 0L;  // tick when retreat started

        /** Scripted operation: uses the SCRIPTED_* timings. */
        public boolean scripted = false;
        /** The player whose raid this is; null - NPC siege. */
        @Nullable
        public UUID ownerPlayer;
        /** Player behind a levy operation; credited as the breaker when the garrison falls. */
        @Nullable
        public UUID levyOwner;
        /** Where the detachment came from. */
        @Nullable
        public BlockPos originPos;
        /** Raid squad this raid belongs to, or null. */
        @Nullable
        public UUID raidSquadId;

        /** The loot plan of the city. */
        public final List<LootPlanner.Candidate> lootPlan = new ArrayList<>();
        /** Which raider owns each planned chest. */
        public final Map<BlockPos, UUID> lootClaims = new HashMap<>();
        /** Whether the loot plan is complete. */
        public boolean lootPlanBuilt = false;
        /** Chunks still to be scanned for the loot plan. */
        @Nullable
        public ArrayDeque<ChunkPos> lootPlanChunksTodo;
        /** {@link PatrolSim} key of the city the troops came from; null if none. */
        @Nullable
        public String originCityKey;
        /**
         * Set together with originCityKey. In a faction raid it is also copied into originPos.
         */
        @Nullable
        public BlockPos originCityPos;
        @Nullable
        public Map<String, Integer> originShares;
        /**
         * With an owner player, the city is held for the flag when the garrison breaks. Without
         * one, a town is transferred to the attacker. Either way, troops inside storm instead of
         * looting during the sack.
         */
        public boolean captureIntent = false;
        /**
         * When set, this replaces WorldFaction.homeOf(faction) as the new owner of a captured
         * town.
         */
        @Nullable
        public WorldFaction captureAs;
        /**
         * Stays null while no city stands at the center, so the lookup is repeated on every call.
         */
        public transient String cityKeyCache = null;
        /**
         * Set once the hold-for-flag notice has gone out; onGarrisonBroken then returns early on
         * each later tick.
         */
        public transient boolean claimAnnounced = false;

        public static final class PendingBattery {
            public BlockPos pos;                       // mutable: can be moved on consecutive failures
            public final CatapultTier tier;
            @Nullable
            public UUID builder;                       // troop assigned to the construction
            public int failCount = 0;                  // how many times the builder has given up
            public PendingBattery(BlockPos pos, CatapultTier tier) { this.pos = pos; this.tier = tier; }
        }

        /** Battery slots still to be built. */
        public final List<PendingBattery> pending = new ArrayList<>();

        /**
         * Only center and radius are set. dimension stays null until the caller sets it, and every
         * loop here skips an operation whose dimension does not equal the level's.
         */
        public Operation(BlockPos center, int cityRadius) {
            this.center = center;
            this.cityRadius = cityRadius;
        }
    }

    /** Enroll the operation and write to SiegeData. */
    public static void start(ServerLevel level, Operation op) {
        SiegeData d = SiegeData.get(level);
        d.operations.add(op);
        // There is no duplicate check here. The deploy paths drop overlapping operations before
        // they build a new one.
        d.m_77762_();
    }

    /** Entry point by engine count; tiers are assigned by index. */
    public static Operation deploy(ServerLevel level, BlockPos center, int cityRadius,
                                   FactionId faction, int mobs, int engineCount) {
        // Tiers by index: every fifth engine starting at 0 is HEAVY, other even indices are
        // MEDIUM, odd ones LIGHT. Example for 6 engines: HEAVY, LIGHT, MEDIUM, LIGHT, MEDIUM,
        // HEAVY.
        List<CatapultTier> tiers = new ArrayList<>();
        for (int i = 0; i < engineCount; i++) {
            tiers.add(i % 5 == 0 ? CatapultTier.HEAVY : (i % 2 == 0 ? CatapultTier.MEDIUM : CatapultTier.LIGHT));
        }
        return deploy(level, center, cityRadius, faction, mobs, tiers);
    }

    /** Deploy a camp and set up an operation with a specified list of engine tiers. */
    public static Operation deploy(ServerLevel level, BlockPos center, int cityRadius,
                                   FactionId faction, int mobs, List<CatapultTier> tiers) {
        // This path passes no owner, so it is always an NPC siege, announced to every player, with
        // 3 camp turrets.
        return deployInternal(level, center, cityRadius, faction, mobs, tiers, null, null, 3);
    }

    /**
     * The player raid: the player's troops have come to the city.
     *
     * @param originPos where the detachment came from
     */
    public static Operation deployPlayerRaid(ServerLevel level, BlockPos center, int cityRadius,
                                             List<KenshiMobBase> troops, List<CatapultTier> tiers,
                                             int turretCount, UUID ownerPlayer, BlockPos originPos,
                                             @Nullable UUID raidSquadId) {
        return deployPlayerRaid(level, center, cityRadius, troops, tiers, turretCount,
            ownerPlayer, originPos, raidSquadId, false);
    }

    /**
     * @param captureIntent the raid aims to take the city rather than loot it: troops do not loot
     *                      first, and the city is held for the flag once its garrison breaks.
     */
    public static Operation deployPlayerRaid(ServerLevel level, BlockPos center, int cityRadius,
                                             List<KenshiMobBase> troops, List<CatapultTier> tiers,
                                             int turretCount, UUID ownerPlayer, BlockPos originPos,
                                             @Nullable UUID raidSquadId, boolean captureIntent) {
        // Any operation within 160 blocks in this dimension is released first, so operationAt
        // finds only the new one.
        dropOverlappingOperations(level, center);
        // Example: 100 troops give 80 active. The 20 beyond the cap are not enrolled.
        int activeTotal = Math.min(troops.size(), HUB_SIEGE_MOBS);
        SiegePlan plan = SiegePlan.build(level, center, cityRadius, tiers, activeTotal);
        Operation op = new Operation(center, cityRadius);
        op.dimension = level.m_46472_();
        op.faction = FactionId.PLAYER;
        op.ownerPlayer = ownerPlayer;
        op.originPos = originPos;
        op.raidSquadId = raidSquadId;
        op.captureIntent = captureIntent;
        op.startedAt = level.m_46467_();
        boolean rush = assaultsImmediately(plan);
        op.phase = rush ? SiegePhase.ASSAULT : SiegePhase.ENCAMP;
        op.phaseAt = op.startedAt;
        // The rush path never goes through enterPhase, so the assault start must be stamped here.
        // The raid hard limit counts from it.
        if (rush) op.assaultStartedAt = op.startedAt;
        op.camp = plan.camp;
        // pending and batterySpots start with the same positions in the same order. A relocated
        // pending slot later differs from its batterySpots entry.
        for (SiegePlan.Battery b : plan.batteries) {
            op.pending.add(new Operation.PendingBattery(b.pos(), b.tier()));
        }
        for (SiegePlan.Battery b : plan.batteries) op.batterySpots.add(b.pos());
        CitySites.City wallCity = Territories.cityAt(
            level, center.m_123341_(), center.m_123343_());
        // Without a city site here the wall falls back to the city radius, so wallRadius is
        // positive whenever cityRadius is.
        op.wallRadius = wallCity == null ? cityRadius
            : CityPlan.of(wallCity, level.m_7328_()).wallHalfExtent();
        op.initialEngines = plan.batteries.size();

        // Without battery slots there is nothing to bombard from: no camp, straight to the assault.
        if (!rush) SiegeCamp.build(level, plan.camp, center, activeTotal, op.faction, turretCount);

        // Clear the way from the camp to the nearest gate.
        if (!rush) clearCampApproach(level, op, plan.camp);

        // Place the troops on the planned infantry spots, the rest at the camp
        Iterator<BlockPos> spots = plan.infantry.iterator();
        // Active troops fill the planned infantry spots in order. Once those run out, the rest
        // stand at the camp.
        int i = 0;
        for (KenshiMobBase mob : troops) {
            if (i++ < activeTotal) {
                BlockPos p = spots.hasNext() ? spots.next() : plan.camp;
                // The +0.5 puts the troop at the block center rather than on its corner.
                mob.m_6021_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                mob.m_21530_();
                op.troops.add(mob.m_20148_());
                op.ammo.put(mob.m_20148_(), 64);
            } else {
                mob.m_146870_(); // beyond the active cap
            }
        }
        op.initialTroops = op.troops.size();

        start(level, op);

        AlviDor.LOGGER.info("[PlayerRaid] {}: отряд ({}) прибыл к {} — лагерь разбит ({} орудий, {} турелей)",
            ownerPlayer, op.initialTroops, cityNameOf(level, center), tiers.size(), turretCount);
        return op;
    }

    /**
     * NPC faction raid: troops of a faction sent against a city.
     *
     * @param originCityKey patrol key of the city the raid came from; null if there is none.
     */
    public static Operation deployFactionRaid(ServerLevel level, BlockPos center, int cityRadius,
                                              List<KenshiMobBase> troops, List<CatapultTier> tiers,
                                              int turretCount, FactionId faction,
                                              @Nullable String originCityKey,
                                              @Nullable BlockPos originCityPos,
                                              @Nullable Map<String, Integer> originShares) {
        return deployFactionRaid(level, center, cityRadius, troops, tiers, turretCount,
            faction, originCityKey, originCityPos, originShares, false);
    }

    /**
     * @param captureIntent the faction takes the city over once its garrison breaks.
     */
    public static Operation deployFactionRaid(ServerLevel level, BlockPos center, int cityRadius,
                                              List<KenshiMobBase> troops, List<CatapultTier> tiers,
                                              int turretCount, FactionId faction,
                                              @Nullable String originCityKey,
                                              @Nullable BlockPos originCityPos,
                                              @Nullable Map<String, Integer> originShares,
                                              boolean captureIntent) {
        dropOverlappingOperations(level, center);
        int activeTotal = Math.min(troops.size(), HUB_SIEGE_MOBS);
        SiegePlan plan = SiegePlan.build(level, center, cityRadius, tiers, activeTotal);
        Operation op = new Operation(center, cityRadius);
        op.dimension = level.m_46472_();
        op.faction = faction;
        // NPC raids have no owner, so no player accounting is done and none of the player-raid
        // branches of tick apply.
        op.ownerPlayer = null;          // NPC: no player accounting
        // For a faction raid, the origin point is the origin city.
        op.originPos = originCityPos;   // where the attackers have come from
        op.originCityKey = originCityKey;
        op.originCityPos = originCityPos;
        op.originShares = originShares;
        op.captureIntent = captureIntent;
        op.startedAt = level.m_46467_();
        boolean rush = assaultsImmediately(plan);
        op.phase = rush ? SiegePhase.ASSAULT : SiegePhase.ENCAMP;
        op.phaseAt = op.startedAt;
        if (rush) op.assaultStartedAt = op.startedAt;
        op.camp = plan.camp;
        for (SiegePlan.Battery b : plan.batteries) {
            op.pending.add(new Operation.PendingBattery(b.pos(), b.tier()));
        }
        for (SiegePlan.Battery b : plan.batteries) op.batterySpots.add(b.pos());
        CitySites.City wallCity = Territories.cityAt(
            level, center.m_123341_(), center.m_123343_());
        op.wallRadius = wallCity == null ? cityRadius
            : CityPlan.of(wallCity, level.m_7328_()).wallHalfExtent();
        op.initialEngines = plan.batteries.size();

        // See deployPlayerRaid — the same rule.
        if (!rush) SiegeCamp.build(level, plan.camp, center, activeTotal, op.faction, turretCount);

        if (!rush) clearCampApproach(level, op, plan.camp);

        Iterator<BlockPos> spots = plan.infantry.iterator();
        int i = 0;
        for (KenshiMobBase mob : troops) {
            if (i++ < activeTotal) {
                BlockPos p = spots.hasNext() ? spots.next() : plan.camp;
                mob.m_6021_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                mob.m_21530_();
                op.troops.add(mob.m_20148_());
                op.ammo.put(mob.m_20148_(), 64);
            } else {
                mob.m_146870_();
            }
        }
        op.initialTroops = op.troops.size();

        start(level, op);

        AlviDor.LOGGER.info("[FactionRaid] {}: отряд ({}) из {} прибыл к {} — лагерь разбит ({} орудий, {} турелей)",
            faction, op.initialTroops, originCityKey, cityNameOf(level, center),
            tiers.size(), turretCount);
        // World log: who raided whom.
        WorldEventLog.get(level).add(level, level.m_46467_(),
            "alvidor.event.siege.raid_started", faction.displayName(),
            cityNameOf(level, center), op.initialTroops, originCityKey);
        return op;
    }

    private static boolean assaultsImmediately(SiegePlan plan) {
        return plan.batteries.isEmpty();
    }

    /**
     * Unified operation constructor; spawns fresh soldiers of the faction.
     *
     * @param ownerPlayer null — NPC siege (announced to all players); non-null — player raid.
     * @param originPos   where the detachment came from, or null.
     * @param turretCount turrets for the siege camp.
     */
    private static Operation deployInternal(ServerLevel level, BlockPos center, int cityRadius,
                                            FactionId faction, int mobs,
                                            List<CatapultTier> tiers,
                                            @Nullable UUID ownerPlayer,
                                            @Nullable BlockPos originPos,
                                            int turretCount) {
        dropOverlappingOperations(level, center);
        int activeTotal = Math.min(mobs, HUB_SIEGE_MOBS);
        SiegePlan plan = SiegePlan.build(level, center, cityRadius, tiers, activeTotal);
        Operation op = new Operation(center, cityRadius);
        op.dimension = level.m_46472_();
        op.faction = faction;
        op.ownerPlayer = ownerPlayer;
        op.originPos = originPos;
        op.startedAt = level.m_46467_();
        boolean rush = assaultsImmediately(plan);
        op.phase = rush ? SiegePhase.ASSAULT : SiegePhase.ENCAMP;
        op.phaseAt = op.startedAt;
        if (rush) op.assaultStartedAt = op.startedAt;
        op.camp = plan.camp;
        for (SiegePlan.Battery b : plan.batteries) {
            op.pending.add(new Operation.PendingBattery(b.pos(), b.tier()));
        }
        for (SiegePlan.Battery b : plan.batteries) {
            op.batterySpots.add(b.pos());
        }
        CitySites.City wallCity = Territories.cityAt(
            level, center.m_123341_(), center.m_123343_());
        op.wallRadius = wallCity == null ? cityRadius
            : CityPlan.of(wallCity, level.m_7328_()).wallHalfExtent();
        op.initialEngines = plan.batteries.size();

        // Build the camp and clear its approach. See deployPlayerRaid.
        if (!rush) {
            SiegeCamp.build(level, plan.camp, center, activeTotal, faction, turretCount);
            clearCampApproach(level, op, plan.camp);
        }

        // The seed mixes game time with the packed center, so sieges deployed in the same tick at
        // different cities roll differently.
        Random rng = new Random(level.m_46467_() ^ center.m_121878_());
        Iterator<BlockPos> spots = plan.infantry.iterator();
        int spawned = 0;
        for (int idx = 0; idx < activeTotal; idx++) {
            KenshiMobBase mob = MobTypes.createForFactionRole(level, faction, BehaviorRole.SOLDIER, rng);
            // A mob that cannot be created is skipped without using an infantry spot.
            // initialTroops then counts only those spawned.
            if (mob == null) continue;
            BlockPos p = spots.hasNext() ? spots.next() : plan.camp;
            mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                rng.nextFloat() * 360f, 0f);
            MobTypes.name(mob, rng, null);
            mob.setFactionId(faction);
            MobTypes.equipSiegeSoldier(mob, rng);
            mob.m_21530_();
            level.m_7967_(mob);
            op.troops.add(mob.m_20148_());
            op.ammo.put(mob.m_20148_(), 64);
            spawned++;
        }
        op.initialTroops = spawned;

        start(level, op);

        // NPC sieges are announced to all players and written to the world log.
        if (ownerPlayer == null) {
            announce(level, "alvidor.msg.siege.encamp", cityNameOf(level, center));
            WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.siege.started", faction.displayName(),
                cityNameOf(level, center), op.initialTroops);
        }
        return op;
    }

    private static void announce(ServerLevel level, String key, String cityName) {
        MutableComponent msg = Component.m_237110_(key, cityName)
            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer p : level.m_6907_()) {
            p.m_5661_(msg, false);
        }
    }

    /** Name of the city for the broadcasts — from the continents map, otherwise its coordinates. */
    public static String cityNameOf(ServerLevel level, BlockPos center) {
        CitySites.City c = citySiteOf(level, center);
        return c != null ? c.name() : center.m_123344_();
    }

    /**
     * Patrol key of the besieged city, cached on the operation.
     *
     * @return the key, or null if there is no city at the center
     */
    public static @Nullable String cityKeyOf(ServerLevel level, Operation op) {
        // A null result is not cached, so a missing city is looked up again each time.
        if (op.cityKeyCache == null) {
            CitySites.City c = citySiteOf(level, op.center);
            if (c != null) op.cityKeyCache = PatrolSim.key(c);
        }
        return op.cityKeyCache;
    }

    /** The city site at the given center, or null. */
    @Nullable
    private static CitySites.City citySiteOf(ServerLevel level, BlockPos center) {
        return Territories.cityAt(level, center.m_123341_(), center.m_123343_());
    }

    /**
     * The garrison is broken. Announces the fall and opens the capture window for the winner's
     * faction ({@link CityCapture}).
     *
     * <ul>
     *   <li>a player's capture raid holds the city for the flag: the player is told once and
     *       the operation stays as it is;</li>
     *   <li>otherwise the operation enters {@code SACK}, the city gains ruin and an NPC capture
     *       raid on a town transfers the town to the attacker.</li>
     * </ul>
     * @return true — the tick ends here with the operation kept
     */
    public static boolean onGarrisonBroken(ServerLevel level, Operation op,
            @Nullable CitySites.City city, boolean cityRouted, long now) {
        boolean holdForFlag = op.captureIntent && op.ownerPlayer != null;
        // After the first notice, every later tick returns here at once. The operation stays in
        // ASSAULT and no new window or broadcast is made.
        if (holdForFlag && op.claimAnnounced) return true;
        announce(level, "alvidor.msg.siege.taken", cityNameOf(level, op.center));
        // The NONE faction opens no capture window and, below, places no jukebox.
        if (city != null && op.faction != FactionId.NONE) {
            // The breaker: the player's faction leader, or the levy owner.
            UUID breaker = op.ownerPlayer != null
                ? PlayerFactionData.get(level).leaderOf(op.ownerPlayer) : op.levyOwner;
            // When holding for the flag, do not reopen a window that is already open.
            boolean alreadyOpen = holdForFlag && CityOwnership.get(level)
                .vulnerabilityOf(PatrolSim.key(city), now) != null;
            if (!alreadyOpen && CityCapture.openWindow(
                    level, city, WorldFaction.homeOf(op.faction), breaker)) {
                announce(level, "alvidor.msg.city.vulnerable", city.name());
            }
        }
        if (holdForFlag) {
            // An offline claimant gets no message, but claimAnnounced is still set, so the notice
            // is not retried.
            ServerPlayer claimant = level.m_7654_().m_6846_().m_11259_(op.ownerPlayer);
            if (claimant != null) claimant.m_5661_(Component.m_237110_(
                "alvidor.msg.raid.hold_for_flag",
                cityNameOf(level, op.center)).m_130940_(ChatFormatting.GOLD), false);
            op.claimAnnounced = true;
            return true;
        }

        // No announce key is given here, because the fall was already announced above.
        enterPhase(level, op, SiegePhase.SACK, null,
            cityRouted ? "гарнизон бежал — грабёж" : "гарнизон выбит — грабёж");
        op.sackUntil = now + SACK_TICKS;
        // The sacked city gains ruin.
        if (city != null) {
            // Every sack adds 30 ruin to the city.
            CityRuleData.get(level).addRuin(PatrolSim.key(city), 30);
        }
        // NPC capture raid on a town: transfer it to the attacker.
        if (op.captureIntent && op.ownerPlayer == null && op.faction != FactionId.NONE) {
            if (city != null && city.town()) {
                WorldFaction newOwner = op.captureAs != null ? op.captureAs
                    : WorldFaction.homeOf(op.faction);
                CityCapture.transfer(level, city,
                    CityOwnership.Holder.of(newOwner));
                // The new owner's garrison is not counted as this siege's losses.
                op.garrisonAtStart = 0;
                WorldEventLog.get(level).add(level, level.m_46467_(),
                    "alvidor.event.siege.captured", newOwner.displayName, city.name());
                AlviDor.LOGGER.info("[RAID] {} захватили {} штурмом (реальная осада)",
                    newOwner.displayName, city.name());
            }
        }
        // False lets the tick go on, so the sacking starts in this same tick.
        return false;
    }

    /** Defense record of the city at the center, or null if there is no city. */
    @Nullable
    private static CityDefenseData.Rec cityDefRec(ServerLevel level, BlockPos center) {
        CitySites.City c = Territories.cityAt(
            level, center.m_123341_(), center.m_123343_());
        if (c == null) return null;
        return CityDefenseData.get(level).rec(PatrolSim.key(c));
    }

    /** Lift the siege: the operation enters RETREAT and the gunners leave the engines. */
    static boolean lift(ServerLevel level, Operation op, List<CatapultEntity> engines, String why) {
        // Tear down the camp.
        if (op.camp != null) {
            SiegeCampFootprint.get(level).beginTeardown(op.camp);
        }

        // Garrison losses are added to the city's exhaustion.
        if (op.garrisonAtStart > 0) {
            CitySites.City defCity = citySiteOf(level, op.center);
            if (defCity != null) {
                PatrolSim.get(level).applySiegeExhaustion(level, PatrolSim.key(defCity),
                        defCity.town(), op.garrisonAtStart);
            }
            op.garrisonAtStart = -1;   // applied only once
        }

        for (CatapultEntity c : engines) {
            // The passenger list is copied because removing passengers changes it while it is
            // walked.
            for (Entity pass : new ArrayList<>(c.m_20197_())) {
                pass.m_8127_();
                if (pass instanceof KenshiMobBase kmb) {
                    kmb.siege().gunner(false);
                    kmb.siege().moveToId(-1);
                    kmb.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
                }
            }
        }
        op.engines.clear();

        // Player raid: the troops fall back to the camp instead of being released.
        if (op.ownerPlayer != null) {
            // The copy allows removing lost or knocked-out troops from op.troops inside the loop.
            for (UUID id : new ArrayList<>(op.troops)) {
                if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_()) {
                    m.siege().holdPos(null);
                    m.siege().moveToId(-1);
                    m.siege().guardCenter(null);
                    m.siege().looseHold(false);
                    if (m.isKnockedOut()) {
                        // Knocked-out troops are left stranded in the city.
                        SiegeRetreat.strandInCity(level, op, m);
                        op.troops.remove(id);
                    }
                } else {
                    op.troops.remove(id);
                }
            }
            // The phase is set directly, not through enterPhase, so there is no broadcast and
            // phaseAt keeps its old mark.
            op.phase = SiegePhase.RETREAT;
            op.retreatSince = level.m_46467_();
            AlviDor.LOGGER.info("[PlayerRaid] {}: рейд на {} отступает к лагерю ({}) — {} на ногах",
                op.ownerPlayer, cityNameOf(level, op.center), why, op.troops.size());
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(op.ownerPlayer);
            if (sp != null) {
                sp.m_5661_(Component.m_237113_("Рейд на " + cityNameOf(level, op.center)
                    + " отступает (" + why + ") — отряд стягивается к лагерю.")
                    .m_130940_(ChatFormatting.GOLD), false);
            }
            // The operation stays. SiegeRetreat drives it from the next tick and decides when it
            // ends.
            return true;
        }
        op.phase = SiegePhase.RETREAT;
        op.retreatSince = level.m_46467_();
        // Reason bucket for the message and world-log keys.
        String reasonBucket = switch (why) {
            case "армия разбита" -> "broken";
            case "добыча взята" -> "sacked";
            default -> "time";
        };
        announce(level, "alvidor.msg.siege.lifted." + reasonBucket, cityNameOf(level, op.center));
        // NPC troops are freed at once. Player troops keep their roster and walk back under
        // SiegeRetreat.
        releaseTroops(level, op);
        if (op.faction != FactionId.NONE) {
            WorldEventLog.get(level).add(level, level.m_46467_(),
                "alvidor.event.siege.lifted." + reasonBucket,
                op.faction.displayName(), cityNameOf(level, op.center));
            // Only a Second Empire siege broken by morale notifies SteelRing.
            if (op.faction == FactionId.SECOND_EMPIRE && "broken".equals(reasonBucket)) {
                SteelRing.onSiegeBroken(level, cityNameOf(level, op.center));
            }
        }
        return true;
    }

    /** Releases all troops from their siege orders. */
    private static void releaseTroops(ServerLevel level, Operation op) {
        // Orders are cleared, but the troops stay in op.troops; dissolveAt clears the roster
        // itself.
        for (UUID id : op.troops) {
            if (level.m_8791_(id) instanceof KenshiMobBase m) {
                m.siege().holdPos(null);
                m.siege().moveToId(-1);
                m.siege().guardCenter(null);
                m.siege().looseHold(false);
                m.siege().noFight(false);
                m.siege().siegeTarget(null);
                if (m.siege().gunner()) {
                    m.m_8127_();
                    m.siege().gunner(false);
                }
                m.m_6710_(null);
                m.clearMarching();
                m.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
            }
        }
    }

    private static void dropOverlappingOperations(ServerLevel level, BlockPos center) {
        SiegeData old = SiegeData.get(level);
        boolean changed = old.operations.removeIf(o -> {
            if (!level.m_46472_().equals(o.dimension)) return false;
            // 160 blocks, compared squared (25600), the same radius operationAt uses.
            if (o.center.m_123331_(center) > 160.0 * 160.0) return false;
            releaseTroops(level, o);
            if (o.camp != null) {
                SiegeCampFootprint.get(level).beginTeardown(o.camp);
            }
            SiegeChunkKeeper.release(level, o);
            AlviDor.LOGGER.info("[Siege] прежняя операция у {} снята под новую — бойцы отпущены",
                o.center.m_123344_());
            return true;
        });
        if (changed) old.m_77762_();
    }

    /** The mob died — remove it from its operation (does nothing if it wasn't there). */
    public static void noteDeath(ServerLevel level, UUID id) {
        // The ID may be a troop or an engine, so both rosters are checked. A troop's loot claims
        // are freed with it.
        SiegeData d = SiegeData.get(level);
        boolean changed = false;
        for (Operation op : d.operations) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            if (op.troops.remove(id)) {
                op.ammo.remove(id);
                LootPlanner.releaseByOwner(op, id);
                changed = true;
            }
            if (op.engines.remove(id)) {
                op.shots.remove(id);
                op.turretCache.remove(id);
                op.turretCacheAt.remove(id);
                releaseEngineGuards(level, op, id);
                changed = true;
            }
        }
        if (changed) d.m_77762_();
    }

    /** Releases every guard assigned to the engine. */
    private static void releaseEngineGuards(ServerLevel level, Operation op, UUID engineId) {
        Iterator<Map.Entry<UUID, UUID>> it = op.engineGuards.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UUID> e = it.next();
            if (!engineId.equals(e.getValue())) continue;
            if (level.m_8791_(e.getKey()) instanceof KenshiMobBase g) {
                g.siege().moveToId(-1);
                g.siege().holdPos(null);
            }
            it.remove();
        }
    }

    /** Operation at the city — or null. */
    @Nullable
    public static Operation operationAt(ServerLevel level, BlockPos center) {
        // The first operation in list order within 160 blocks wins.
        for (Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            if (op.center.m_123331_(center) <= 160.0 * 160.0) return op;
        }
        return null;
    }

    /**
     * Dissolves the siege of the city: the troops are released ({@link #releaseTroops}) and the
     * operation is removed.
     */
    public static void dissolveAt(ServerLevel level, BlockPos center) {
        SiegeData data = SiegeData.get(level);
        Operation op = operationAt(level, center);
        if (op == null) return;
        if (op.camp != null) {
            SiegeCampFootprint.get(level).beginTeardown(op.camp);
        }
        releaseTroops(level, op);
        // The roster is cleared after the release, which still needs it to find the troops.
        op.troops.clear();
        op.engines.clear();
        data.operations.remove(op);
        SiegeChunkKeeper.release(level, op);
        data.m_77762_();
    }

    /** The player's raid operation, or null. */
    @Nullable
    public static Operation operationOf(ServerLevel level, UUID owner) {
        for (Operation op : SiegeData.get(level).operations) {
            if (level.m_46472_().equals(op.dimension) && owner.equals(op.ownerPlayer)) return op;
        }
        return null;
    }

    /** The mob is among the troops of an operation. */
    public static boolean isCommitted(ServerLevel level, UUID mobId) {
        for (Operation op : SiegeData.get(level).operations) {
            if (level.m_46472_().equals(op.dimension) && op.troops.contains(mobId)) return true;
        }
        return false;
    }

    /** Is there a levy operation from this origin city? */
    public static boolean anyLevyFromCity(ServerLevel level, String originCityKey) {
        for (Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension) || op.levyOwner == null) continue;
            if (originCityKey.equals(op.originCityKey)) return true;
        }
        return false;
    }

    /** The operation within r of this point — or null. */
    @Nullable
    public static Operation operationNear(ServerLevel level, BlockPos p, double r) {
        for (Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            if (op.center.m_123331_(p) <= r * r) return op;
        }
        return null;
    }

    /**
     * DEBUG: force the nearest operation into ASSAULT phase without waiting for the bombardment.
     *
     * @return the name of the city, or null if there is no operation
     */
    @Nullable
    public static String debugForceAssault(ServerLevel level, BlockPos near) {
        // This takes the nearest operation in this dimension at any distance. One already
        // assaulting is only named.
        Operation best = null;
        double bd = Double.MAX_VALUE;
        for (Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            double d = op.center.m_123331_(near);
            if (d < bd) { bd = d; best = op; }
        }
        if (best == null) return null;
        if (!best.phase.assaulting()) {
            enterPhase(level, best, SiegePhase.ASSAULT,
                "alvidor.msg.siege.assault", "дебаг: форс-штурм");
        }
        return cityNameOf(level, best.center);
    }

    /** City plan of the operation (cached), or null. */
    @Nullable
    public static CityPlan planNear(ServerLevel level, Operation op) {
        return planOf(level, op);
    }

    /** Faction besieging the city at the center; null if there is no siege. */
    public static FactionId besiegerFaction(ServerLevel level, BlockPos center) {
        // Returns null when no operation is within 160 blocks.
        Operation op = operationAt(level, center);
        return op != null ? op.faction : null;
    }

    /** Is there an assault in progress near this point? */
    public static boolean isAssault(ServerLevel level, BlockPos p, int radius) {
        for (Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension) || !op.phase.assaulting()) continue;
            if (op.center.m_123331_(p) <= (double) radius * radius) return true;
        }
        return false;
    }

    /** Is there a siege near this point that is not retreating? */
    public static boolean isUnderSiege(ServerLevel level, BlockPos p, int radius) {
        for (Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            if (op.phase == SiegePhase.RETREAT) continue;
            if (op.center.m_123331_(p) <= (double) radius * radius) return true;
        }
        return false;
    }

    /** Engine park of the Hub siege. */
    public static List<CatapultTier> hubEngineTiers() {
        // 12 engines: 3 heavy, 5 medium, 4 light.
        return List.of(CatapultTier.HEAVY, CatapultTier.HEAVY, CatapultTier.HEAVY,
            CatapultTier.MEDIUM, CatapultTier.MEDIUM, CatapultTier.MEDIUM, CatapultTier.MEDIUM,
            CatapultTier.MEDIUM, CatapultTier.LIGHT, CatapultTier.LIGHT, CatapultTier.LIGHT,
            CatapultTier.LIGHT);
    }

    /**
     * Starts the scripted Hub siege once: after a player has entered the real world, on a continents
     * map, when the Hub's chunk is loaded.
     */
    private static void tryStartupSiege(ServerLevel level, SiegeData data) {
        // The flag is cleared only after the siege is deployed. Until then this is retried every
        // tick, also when no city has that name.
        if (!data.startupSiegePending) return;
        // Wait until a player has left limbo.
        if (!RaceLimboData.get(level.m_7654_().m_129783_()).anyPlayerEnteredRealWorld) return;
        // No city map without continents.
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!"The Hub".equals(c.name())) continue;
            // Only once the city's chunk is loaded.
            if (!LoadedChunks.chunk(level, c.cx() >> 4, c.cz() >> 4)) return;   // let's wait
            List<CatapultTier> tiers = hubEngineTiers();
            Operation op = deploy(level, new BlockPos(c.cx(), c.flatY(), c.cz()),
                c.radius(), FactionId.HOLY_NATION, HUB_SIEGE_MOBS, tiers);
            op.scripted = true;
            // The origin city's guard reserve is reduced by the full 80 troops of the siege.
            linkOriginCity(level, op, tdf, "Stack", HUB_SIEGE_MOBS);
            data.startupSiegePending = false;
            data.m_77762_();
            return;
        }
    }

    /**
     * Links the operation to its named origin city and spends that city's guard reserve.
     */
    private static void linkOriginCity(ServerLevel level, Operation op,
                                       KenshiTerrainDensityFunction tdf, String cityName, int spent) {
        for (CitySites.City oc : CitySites.named(level.m_7328_(), tdf)) {
            if (!cityName.equals(oc.name())) continue;
            op.originCityKey = PatrolSim.key(oc);
            op.originCityPos = new BlockPos(oc.cx(), oc.flatY(), oc.cz());
            PatrolSim.get(level).spendGuardReserve(op.originCityKey, oc.town(), spent);
            return;
        }
    }

    public static void tick(ServerLevel level) {
        SiegeData data = SiegeData.get(level);
        // Fix the garrison size at the start of the siege; 0 when there is no city.
        for (Operation op : data.operations) {
            if (op.garrisonAtStart >= 0 || !level.m_46472_().equals(op.dimension)) continue;
            CitySites.City c = citySiteOf(level, op.center);
            if (c == null) {
                op.garrisonAtStart = 0;
            } else {
                op.garrisonAtStart = PatrolSim.get(level).guardOf(PatrolSim.key(c), c.town());
            }
        }
        tryStartupSiege(level, data);
        if (data.operations.isEmpty()) return;
        long now = level.m_46467_();
        // Sync the kept chunks every 100 ticks.
        if (now % 100 == 0) {
            for (Operation op : data.operations) {
                if (level.m_46472_().equals(op.dimension)) SiegeChunkKeeper.sync(level, op);
            }
        }
        // tickOperation returning false ends the operation: its chunks are released and it is
        // removed.
        boolean changed = data.operations.removeIf(op -> {
            if (!level.m_46472_().equals(op.dimension)) return false;
            if (tickOperation(level, op, now)) return false;
            SiegeChunkKeeper.release(level, op);
            return true;
        });
        if (changed) data.m_77762_();
    }

    /**
     * Discards catapults older than {@link #ABANDONED_ENGINE_AGE} that stand outside any city.
     */
    public static void tickAbandonedEngines(ServerLevel level) {
        for (CatapultEntity cat : level.m_143280_(
                EntityTypeTest.m_156916_(CatapultEntity.class),
                e -> true)) {
            // The abandoned-engine check applies only to engines standing outside every city.
            // Engines inside a city are never discarded here.
            if (!cat.m_6084_()) continue;
            if (cat.f_19797_ < ABANDONED_ENGINE_AGE) continue;
            if (Territories.cityAt(level, cat.m_146903_(), cat.m_146907_()) != null) continue;
            cat.m_146870_();
        }
    }

    /** Chunk ticket that keeps the besieged city (and the camp) loaded. */
    private static final TicketType<ChunkPos> SIEGE_TICKET =
        TicketType.m_9465_("alvidor_siege", Comparator.comparingLong(ChunkPos::m_45588_), 400);

    /** Guards per catapult. */
    private static final int GUARDS_PER_ENGINE = 3;
    /** Share of the army that may be assigned as engine guards. */
    private static final double GUARD_SHARE = 0.25;
    private static final double GUARD_LEASH_SQR = 100.0; // 10 blocks

    /** Minimum interval between troops launched by catapult during the assault. */
    private static final long TROOP_DROP_INTERVAL = 60L; // 3 seconds
    /** How many stormers may fight one target at once; the rest drop it. */
    static final int ASSAULT_MELEE_SLOTS = 4;
    /** Wall breaches that start the assault early. */
    private static final int ASSAULT_BREACHES = 3;
    /** Earliest an NPC siege may start the assault on breaches, losses or lost engines. */
    private static final long ASSAULT_EARLIEST = 1_200L; // 1 min

    /** The assault starts when fewer than this share of the troops still stand. */
    private static final double BLEEDING = 0.85;
    /** The assault starts when fewer than this share of the engines survive. */
    private static final double ENGINES_LOST = 0.5;
    /** Duration of the SACK phase before the siege is lifted. */
    private static final long SACK_TICKS = 3_000L; // ~2.5 min

    /** Maximum operating force per city. */
    static final int MAX_CONCURRENT_RAIDERS = HUB_SIEGE_MOBS;

    /** Duration of the ENCAMP phase. */
    private static final long ENCAMP_TICKS = 900L; // ~45 s
    /** Radius around the camp that free troops are held to. */
    private static final double CAMP_LEASH = 40.0;
    /** Crossbowmen at the camp keep targets only within this range (squared). */
    private static final double CAMP_SHOOT_SQR = 32.0 * 32.0;
    /** Morale below which a siege is lifted before the assault. */
    private static final double MORALE_SIEGE = 0.62;
    /** Morale below which a siege is lifted during the assault. */
    private static final double MORALE_ASSAULT = 0.35;
    private static final double RAID_RETREAT_SURVIVAL = 0.6;
    /** Player raid retreats when the enemy's power exceeds its own by this factor. */
    private static final double RAID_RETREAT_OUTMATCH = 1.30;

    /**
     * Every 200 ticks keeps the city's chunks loaded; the camp's chunks too while a player is in
     * the city.
     */
    private static void keepCityTicking(ServerLevel level, Operation op, long now) {
        // This runs every 200 ticks, and it runs in every phase, including RETREAT.
        if (now % 200L != 0L) return;
        ChunkPos cp = new ChunkPos(op.center);
        int neededBlocks = op.cityRadius + 70;
        // Example: radius 100 gives 170 / 16 + 2 = 12 chunks. Radius 300 would give 25, which the
        // cap holds at 24.
        int chunks = Math.min(24, neededBlocks / 16 + 2);
        level.m_7726_().m_8387_(SIEGE_TICKET, cp, chunks, cp);
        if (op.camp == null) return;
        // The camp stays loaded only while a player is within cityRadius + 16 of the center.
        long r = op.cityRadius + 16L;
        boolean playerInCity = false;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20183_().m_123331_(op.center) <= r * r) {
                playerInCity = true;
                break;
            }
        }
        if (!playerInCity) return;
        ChunkPos campCp = new ChunkPos(op.camp);
        level.m_7726_().m_8387_(SIEGE_TICKET, campCp, 3, campCp);
    }

    private static boolean tickOperation(ServerLevel level, Operation op, long now) {
        keepCityTicking(level, op, now);
        // Retreating operations are driven by SiegeRetreat.
        if (op.phase == SiegePhase.RETREAT) {
            return op.ownerPlayer != null
                ? SiegeRetreat.tickPlayerRetreat(level, op)
                : SiegeRetreat.tickRetreat(level, op);
        }

        // Only loaded, living engines enter this list. An engine that is merely unloaded fails the
        // lookup the same way a destroyed one does, so the block below drops its ID for good.
        List<CatapultEntity> engines = new ArrayList<>();
        for (UUID id : op.engines) {
            if (level.m_8791_(id) instanceof CatapultEntity c && c.m_6084_()) engines.add(c);
        }
        // Downed troops still count toward the roster but do no work.
        List<KenshiMobBase> alive = new ArrayList<>();
        int downed = 0;
        for (UUID id : op.troops) {
            if (!(level.m_8791_(id) instanceof KenshiMobBase m)) continue;
            if (m.m_6084_() && !m.isDown()) alive.add(m);
            else downed++;
        }
        int standing = op.troops.size() - downed;

        // Forget lost engines and release their guards.
        if (engines.size() != op.engines.size()) {
            Set<UUID> liveIds = new HashSet<>();
            for (CatapultEntity c : engines) liveIds.add(c.m_20148_());
            for (UUID id : new ArrayList<>(op.engines)) {
                if (liveIds.contains(id)) continue;
                op.engines.remove(id);
                op.shots.remove(id);
                op.turretCache.remove(id);
                op.turretCacheAt.remove(id);
                releaseEngineGuards(level, op, id);
            }
        }
        // Drop move orders toward engines that are gone.
        for (KenshiMobBase m : alive) {
            if (m.siege().moveToId() < 0) continue;
            if (level.m_6815_(m.siege().moveToId()) instanceof CatapultEntity ce && ce.m_6084_()) continue; // still the engine
            m.siege().moveToId(-1);
            m.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
        }

        // Player raid: after heavy losses, fall back when outmatched by the enemy around the city.
        if (op.ownerPlayer != null && op.initialTroops > 0 && standing < op.initialTroops * RAID_RETREAT_SURVIVAL) {
            double ours = 0;
            for (KenshiMobBase m : alive) ours += m.combatPower();
            double theirs = enemyStrengthNear(level, op);
            if (theirs > ours * RAID_RETREAT_OUTMATCH) {
                return lift(level, op, engines, "перевес сил противника");
            }
        }

        // Broken morale lifts the siege; the bar is lower during the assault.
        double morale = armyMorale(op, standing, engines.size());
        double retreatThreshold = op.phase.assaulting() ? MORALE_ASSAULT : MORALE_SIEGE;
        if (op.initialTroops > 0 && morale < retreatThreshold) {
            return lift(level, op, engines, "армия разбита");
        }

        // Every engine is lost and none is left to build. A non-scripted bombardment then has
        // nothing left to wait for, but it still waits out ASSAULT_EARLIEST.
        if (engines.isEmpty() && op.pending.isEmpty() && op.phase == SiegePhase.BOMBARD
                && !op.scripted && now - op.startedAt >= ASSAULT_EARLIEST) {
            enterPhase(level, op, SiegePhase.ASSAULT, "alvidor.msg.siege.assault",
                "машины потеряны — терять нечего");
        }

        // Overall time limit of the siege.
        long limit = op.scripted ? SCRIPTED_LIMIT : SIEGE_LIMIT_TICKS;
        // A startedAt of 0 counts as unset. The limit applies only once it is positive: 15000
        // ticks (12.5 min) for a siege, 10000 for a scripted one.
        if (op.startedAt > 0L && now - op.startedAt > limit) {
            return lift(level, op, engines, "припасы кончились");
        }

        // Player raid: hard limit on the assault.
        if (op.ownerPlayer != null && op.phase.assaulting() && op.assaultStartedAt > 0L
                && now - op.assaultStartedAt > RAID_HARD_LIMIT_TICKS) {
            return lift(level, op, engines, "время штурма истекло — отступление");
        }

        // The target key is written on every standing troop each tick. The troops list leaves out
        // unloaded, dead and down troops.
        String siegeKey = cityKeyOf(level, op);
        List<KenshiMobBase> troops = new ArrayList<>();
        for (UUID id : op.troops) {
            if (!(level.m_8791_(id) instanceof KenshiMobBase m) || !m.m_6084_() || m.isDown()) continue;
            m.siege().siegeTarget(siegeKey);   // mark the besieged city
            troops.add(m);
        }

        // Idle crossbowmen shoot at the city's structures.
        for (KenshiMobBase m : alive) {
            if (m.m_20159_() || m.m_5448_() != null) continue;
            if (!(m.m_21205_().m_41720_() instanceof CrossbowItem)) continue;
            // Idle crossbowmen shoot at structures within 30 blocks.
            SiegeShooting.shootStructures(level, m, 30.0, false);
        }

        // Bombardment ends when the troops' shells run out; scripted operations wait for SCRIPTED_ASSAULT_AT.
        int ammoLeft = 0;
        // Dead troops have their ammo entry removed on death, so only the shells of enrolled
        // troops count. Every troop starts with 64, so 80 troops start with 5120.
        for (UUID id : op.troops) ammoLeft += op.ammo.getOrDefault(id, 0);
        boolean dry = ammoLeft <= 0;
        // A scripted operation keeps bombarding dry until SCRIPTED_ASSAULT_AT, even without
        // shells.
        if (dry && op.phase == SiegePhase.BOMBARD && (!op.scripted || now - op.startedAt >= SCRIPTED_ASSAULT_AT)) {
            enterPhase(level, op, SiegePhase.ASSAULT, "alvidor.msg.siege.assault", "снаряды кончились");
        }
        // No shells left: the gunners leave the engines.
        if (dry) {
            // Runs every tick while dry, so a gunner that remounts is taken off again.
            for (CatapultEntity cat : engines) {
                for (Entity pass : new ArrayList<>(cat.m_20197_())) {
                    pass.m_8127_();
                    if (pass instanceof KenshiMobBase kmb) {
                        kmb.siege().gunner(false);
                        kmb.siege().moveToId(-1);
                        kmb.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
                    }
                }
            }
        }

        // Only ENCAMP and BOMBARD advance on timers here. Later phases change through the checks
        // above and below.
        switch (op.phase) {
            case ENCAMP -> tickEncamp(level, op, now);
            case BOMBARD -> maybeBeginAssault(level, op, now, standing, engines.size());
            default -> { }
        }

        // The loot plan is scanned a piece per tick until it is built.
        if (!op.lootPlanBuilt && op.phase != SiegePhase.RETREAT) LootPlanner.tickScan(level, op);

        if (op.phase.assaulting()) runAssault(level, op, engines, troops, now);

        // Player loot raid: withdraw once half of the troops on foot are done looting.
        if (op.ownerPlayer != null && !op.captureIntent && op.phase.assaulting() && !troops.isEmpty()) {
            int done = 0;
            int counted = 0;
            for (KenshiMobBase m : troops) {
                if (m.m_20159_()) continue;   // riding — not counted
                counted++;
                if (SiegeLoot.bagFull(m) || m.siege().lootDone()) done++;
            }
            if (counted > 0 && done >= counted * 0.5) {
                return lift(level, op, engines, "рейд окончен — добыча собрана или грабить больше нечего");
            }
        }

        CityDefenseData.Rec cityRec = cityDefRec(level, op.center);
        boolean cityRouted = cityRec != null && cityRec.routed;

        // Garrison routed or wiped out during the assault — see onGarrisonBroken.
        if (!op.scripted && op.phase == SiegePhase.ASSAULT
                && (cityRouted || SiegeLoot.garrisonStanding(level, op) == 0)) {
            // A true result ends this tick right here. Batteries, guards, sortie answers, leashing
            // and fire control are all skipped while a player's capture raid holds the city for
            // the flag. The time limits above still apply.
            if (onGarrisonBroken(level, op, citySiteOf(level, op.center), cityRouted, now)) {
                return true;
            }
        }
        // sackUntil is 0 until onGarrisonBroken sets it, so the sack ends SACK_TICKS (3000) after
        // the garrison breaks.
        if (op.phase == SiegePhase.SACK && op.sackUntil > 0L && now >= op.sackUntil) {
            return lift(level, op, engines, "добыча взята");
        }

        // Order matters. Builders are claimed first so that guard selection can skip them. Guards
        // are assigned before the sortie answer, which skips guards and builders. Leashing runs
        // last, so only troops left without a task are pulled back to the camp.
        tickPendingBatteries(level, op, troops);   // build the pending batteries
        assignEngineGuards(level, op, engines, troops); // guards to the engines
        answerSortie(level, op, troops);           // answer troops that came out of the city
        keepOutOfCity(level, op, troops);          // troops not storming stay out of the city
        leashCampTroops(level, op, troops);        // free troops stand at the camp
        SiegeFireControl.tick(level, op, engines, troops, now, dry);
        return true;
    }

    /** Ground position at the center of a random lot of the plan, or null. */
    @Nullable
    static BlockPos randomLotCenter(ServerLevel level, @Nullable CityPlan plan, Operation op) {
        if (plan == null || plan.lots.isEmpty()) return null;
        var lot = plan.lots.get(level.f_46441_.m_188503_(plan.lots.size()));
        // The center is the integer midpoint, e.g. a lot from x 10 to x 20 gives 15.
        int lx = (lot.x0() + lot.x1()) / 2;
        int lz = (lot.z0() + lot.z1()) / 2;
        int ly = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
        return new BlockPos(lx, ly, lz);
    }

    /** Is any troop inside the walls or up on them? */
    private static boolean anyTroopInCity(Operation op, List<KenshiMobBase> troops) {
        int inner = op.wallRadius > 0 ? op.wallRadius : op.cityRadius;
        double r2 = (double) inner * inner;
        for (KenshiMobBase m : troops) {
            // Horizontal distance to the center.
            double distC2 = m.m_20275_(op.center.m_123341_() + 0.5,
                m.m_20186_(), op.center.m_123343_() + 0.5);
            // Example: inner 40 means within 40 blocks, or at least 3 blocks above the center and
            // within 46.
            boolean onWall = m.m_146904_() >= op.center.m_123342_() + 3
                && distC2 < (inner + 6.0) * (inner + 6.0);
            if (distC2 < r2 || onWall) return true;
        }
        return false;
    }

    /**
     * Assigns up to {@link #GUARDS_PER_ENGINE} guards to each engine, capped by
     * {@link #GUARD_SHARE} of the army. Once troops are inside the city during the assault,
     * all guards are released.
     */
    private static void assignEngineGuards(ServerLevel level, Operation op,
                                     List<CatapultEntity> engines, List<KenshiMobBase> troops) {
        // Drop guards that are gone or down.
        op.engineGuards.entrySet().removeIf(e -> {
            return !(level.m_8791_(e.getKey()) instanceof KenshiMobBase m) || !m.m_6084_() || m.isDown();
        });

        boolean releaseGuards = op.phase.assaulting() && anyTroopInCity(op, troops);
        // While guards are released, perEngine is 0, so the trim below drops every guard.
        int perEngine = releaseGuards ? 0 : GUARDS_PER_ENGINE;
        // maxTotal = min(troops - 1, max(engines, round(troops × 0.25))). At least one troop
        // always stays unguarded. Example: 20 troops and 3 engines give min(19, max(3, 5)) = 5. 2
        // troops and 4 engines give 1.
        int maxTotal = Math.min(
            Math.max(0, troops.size() - 1),
            Math.max(engines.size(), (int) Math.round(troops.size() * GUARD_SHARE)));
        // The trim walks a HashMap, so which guards survive an over-quota trim is arbitrary. Per
        // engine, the first perEngine found are kept.
        if (op.engineGuards.size() > maxTotal || releaseGuards) {
            Map<UUID, Integer> perEng = new HashMap<>();
            int kept = 0;
            Iterator<Map.Entry<UUID, UUID>> it = op.engineGuards.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, UUID> e = it.next();
                int n = perEng.merge(e.getValue(), 1, Integer::sum);
                if (n <= perEngine && kept < maxTotal) { kept++; continue; }
                // Superfluous guard — release it.
                if (level.m_8791_(e.getKey()) instanceof KenshiMobBase g) {
                    g.siege().holdPos(null);
                    g.siege().moveToId(-1);
                }
                it.remove();
            }
        }

        // For each engine - up to [perEngine] guards, but not more than [maxTotal] in total.
        for (CatapultEntity cat : engines) {
            if (op.engineGuards.size() >= maxTotal) break;
            int have = 0;
            for (UUID engId : op.engineGuards.values()) {
                if (cat.m_20148_().equals(engId)) have++;
            }
            // Engines are filled one at a time, so early engines may reach three guards while
            // later ones get none once maxTotal is reached.
            for (int i = have; i < perEngine && op.engineGuards.size() < maxTotal; i++) {
                KenshiMobBase best = null;
                double bd = Double.MAX_VALUE;
                for (KenshiMobBase m : troops) {
                    if (m.m_20159_() || op.engineGuards.containsKey(m.m_20148_())) continue;
                    if (m.siege().moveToId() >= 0) continue;
                    // Builders and stormers are busy.
                    if (isBuildingSomething(op, m.m_20148_())) continue;
                    if (op.stormers.contains(m.m_20148_())) continue;
                    double d = m.m_20280_(cat);
                    if (d < bd) { bd = d; best = m; }
                }
                if (best == null) break; // no one is available
                op.engineGuards.put(best.m_20148_(), cat.m_20148_());
            }
        }

        // Each guard holds a spot near its engine.
        for (var e : op.engineGuards.entrySet()) {
            if (!(level.m_8791_(e.getKey()) instanceof KenshiMobBase g)) continue;
            if (!(level.m_8791_(e.getValue()) instanceof CatapultEntity cat) || g.m_20159_()) continue;
            // A spot on a circle of radius 3, spread by entity id so guards do not crowd one block.
            if (g.siege().holdPos() == null) {
                // The index mod 8 picks one of 8 points 45 degrees apart on a 3-block circle.
                // Example: 10 gives index 2, at 90 degrees, which is 3 blocks along +z.
                double a = (g.m_19879_() % 8) * (Math.PI / 4.0);
                int gx = (int) Math.round(cat.m_20185_() + Math.cos(a) * 3.0);
                int gz = (int) Math.round(cat.m_20189_() + Math.sin(a) * 3.0);
                int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
                // The hold spot is picked once and kept until it is cleared.
                g.siege().holdPos(new BlockPos(gx, gy, gz));
            }
            g.siege().moveToId(-1);
        }
    }

    /**
     * Troops that are not storming stay out of the city: those inside are sent back to an engine
     * or the camp; outside, before the assault, non-crossbowmen drop targets inside the walls.
     */
    private static void keepOutOfCity(ServerLevel level, Operation op, List<KenshiMobBase> troops) {
        int inner = op.wallRadius > 0 ? op.wallRadius : op.cityRadius;
        long r2 = (long) inner * inner;
        for (KenshiMobBase m : troops) {
            if (m.m_20159_() || op.stormers.contains(m.m_20148_())) continue;
            long dx = m.m_146903_() - op.center.m_123341_();
            long dz = m.m_146907_() - op.center.m_123343_();
            // Integer block coordinates with long arithmetic, so the squares cannot overflow.
            if (dx * dx + dz * dz <= r2) {
                m.m_6710_(null);
                m.siege().holdPos(null);
                // Send it to its guarded engine, else to any live engine, else to the camp.
                UUID engId = op.engineGuards.get(m.m_20148_());
                CatapultEntity home = null;
                // A troop's guarded engine is chosen without a life check. Only the fallback
                // search skips dead engines.
                if (engId != null && level.m_8791_(engId) instanceof CatapultEntity c) home = c;
                if (home == null) {
                    for (UUID id : op.engines) {
                        if (!(level.m_8791_(id) instanceof CatapultEntity c) || !c.m_6084_()) continue;
                        home = c;
                        break;
                    }
                }
                if (home != null) {
                    m.siege().moveToId(home.m_19879_());
                    continue;
                }
                if (op.camp != null) {
                    m.siege().holdPos(SiegeCamp.idleSpot(level, op.camp, m.m_19879_()));
                }
                continue;
            }
            // Crossbowmen keep targets inside the walls, and so does everyone once the assault
            // begins.
            if (op.phase.assaulting() || isCrossbowman(m)) continue;
            LivingEntity t = m.m_5448_();
            if (t == null) continue;
            long tx = t.m_146903_() - op.center.m_123341_();
            long tz = t.m_146907_() - op.center.m_123343_();
            if (tx * tx + tz * tz <= r2) m.m_6710_(null);
        }
    }

    /** Nearest living foe within the radius that the mob may attack, or null. */
    @Nullable
    private static LivingEntity nearestFoe(ServerLevel level, KenshiMobBase m, double radius) {
        LivingEntity best = null;
        // The search starts at radius squared, so only foes within the radius count, not the box
        // corners.
        double bd = radius * radius;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, m.m_20191_().m_82400_(radius),
                o -> o.m_6084_() && o != m
                    && !(o instanceof CombatMobEntity c && c.isKnockedOut())
                    && m.m_6779_(o)
                    && DispositionResolver.shouldAttack(m, o))) {
            double d = m.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** Stable per-mob index in [0, size). */
    private static int rngIndex(KenshiMobBase m, int size) {
        // The same mob always gets the same index for a given size, so its drop point stays stable
        // between ticks. floorMod keeps the result in [0, size) even for a negative product.
        // Example: number 3, size 4 gives 3 × 2654435761 = 7963307283, and mod 4 that is 3.
        return size <= 0 ? 0 : Math.floorMod(m.m_19879_() * 2654435761L, size);
    }

    /**
     * Bombardment length before the assault: scripted operations, player raids and NPC sieges each
     * have their own.
     */
    public static long bombardTicksFor(Operation op) {
        // All three values count from startedAt, so the ENCAMP phase (900 ticks) is included. An
        // NPC siege therefore bombards for 3000 - 900 = 2100 ticks. A player raid bombards for
        // only 1200 - 900 = 300 ticks.
        if (op.scripted) return SCRIPTED_ASSAULT_AT;
        if (op.ownerPlayer != null) return PLAYER_BOMBARD_TICKS;
        return FORCED_ASSAULT_AT;
    }

    /**
     * Starts the assault when the bombardment time is over; a non-scripted operation may start
     * earlier on breaches, losses or lost engines.
     */
    private static void maybeBeginAssault(ServerLevel level, Operation op, long now, int standing, int enginesAlive) {
        long elapsed = now - op.startedAt;

        if (elapsed >= bombardTicksFor(op)) {
            enterPhase(level, op, SiegePhase.ASSAULT,
                "alvidor.msg.siege.assault",
                op.scripted ? "сценарный час настал" : "обстрел окончен");
            return;
        }

        // The early triggers below run only after ASSAULT_EARLIEST (1200 ticks from the start) and
        // never for scripted operations.
        if (op.scripted || elapsed < ASSAULT_EARLIEST) return;

        // Enough breaches in the wall.
        if (countWallBreaches(level, op) >= ASSAULT_BREACHES) {
            enterPhase(level, op, SiegePhase.ASSAULT, "alvidor.msg.siege.assault", "стены вскрыты");
            return;
        }
        // Losses are mounting.
        if (op.initialTroops > 0 && standing < op.initialTroops * BLEEDING) {
            enterPhase(level, op, SiegePhase.ASSAULT, "alvidor.msg.siege.assault", "потери растут");
            return;
        }
        // Engines are being knocked out.
        if (op.initialEngines > 0 && enginesAlive < op.initialEngines * ENGINES_LOST) {
            enterPhase(level, op, SiegePhase.ASSAULT, "alvidor.msg.siege.assault", "машины выбивают");
        }
    }

    // --- ASSAULT: entering the city ---

    /**
     * One assault tick: troops inside the city fight, storm or loot; troops outside advance to
     * their entry waypoint (breaches and gates), and troops far from any player may be launched
     * over the wall by a catapult.
     */
    private static void runAssault(ServerLevel level, Operation op,
                                   List<CatapultEntity> engines, List<KenshiMobBase> troops, long now) {
        planOf(level, op); // warm the plan cache
        // Entry points: breaches, plus gates that are not next to a breach.
        List<BlockPos> ways = new ArrayList<>(breachWaypoints(level, op));
        for (BlockPos g : gateWaypoints(level, op)) {
            if (ways.stream().noneMatch(w -> w.m_123331_(g) <= 36.0)) ways.add(g);
        }
        // With no breach and no gate, nothing in the assault runs this tick, including the cleanup
        // of stormers.
        if (ways.isEmpty()) return;

        // Distance beyond which troops count as far from any player.
        double farBlocks = Math.max(64.0,
            level.m_7654_().m_6846_().m_184213_() * 16.0);
        double farSimSq = farBlocks * farBlocks;

        // Drop stormers that are gone or down.
        op.stormers.removeIf(id -> {
            Entity target = level.m_8791_(id);
            return !(target instanceof KenshiMobBase m) || !m.m_6084_() || m.isDown();
        });

        // Strongest first; at most ASSAULT_MELEE_SLOTS fighters per target.
        troops.sort(Comparator.comparingDouble(KenshiMobBase::combatPower).reversed());
        Map<Integer, Integer> engaged = new HashMap<>();
        for (KenshiMobBase m : troops) {
            // Riders and engine guards take no part in the assault moves.
            if (m.m_20159_() || op.engineGuards.containsKey(m.m_20148_())) continue;
            m.wakeFromSimForSiege();
            m.siege().stormAdvance(false);
            // The unstick check runs before the position tests, so a stuck troop is reset inside
            // or outside the city.
            unstickStormer(level, op, m, now);

            double distC2 = m.m_20275_(op.center.m_123341_() + 0.5,
                m.m_20186_(), op.center.m_123343_() + 0.5);
            int innerR = op.wallRadius > 0 ? op.wallRadius : op.cityRadius;
            boolean onWall = m.m_146904_() >= op.center.m_123342_() + 3
                && distC2 < (innerR + 6.0) * (innerR + 6.0);
            // Within six blocks of the wall counts as the city too.
            boolean atGate = distC2 < (innerR + 6.0) * (innerR + 6.0);
            boolean inCity = distC2 < (double) innerR * innerR
                || onWall || atGate;

            if (inCity) {
                op.stormers.add(m.m_20148_());
                op.lanes.remove(m.m_20148_()); // inside — no lane needed
                // A player's loot raid loots first.
                boolean lootFirst = op.ownerPlayer != null && !op.captureIntent;
                boolean done = SiegeLoot.bagFull(m) || m.siege().lootDone();
                if (!lootFirst) m.siege().lootFocus(false);
                if (lootFirst) m.siege().lootFocus(!done);

                // A close target (within 6 blocks horizontally, 4 vertically) is a real fight.
                LivingEntity inTgt = m.m_5448_();
                boolean reallyFighting = false;
                if (inTgt != null) {
                    double hdx = inTgt.m_20185_() - m.m_20185_();
                    double hdz = inTgt.m_20189_() - m.m_20189_();
                    reallyFighting = hdx * hdx + hdz * hdz < 36.0
                        && Math.abs(inTgt.m_20186_() - m.m_20186_()) < 4.0;
                }
                if (reallyFighting) {
                    // Counts only troops already in a close fight, in strength order. The first
                    // ASSAULT_MELEE_SLOTS (4) on a target keep it and every later one drops it.
                    int k = engaged.merge(inTgt.m_19879_(), 1, Integer::sum);
                    if (k > ASSAULT_MELEE_SLOTS) {
                        m.m_6710_(null);   // too many on this target
                        reallyFighting = false;
                    }
                }
                if (reallyFighting) continue;

                if (!lootFirst) {
                    // Loot only during the sack, unless the city is to be captured.
                    if (op.phase == SiegePhase.SACK && !op.captureIntent) {
                        SiegeLoot.raidLoot(level, op,m);
                    } else {
                        SiegeLoot.storm(level, op, m);
                    }
                    continue;
                }

                // Loot raid: loot until done, then ravage.
                if (!done) SiegeLoot.raidLoot(level, op,m);
                else SiegeLoot.ravage(level, op,m);
                continue;
            }

            // Outside the city: reset looting state.
            m.siege().lootDone(false);
            m.siege().lootMisses(0);
            m.siege().lootFocus(false);
            SiegeLoot.closeLootChest(level, m);

            // Far from any player: launch the troop over the wall with a non-ram catapult, one per interval.
            if (m.lodPlayerDistSq > farSimSq) {
                // One launch per TROOP_DROP_INTERVAL for the whole operation, not per mob: at most
                // one troop every 60 ticks.
                if (now - op.lastTroopDropAt >= TROOP_DROP_INTERVAL) {
                    CatapultEntity carrier = null;
                    // The carrier is the first live non-ram engine in list order.
                    for (CatapultEntity e : engines) {
                        if (e.m_6084_() && e.tier() != CatapultTier.RAM) { carrier = e; break; }
                    }
                    BlockPos aimAt = ways.get(rngIndex(m, ways.size()));
                    // The landing point is the entry point's block center, jittered up to ±3
                    // blocks on x and z and 1 block up.
                    Vec3 dropTarget = Vec3.m_82512_(aimAt).m_82520_(
                        (level.m_213780_().m_188500_() - 0.5) * 6.0, 1.0,
                        (level.m_213780_().m_188500_() - 0.5) * 6.0);
                    // If no non-ram engine exists or the launch fails, the troop falls through and
                    // walks its lane like the others.
                    if (carrier != null && carrier.launchTroop(level, m, dropTarget)) {
                        m.siege().holdPos(null);
                        m.siege().moveToId(-1);
                        m.siege().guardCenter(null);
                        m.siege().stormAdvance(false);
                        op.lanes.remove(m.m_20148_());
                        op.lastTroopDropAt = now;
                        continue;
                    }
                }
            }

            // Troops walking a lane outside the walls count as stormers as well, so other duties
            // skip them.
            op.stormers.add(m.m_20148_());

            // In melee: fight instead of walking the lane.
            LivingEntity meleeTgt = m.m_5448_();
            if (meleeTgt != null) {
                double hdx = meleeTgt.m_20185_() - m.m_20185_();
                double hdz = meleeTgt.m_20189_() - m.m_20189_();
                if (hdx * hdx + hdz * hdz < 36.0 && Math.abs(meleeTgt.m_20186_() - m.m_20186_()) < 4.0) {
                    m.siege().holdPos(null);
                    continue;
                }
            }
            // Each stormer keeps its nearest open entry point; failed ones are skipped while possible.
            BlockPos lane = op.lanes.get(m.m_20148_());
            // A lane is kept while some current entry point lies within 6 blocks of it. Otherwise
            // a new one is picked, skipping recently failed points first. The fallback cannot
            // return null because ways is not empty here.
            if (lane == null || !laneStillOpen(lane, ways)) {
                lane = nearestWay(ways, m, true);
                if (lane == null) lane = nearestWay(ways, m, false);
                op.lanes.put(m.m_20148_(), lane);
            }
            m.siege().moveToId(-1);
            m.siege().stormAdvance(true);
            m.siege().holdPos(lane);
        }
    }

    /** Nearest entry point for the soldier; with skipFailed, points near its recent fail position are skipped. */
    private static BlockPos nearestWay(List<BlockPos> ways, KenshiMobBase m, boolean skipFailed) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos w : ways) {
            // A point within 6 blocks of the mob's fail position is skipped while that mark is
            // still current.
            if (skipFailed && m.siege().failPos() != null && m.f_19797_ < m.siege().failPosUntil()
                    && w.m_123331_(m.siege().failPos()) <= 36.0) continue;
            double d = m.m_20275_(w.m_123341_() + 0.5, m.m_20186_(), w.m_123343_() + 0.5);
            if (d < bd) { bd = d; best = w; }
        }
        return best;
    }

    private static boolean laneStillOpen(BlockPos lane, List<BlockPos> ways) {
        for (BlockPos w : ways) {
            if (w.m_123331_(lane) <= 36.0) return true;
        }
        return false;
    }

    // --- phase ENCAMP: set up a camp ---

    private static void tickEncamp(ServerLevel level, Operation op, long now) {
        // ENCAMP lasts 900 ticks (45 s) from phaseAt.
        if (now - op.phaseAt < ENCAMP_TICKS) return;
        enterPhase(level, op, SiegePhase.BOMBARD, "alvidor.msg.siege.bombard", "лагерь встал");
    }

    /**
     * Builds an engine of the given tier at the point, facing the city. NPC sieges also get
     * two ballista turrets on its flanks.
     */
    private static CatapultEntity buildBattery(ServerLevel level, Operation op, BlockPos pos, CatapultTier tier) {
        EntityType<CatapultEntity> type = switch (tier) {
            case LIGHT  -> KenshiEntities.CATAPULT.get();
            case MEDIUM -> KenshiEntities.CATAPULT_MEDIUM.get();
            case HEAVY  -> KenshiEntities.CATAPULT_HEAVY.get();
            case RAM    -> KenshiEntities.CATAPULT_RAM.get();
        };
        CatapultEntity cat = new CatapultEntity(type, level, tier);
        cat.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        double dx = op.center.m_123341_() - pos.m_123341_();
        double dz = op.center.m_123343_() - pos.m_123343_();
        // The engine faces the center. Example: center 10 blocks east (dx 10, dz 0) gives
        // atan2(-10, 0) = -90 degrees.
        cat.m_146922_((float) (Math.atan2(-dx, dz) * 180 / Math.PI));
        level.m_7967_(cat);
        op.engines.add(cat.m_20148_());

        // NPC siege only: a turret three blocks to each side of the battery, across the line to the city.
        if (op.ownerPlayer == null) {
            // s is -1 and +1, i.e. 90 degrees to either side of the line to the center, 3 blocks
            // out. The turret replaces the surface block there.
            for (int s = -1; s <= 1; s += 2) {
                double a = Math.atan2(op.center.m_123343_() - pos.m_123343_(),
                    op.center.m_123341_() - pos.m_123341_());
                int tx = pos.m_123341_() + (int) Math.round(Math.cos(a + s * Math.toRadians(90)) * 3);
                int tz = pos.m_123343_() + (int) Math.round(Math.sin(a + s * Math.toRadians(90)) * 3);
                BlockPos tp = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(tx, 0, tz));
                level.m_7731_(tp, KenshiBlocks.HARPOON_AUTOTURRET.get().m_49966_(), 3);
                if (level.m_7702_(tp) instanceof TurretBlockEntity tbe) {
                    tbe.setOwnerFaction(op.faction);
                }
            }
        }
        return cat;
    }

    private static boolean isBuildingSomething(Operation op, UUID id) {
        for (Operation.PendingBattery pb : op.pending) if (id.equals(pb.builder)) return true;
        return false;
    }

    /**
     * Builds the pending batteries: each gets a builder sent to its position; on arrival the
     * engine is raised and the builder mounts it as gunner.
     *
     * <p>When the builder gives up on the position a second time, the position is relocated.
     */
    private static void tickPendingBatteries(ServerLevel level, Operation op,
                                             List<KenshiMobBase> troops) {
        if (op.pending.isEmpty()) return;

        // The loop walks a copy because finished slots are removed from op.pending inside it.
        for (Operation.PendingBattery pb : new ArrayList<>(op.pending)) {
            KenshiMobBase builder = null;
            if (pb.builder != null && level.m_8791_(pb.builder) instanceof KenshiMobBase bm
                    && bm.m_6084_() && !bm.isDown()) {
                // The builder gave up on this very position.
                boolean gaveUp = bm.siege().holdPos() == null
                    && pb.pos.equals(bm.siege().failPos())
                    && bm.f_19797_ < bm.siege().failPosUntil();
                // A builder that gave up is not kept. The search below may pick a new one in this
                // same tick, skipping troops whose fail mark is on this position.
                if (gaveUp) {
                    // The position moves only on the second give-up. The counter is then reset, so
                    // a relocated slot again gets two tries.
                    if (++pb.failCount >= 2) {
                        pb.pos = SiegePlan.relocateBattery(level, op.center, op.cityRadius, op.camp, pb.pos);
                        pb.failCount = 0;
                    }
                } else {
                    builder = bm;
                }
            }
            if (builder == null) {
                // Pick the nearest free troop.
                pb.builder = null;
                KenshiMobBase best = null;
                double bd = Double.MAX_VALUE;
                for (KenshiMobBase m : troops) {
                    if (m.m_20159_()) continue;
                    if (m.siege().moveToId() >= 0) continue;
                    if (op.engineGuards.containsKey(m.m_20148_())) continue;
                    // Troops in the sortie group, storming, or building another slot are not
                    // picked.
                    if (op.counterAttack.contains(m.m_20148_())) continue; // on a sally
                    if (op.stormers.contains(m.m_20148_())) continue;      // storming the city
                    if (isBuildingSomething(op, m.m_20148_())) continue;   // building another battery
                    // Recently failed to reach this position.
                    if (pb.pos.equals(m.siege().failPos())
                            && m.f_19797_ < m.siege().failPosUntil()) continue;
                    double d = m.m_20275_(pb.pos.m_123341_() + 0.5, pb.pos.m_123342_(), pb.pos.m_123343_() + 0.5);
                    if (d < bd) { bd = d; best = m; }
                }
                if (best == null) continue; // no one is available
                pb.builder = best.m_20148_();
                builder = best;
            }

            builder.siege().holdPos(pb.pos);
            double d2 = builder.m_20275_(pb.pos.m_123341_() + 0.5, pb.pos.m_123342_(), pb.pos.m_123343_() + 0.5);
            // 4 is a squared distance, so the builder must be within 2 blocks of the slot before
            // the engine is raised.
            if (d2 > 4) {
                continue; // not there yet
            }

            CatapultEntity cat = buildBattery(level, op, pb.pos, pb.tier);
            builder.siege().holdPos(null);
            builder.siege().moveToId(-1);
            // The builder takes the new engine as its gunner and its AI is suspended. It leaves
            // the pending list in the same step, so no other troop is sent to this slot.
            builder.m_7998_(cat, true);
            builder.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
            builder.siege().gunner(true);
            op.pending.remove(pb);
        }
    }

    /**
     * Free troops (no guard, sortie, storm or engine task) are held around the camp; before the
     * assault they drop targets unless they are crossbowmen within range.
     */
    private static void leashCampTroops(ServerLevel level, Operation op, List<KenshiMobBase> troops) {
        if (op.camp == null) return;
        for (KenshiMobBase m : troops) {
            if (m.m_20159_()) continue;
            // Tasked troops lose the camp leash so it does not pull them back from their task.
            boolean tasked = op.engineGuards.containsKey(m.m_20148_())
                || op.counterAttack.contains(m.m_20148_())
                || op.stormers.contains(m.m_20148_())
                || m.siege().moveToId() >= 0;
            if (tasked) {
                // Tasked troops are not leashed to the camp.
                m.siege().guardCenter(null);
                m.siege().looseHold(false);
                continue;
            }
            if (!op.phase.assaulting()) {
                // Only crossbowmen within range keep their target.
                LivingEntity t = m.m_5448_();
                // CAMP_SHOOT_SQR is 1024, which is 32 blocks.
                if (t != null && (!isCrossbowman(m) || m.m_20280_(t) > CAMP_SHOOT_SQR)) {
                    m.m_6710_(null);
                }
            }
            m.siege().guardCenter(op.camp);
            m.siege().guardRadius((int) CAMP_LEASH);
            m.siege().looseHold(true);
            // The idle spot is chosen once; a hold spot already set is kept.
            if (m.siege().holdPos() == null) m.siege().holdPos(
                    SiegeCamp.idleSpot(level, op.camp, m.m_19879_()));
        }
    }

    /** A mob is a crossbowman when it holds a crossbow. */
    private static boolean isCrossbowman(KenshiMobBase m) {
        return m.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    /**
     * Total combat power of the other factions' unowned mobs around the city (neutral mobs excluded).
     */
    private static double enemyStrengthNear(ServerLevel level, Operation op) {
        double sum = 0;
        // The box spans cityRadius + 40 horizontally and 40 vertically. Owned mobs, own-faction
        // mobs and NONE mobs are left out.
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(op.center).m_82377_(op.cityRadius + 40, 40, op.cityRadius + 40),
                m -> m.m_6084_() && !m.isDown()
                    && m.getFactionId() != op.faction
                    && m.getFactionId() != FactionId.NONE
                    && m.getOwnerUUID().isEmpty()))
            sum += m.combatPower();
        return sum;
    }

    /** Army morale: 70% share of troops still standing, 30% share of engines still alive. */
    private static double armyMorale(Operation op, int standing, int enginesAlive) {
        double t = op.initialTroops > 0 ? (double) standing / op.initialTroops : 1.0;
        // With no planned engines, the engine share is 1.0. Example: 60 of 80 troops and 6 of 12
        // engines give 0.7 × 0.75 + 0.3 × 0.5 = 0.675.
        double e = op.initialEngines > 0 ? (double) enginesAlive / op.initialEngines : 1.0;
        return 0.7 * t + 0.3 * e;
    }

    /** Moves the operation to the phase; the assault blows a horn and places a jukebox. */
    private static void enterPhase(ServerLevel level, Operation op, SiegePhase phase,
                                   @Nullable String announceKey, String why) {
        // Re-entering the current phase does nothing: no broadcast, no horn and no new phaseAt.
        if (op.phase == phase) return;
        op.phase = phase;
        op.phaseAt = level.m_46467_();
        if (op.ownerPlayer != null) {
            AlviDor.LOGGER.info("[PlayerRaid] {}: {} — фаза {} ({})",
                op.ownerPlayer, cityNameOf(level, op.center), phase, why);
        }
        if (announceKey != null) {
            announce(level, announceKey, cityNameOf(level, op.center));
        }
        if (phase == SiegePhase.ASSAULT) {
            // Only the first entry stamps the assault start; the rush path stamps it at deploy.
            if (op.assaultStartedAt == 0L) op.assaultStartedAt = level.m_46467_();
            // Horn at the camp, or at the center without a camp.
            BlockPos hornAt = op.camp != null ? op.camp : op.center;
            level.m_5594_(null, hornAt, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 10.0F, 0.9F);
            if (op.faction != FactionId.NONE) placeAssaultJukebox(level, op);
        }
        SiegeData.get(level).m_77762_();
    }

    /** Discs for the assault jukebox besides the duel disc. */
    private static final List<RegistryObject<RecordItem>>
        CAMP_DISCS_REST = List.of(
            KenshiItems.DISC_ERROR_CODE,
            KenshiItems.DISC_FALL_EMPIRE,
            KenshiItems.DISC_FERTILE_REMIX,
            KenshiItems.DISC_NENAVIST,
            KenshiItems.DISC_TOUGHNESS);

    /** How long a stormer may stand without moving or a target before it is unstuck. */
    private static final long STORM_STUCK_TICKS = 240L;
    /** Minimum movement, in blocks, that counts as progress. */
    private static final double STORM_MOVE_EPS = 1.5;

    private static RecordItem pickCampDisc(ServerLevel level, Operation op) {
        // Scripted operations always use the duel disc. Otherwise each of the five others has a
        // 10% chance.
        if (op.scripted) return KenshiItems.DISC_DUEL.get();
        // Half the time the duel disc, otherwise a random one of the rest.
        if (level.f_46441_.m_188500_() < 0.5) return KenshiItems.DISC_DUEL.get();
        return CAMP_DISCS_REST.get(level.f_46441_.m_188503_(CAMP_DISCS_REST.size())).get();
    }

    /**
     * Places a playing jukebox just outside the city, on the side of the camp.
     */
    private static void placeAssaultJukebox(ServerLevel level, Operation op) {
        // Along the ray "center -> camp", three blocks beyond the city radius; try nearby angles for an air block.
        double angle = op.camp != null
            ? Math.atan2(op.camp.m_123343_() - op.center.m_123343_(),
                         op.camp.m_123341_() - op.center.m_123341_())
            : level.f_46441_.m_188500_() * Math.PI * 2.0;
        double dist = op.cityRadius + 3;
        BlockPos pos = null;
        for (int step = 0; step < 10 && pos == null; step++) {
            // The offsets go from -0.2 to +0.2 radians around the ray, about ±11 degrees.
            double a = angle + ((step % 5) - 2) * 0.1;
            int x = op.center.m_123341_() + (int) Math.round(Math.cos(a) * dist);
            int z = op.center.m_123343_() + (int) Math.round(Math.sin(a) * dist);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos cand = new BlockPos(x, y, z);
            if (level.m_8055_(cand).m_60795_()) { pos = cand; break; }
        }
        // With no air found, the jukebox goes on the exact ray and replaces the block there.
        if (pos == null) {
            int x = op.center.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            int z = op.center.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
            pos = new BlockPos(x,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        }
        level.m_7731_(pos, Blocks.f_50131_.m_49966_(), 3);
        // If the placed block has no jukebox entity, no disc is inserted and no sound is played.
        if (!(level.m_7702_(pos) instanceof JukeboxBlockEntity jbe)) return;
        RecordItem disc = pickCampDisc(level, op);
        jbe.m_272139_(new ItemStack(disc));
        // Mark the jukebox as holding a record.
        level.m_7731_(pos,
            level.m_8055_(pos).m_61124_(JukeboxBlock.f_54254_, true),
            3);
        level.m_5594_(null, pos, disc.m_43051_(), SoundSource.RECORDS, 8.0F, 1.0F);
    }

    /** Number of unstick events per operation center, for the status report. */
    private static final Map<Long, Integer> UNSTUCK_COUNT = new ConcurrentHashMap<>();

    /**
     * A stormer that has neither moved nor had a target for {@link #STORM_STUCK_TICKS} loses its
     * orders; it is given the nearest foe, or from the second time on is sent to the city center.
     */
    private static void unstickStormer(ServerLevel level, Operation op, KenshiMobBase m, long now) {
        SiegeComponent sc = m.siege();
        double dx = m.m_20185_() - sc.stuckX();
        double dz = m.m_20189_() - sc.stuckZ();
        // A NaN stuckX means no mark yet, so the first sighting counts as movement and only sets
        // the mark. Moving more than 1.5 blocks horizontally counts as progress.
        boolean moved = Double.isNaN(sc.stuckX()) || dx * dx + dz * dz > STORM_MOVE_EPS * STORM_MOVE_EPS;
        if (!moved && m.m_5448_() == null) {
            // markPos below restarts this timer, so a stormer that stays stuck is reset again
            // every STORM_STUCK_TICKS (240 ticks, 12 s).
            if (now - sc.stuckSince() < STORM_STUCK_TICKS) return;
            sc.markPos(m.m_20185_(), m.m_20189_(), now);
            sc.holdPos(null);
            sc.moveToId(-1);
            sc.guardCenter(null);
            sc.stormAdvance(false);
            m.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
            m.m_21573_().m_26573_(); // cancel the navigation route
            op.engineGuards.remove(m.m_20148_());
            int strikes = sc.stuckStrikes() + 1;
            sc.stuckStrikes(strikes);
            // lootDone is set so a reset looter stops looting and, on a loot raid, goes on to
            // ravage.
            sc.lootDone(true);
            sc.lootMisses(0);
            LivingEntity foe = nearestFoe(level, m, 24.0);
            if (foe != null) {
                m.m_6710_(foe);
            } else if (strikes >= 2) {
                BlockPos heart = op.center;
                m.m_21573_().m_26519_(heart.m_123341_() + 0.5, heart.m_123342_(), heart.m_123343_() + 0.5,
                    1.15);
            }
            // Keyed by the packed center and only ever increased here; it is reported by status.
            UNSTUCK_COUNT.merge(op.center.m_121878_(), 1, Integer::sum);
        } else {
            sc.markPos(m.m_20185_(), m.m_20189_(), now);
            // Movement or a target resets the strike count, so the walk to the center needs two
            // stuck periods back to back.
            sc.stuckStrikes(0);
        }
    }

    // --- the city plan as a source of storm points ---

    /** Gate waypoints from {@link CityPlan#gates}, at the height of the city center. */
    private static List<BlockPos> gateWaypoints(ServerLevel level, Operation op) {
        List<BlockPos> out = new ArrayList<>();
        CityPlan plan = planNear(level, op);
        if (plan == null) return out;
        for (CityPlan.Gate g : plan.gates) {
            out.add(new BlockPos(g.x(), op.center.m_123342_(), g.z()));
        }
        return out;
    }

    /**
     * Clears vegetation and snow along a three-block-wide path from the camp to the nearest gate
     * (at most 200 blocks long, loaded chunks only).
     */
    private static void clearCampApproach(ServerLevel level, Operation op, BlockPos camp) {
        List<BlockPos> gates = gateWaypoints(level, op);
        if (gates.isEmpty()) return;

        // The nearest gate is picked by squared distance from the camp.
        BlockPos target = gates.get(0);
        double bd = camp.m_123331_(target);
        for (BlockPos g : gates) {
            double d = camp.m_123331_(g);
            if (d < bd) { bd = d; target = g; }
        }

        double dist = Math.sqrt(camp.m_123331_(target));
        int steps = (int) Math.ceil(dist);
        // Paths over 200 blocks are not cleared at all. Example: camp at (0, 0) and gate at (30,
        // 40) give 50 steps along (0.6, 0.8) with the perpendicular (-0.8, 0.6).
        if (steps <= 0 || steps > 200) return;
        double dx = (target.m_123341_() - camp.m_123341_()) / dist;
        double dz = (target.m_123343_() - camp.m_123343_()) / dist;
        // Perpendicular to the path, for its width.
        double px = -dz, pz = dx;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int s = 0; s <= steps; s++) {
            double cx = camp.m_123341_() + dx * s;
            double cz = camp.m_123343_() + dz * s;
            // w from -1 to 1 gives a path three blocks wide. From the surface height, four blocks
            // upward are checked.
            for (int w = -1; w <= 1; w++) {
                int x = (int) Math.round(cx + px * w);
                int z = (int) Math.round(cz + pz * w);
                // Unloaded chunks are skipped rather than loaded, so part of the path may stay
                // uncleared.
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int y = gy; y <= gy + 3; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(mp);
                    if (st.m_60795_()) continue;
                    boolean clearable = st.m_204336_(BlockTags.f_13035_)
                        || st.m_204336_(BlockTags.f_13106_)
                        || st.m_60734_() instanceof BushBlock
                        || st.m_60734_() instanceof VineBlock
                        || st.m_60713_(Blocks.f_50033_);
                    if (clearable) {
                        level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }

    /** How many breaches the city's wall has (see {@link #breachWaypoints}). */
    static int countWallBreaches(ServerLevel level, Operation op) {
        return breachWaypoints(level, op).size();
    }

    /** Cached city plans by operation center. */
    private static final Map<BlockPos, CityPlan> PLANS = new HashMap<>();

    public static void clearAll() {
        PLANS.clear();
    }

    /**
     * City plan of the operation: the site exactly at the center, otherwise the first nearby site.
     */
    @Nullable
    static CityPlan planOf(ServerLevel level, Operation op) {
        CityPlan cached = PLANS.get(op.center);
        if (cached != null) return cached;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null; // no map — no plan
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CitySites.City city = null;
        for (CitySites.City c : CitySites.nearby(
                level.m_7328_(), op.center.m_123341_(), op.center.m_123343_(), tdf)) {
            // An exact center match wins. Otherwise the first nearby site is kept.
            if (c.cx() == op.center.m_123341_() && c.cz() == op.center.m_123343_()) { city = c; break; }
            if (city == null) city = c;
        }
        // A missing plan is not cached, so the search is retried on the next call.
        if (city == null) return null;
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        PLANS.put(op.center, plan);
        return plan;
    }

    /**
     * Breaches from {@link SiegeDamageData} within the city radius plus 8 that lie on a wall,
     * gate or tower of the plan.
     */
    private static List<BlockPos> breachWaypoints(ServerLevel level, Operation op) {
        List<BlockPos> out = new ArrayList<>();

        SiegeDamageData siege = SiegeDamageData.get(level);

        CityPlan plan = planNear(level, op);
        if (plan == null) return out;
        for (BlockPos p : siege.breachesNear(op.center, op.cityRadius + 8)) {
            // Example: radius 100 keeps breaches within 108 blocks (11664 squared).
            if (p.m_123331_(op.center) > (double) (op.cityRadius + 8) * (op.cityRadius + 8)) continue;
            CityPlan.Zone z = plan.zoneAt(p.m_123341_(), p.m_123343_());
            if (z == CityPlan.Zone.WALL || z == CityPlan.Zone.GATE || z == CityPlan.Zone.TOWER) out.add(p);
        }

        return out;
    }

    /** Answers enemies outside the walls with a counter-attack group of 1.5 times their power. */
    private static void answerSortie(ServerLevel level, Operation op, List<KenshiMobBase> troops) {
        // The field spans cityRadius + 70 horizontally and 32 vertically. Any mob of another
        // faction in it counts, including neutral and owned ones.
        AABB field = new AABB(op.center).m_82377_(op.cityRadius + 70, 32, op.cityRadius + 70);
        long cityR2 = (long) op.cityRadius * op.cityRadius;
        List<KenshiMobBase> sortie = new ArrayList<>();
        double threat = 0;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, field, m -> m.m_6084_() && !m.isDown()
                && m.getFactionId() != op.faction)) {
            long dx = m.m_146903_() - op.center.m_123341_();
            long dz = m.m_146907_() - op.center.m_123343_();
            // This test uses the city radius, not the wall radius.
            if (dx * dx + dz * dz <= cityR2) continue; // inside the city — not a sally
            sortie.add(m);
            threat += m.combatPower();
        }
        if (sortie.isEmpty()) {
            // The group is disbanded only when no sortie mob is left at all.
            op.counterAttack.clear(); // no sortie - disband the counter-attack group
            return;
        }

        // Gather up to 1.5 times the sortie's power.
        double mine = 0;
        // Members already in the group count first. Example: a sortie of power 40 is answered by
        // up to 60 power.
        for (UUID id : op.counterAttack) {
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_() && !m.isDown()) mine += m.combatPower();
        }
        for (KenshiMobBase m : troops) {
            if (mine >= threat * 1.5) break;
            if (m.m_20159_() || isCrossbowman(m)) continue; // crossbowmen are not sent
            if (op.stormers.contains(m.m_20148_()) || op.counterAttack.contains(m.m_20148_())
                    || isBuildingSomething(op, m.m_20148_()) || op.engineGuards.containsKey(m.m_20148_())) continue;
            op.counterAttack.add(m.m_20148_());
            mine += m.combatPower();
        }

        // Group members without a live target go for the nearest sortie mob.
        for (UUID id : op.counterAttack) {
            if (!(level.m_8791_(id) instanceof KenshiMobBase m) || !m.m_6084_() || m.isDown()) continue;
            if (m.m_5448_() != null && m.m_5448_().m_6084_()) continue;
            KenshiMobBase best = null;
            double bd = Double.MAX_VALUE;
            for (KenshiMobBase e : sortie) {
                double d = m.m_20280_(e);
                if (d < bd) { bd = d; best = e; }
            }
            if (best != null) {
                // Any move order is dropped so the member goes for its target.
                m.siege().moveToId(-1);
                m.m_6710_(best);
            }
        }
    }

    // --- debugging ---

    /** Status lines of all operations of the level. */
    public static List<String> status(ServerLevel level) {
        List<String> out = new ArrayList<>();
        List<Operation> ops = SiegeData.get(level).operations;
        // This emptiness check covers operations of every dimension, so a level with none of its
        // own may return no lines.
        if (ops.isEmpty()) {
            out.add("§7Осад нет.");
            return out;
        }
        for (Operation op : ops) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            int alive = 0;
            int seated = 0;
            int ammoLeft = 0;
            for (UUID id : op.engines) {
                if (!(level.m_8791_(id) instanceof CatapultEntity c) || !c.m_6084_()) continue;
                alive++;
                if (SiegeFireControl.gunnerOf(c) != null) seated++;
            }
            int troopsAlive = 0;
            for (UUID id : op.troops) {
                if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_() && !m.isDown()) troopsAlive++;
                ammoLeft += op.ammo.getOrDefault(id, 0);
            }
            out.add("§6Осада §e" + op.center.m_123344_() + "§r: машин §a" + alive
                + "§7/" + op.initialEngines + "§r (на постройке §e" + op.pending.size() + "§r), за рычагом §a"
                + seated + "§r, бойцов §a" + troopsAlive + "§7/" + op.troops.size()
                + "§r, снарядов §e" + ammoLeft);

            // Where the troops are, measured by distance to the city center.
            int inside = 0;
            int atGates = 0;
            int outside = 0;
            int notLoaded = 0;
            int sleeping = 0;
            int fighting = 0;
            int innerR = op.wallRadius > 0 ? op.wallRadius : op.cityRadius;
            for (UUID id : op.troops) {
                if (!(level.m_8791_(id) instanceof KenshiMobBase m)) { notLoaded++; continue; }
                if (!m.m_6084_() || m.isDown()) continue;
                if (m.m_21525_() && !m.m_20159_()) sleeping++;
                if (m.m_5448_() != null) fighting++;
                double d2 = m.m_20275_(op.center.m_123341_() + 0.5, m.m_20186_(), op.center.m_123343_() + 0.5);
                // Bands: inside innerR, "at the gates" up to innerR + 16, everything beyond is
                // outside.
                if (d2 < (double) innerR * innerR) inside++;
                else if (d2 < (innerR + 16.0) * (innerR + 16.0)) atGates++;
                else outside++;
            }
            out.add("  §7фаза §f" + op.phase + "§7 | в городе §a" + inside + "§7, у ворот §e" + atGates
                + "§7, снаружи §f" + outside + "§7, не прогружено §8" + notLoaded + "§7 | дерутся §c" + fighting
                + "§7, замерли §9" + sleeping + "§7 | расталкивал сторож: §d"
                + UNSTUCK_COUNT.getOrDefault(op.center.m_121878_(), 0));
        }
        return out;
    }

    /** All living KenshiMobBase mobs within r of the point. */
    public static List<KenshiMobBase> troopsNear(ServerLevel level, BlockPos p, double r) {
        return level.m_6443_(KenshiMobBase.class, new AABB(p).m_82400_(r),
            m -> m.m_6084_());
    }
}
