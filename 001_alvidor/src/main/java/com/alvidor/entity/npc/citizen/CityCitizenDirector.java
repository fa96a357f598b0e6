/*
 * Keeps generated cities and villages staffed and repaired while players are near them. tick and
 * tickStructure each pick settlements within radius plus 180 blocks of a player, least recently
 * passed first, and run a job on each until a millisecond budget is spent. The populate job fills
 * numbered slots with traders, shop guards, residents and recruits, and may add a wanderer. The
 * structure job checks the walls against the plan and scans one x-slice for damage, which it
 * records in CityData. It then takes a census or repopulates, and runs the recovery, standard,
 * stall and slot tickers. Static maps hold pass times, scan cursors and census times until
 * clearAll.
 */
package com.alvidor.entity.npc.citizen;

import com.alvidor.AlviDor;
import com.alvidor.block.CityMarkerBlock;
import com.alvidor.block.MarkerType;
import com.alvidor.city.CityData;
import com.alvidor.city.CityRecovery;
import com.alvidor.city.ShopTrade;
import com.alvidor.command.KenshiCommand;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.entity.npc.NpcFactory;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingGraph;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.CityBuildingsFeature;
import com.alvidor.worldgen.feature.CityWallFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CityCitizenDirector {

    public static final int TICK_INTERVAL = 600;

    public static final int STRUCTURE_TICK_INTERVAL = 100;


    /**
     * Extra reach beyond a settlement's radius, 180 blocks, within which a player makes it due. A
     * town of radius 60 is visited by players up to 240 blocks from its centre.
     */
    private static final int NEAR = 192 - 12;

    /**
     * Resident caps indexed by PatrolSim.cityTier of the town rank. The tier must be 0, 1 or 2, or
     * the array lookup throws.
     */
    private static final int[] CITY_CAP_TIER = {48, 80, 128};

    /**
     * Cap for every settlement whose town flag is false, whatever its rank.
     */
    private static final int VILLAGE_CAP   = 24;
    /**
     * Number of x-slices scanIntegrity divides a city into, so a full sweep of one city takes this
     * many structure passes.
     */
    private static final int SCAN_SLICES   = 8;

    /** 1..2 recruit slots per settlement, derived from the settlement key. */
    private static int recruitSlotCount(String key) {
        // floorMod keeps the result at 0 or 1 even for a negative hash. String hashes are fixed by
        // the language, so a key gets the same count on every call.
        return 1 + Math.floorMod(key.hashCode(), 2);
    }

    /** Per-settlement slice cursor (not persisted). */
    private static final ConcurrentHashMap<Long, Integer> SCAN_CURSOR = new ConcurrentHashMap<>();
    /** Repair backlog size that counts as urgent. */
    private static final int DAMAGE_URGENT_THRESHOLD = 20;

    /** Homes per housing lot, scaled by lot area (3..10). */
    private static int homesFor(CityPlan.Lot lot) {
        // Integer division adds one home per 90 blocks of area before clamping. A 10 by 10 lot
        // gets 3+1=4, a 20 by 30 lot gets 3+6=9, and a 40 by 40 lot gets 3+17=20, clamped to 10.
        return Math.max(3, Math.min(10, 3 + lot.w() * lot.d() / 90));
    }

    /** Homes for a housing footprint of w by l blocks, by the same area rule (3..10). */
    public static int homesFor(int w, int l) {
        // Same formula as the lot version, for callers that only have footprint sizes; the two
        // must stay in step for home counts to agree.
        return Math.max(3, Math.min(10, 3 + w * l / 90));
    }

    /** Resident cap of a settlement: villages {@link #VILLAGE_CAP}, towns by tier. */
    public static int populationCap(CitySites.City c) {
        // Delegates to capFor, the same bound housing uses to stop collecting sleeping places.
        return capFor(c);
    }

    /** Guard slots lie below 300; residents, traders and recruits take 300 and up. */
    public static boolean isGuardSlot(int slot) {
        // Exact complement of isCivilianSlot. Shop guards at 40 plus twice the shop index land
        // here, which keeps them guards for shop indices below 130.
        return slot < 300;
    }

    /** Civilian slots are 300 and up: residents, traders and recruits. */
    public static boolean isCivilianSlot(int slot) {
        return slot >= 300;
    }

    private static int capFor(CitySites.City c) {
        // Villages get the fixed cap regardless of rank; only towns consult the tier table.
        if (!c.town()) return VILLAGE_CAP;
        return CITY_CAP_TIER[PatrolSim.cityTier(c.rank())];
    }

    private CityCitizenDirector() {}

    /**
     * Populate entry point. It returns without work unless continents mode is on, a biome source
     * is active and the level's player list is not empty.
     */
    public static void tick(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource biomes = KenshiBiomeSource.getActiveInstance();
        if (biomes == null || level.m_6907_().isEmpty()) return;
        long seed = level.m_7328_();
        // Rebuilt on every call from the active biome source's seed offset and island scale.
        // CitySites uses it to locate villages and named cities.
        var density = new KenshiTerrainDensityFunction(biomes.getSeedOffset(),
                biomes.getIslandScale());
        List<CitySites.City> villages = CitySites.allVillages(seed, density);
        // Uses its own pass-time map and a 15 ms budget, so the populate order does not depend on
        // the structure pass.
        forEachDueSettlement(level, seed, density, villages, POPULATE_LAST,
                POPULATE_BUDGET_MS, c -> consider(level, seed, c));
    }

    /**
     * Game time of the last populate pass per cityKey. Settlements absent from the map sort as
     * time 0 and go first.
     */
    private static final ConcurrentHashMap<Long, Long> POPULATE_LAST = new ConcurrentHashMap<>();
    /** Time budget per populate pass, separate from the structure pass. */
    private static final long POPULATE_BUDGET_MS = 15;

    private static void consider(ServerLevel level, long seed, CitySites.City c) {
        populate(level, seed, c);
    }

    /**
     * Game time of the last structure pass per cityKey, used the same way as POPULATE_LAST.
     */
    private static final ConcurrentHashMap<Long, Long> STRUCTURE_LAST = new ConcurrentHashMap<>();

    /** Drops the per-settlement pass state (scan cursors, pass and census times) on server stop. */
    public static void clearAll() {
        // structuralPass is a plain static and is not reset here; the next scanIntegrity call
        // rewrites it.
        SCAN_CURSOR.clear();
        POPULATE_LAST.clear();
        STRUCTURE_LAST.clear();
        POP_SNAP_AT.clear();
    }

    /**
     * Structure entry point with the same gates as tick. It runs considerStructure under a 10 ms
     * budget with its own pass-time map.
     */
    public static void tickStructure(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource biomes = KenshiBiomeSource.getActiveInstance();
        if (biomes == null || level.m_6907_().isEmpty()) return;
        long seed = level.m_7328_();
        var density = new KenshiTerrainDensityFunction(biomes.getSeedOffset(),
                biomes.getIslandScale());
        List<CitySites.City> villages = CitySites.allVillages(seed, density);
        forEachDueSettlement(level, seed, density, villages, STRUCTURE_LAST,
                STRUCTURE_BUDGET_MS, c -> considerStructure(level, seed, c));
    }

    /** Packs the city centre into one long key. */
    private static long cityKey(CitySites.City c) {
        // The cast before the shift keeps cx in the high 32 bits, and the mask stops cz's sign
        // from spilling into them. cx 1 and cz -1 give 0x1_FFFFFFFF, and each centre gets a
        // distinct key.
        return ((long) c.cx()) << 32 ^ (c.cz() & 0xFFFFFFFFL);
    }

    /** Runs the job on settlements near any player, least recently visited
     *  first, until the time budget is spent (always at least one). */
    private static final long STRUCTURE_BUDGET_MS = 10;
    private static void forEachDueSettlement(ServerLevel level, long seed,
                                             KenshiTerrainDensityFunction density,
                                             List<CitySites.City> villages,
                                             ConcurrentHashMap<Long, Long> lastPass,
                                             long budgetMs, Consumer<CitySites.City> job) {
        // Settlement keys already queued, so a settlement near several players runs only once per
        // call.
        Set<String> candidates = new HashSet<>();
        List<CitySites.City> due = new ArrayList<>();
        for (ServerPlayer pl : level.m_6907_()) {
            int px = pl.m_146903_();
            int pz = pl.m_146907_();
            // For each player, named cities are checked before villages. The due order comes from
            // the sort below, not from this loop.
            for (CitySites.City c : CitySites.named(seed, density)) collectDue(c, px, pz, candidates, due);
            for (CitySites.City v : villages) collectDue(v, px, pz, candidates, due);
        }
        if (due.isEmpty()) return;
        // Sorts ascending by last pass time. List.sort is stable, so ties, such as several
        // unvisited settlements at 0, keep their collection order.
        due.sort((a, b) -> Long.compare(lastPass.getOrDefault(cityKey(a), 0L),
                lastPass.getOrDefault(cityKey(b), 0L)));
        long now = level.m_46467_();
        // The budget is measured in wall-clock nanoseconds, while the times stored in lastPass are
        // game ticks.
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;
        // The i <= 0 term lets index 0 run even past the deadline, so every call that has a due
        // settlement does at least one job. The deadline is checked only before a job starts, so
        // one slow job can overrun it.
        for (int i = 0; i < due.size() && (i <= 0 || System.nanoTime() <= deadline); i++) {
            CitySites.City c = due.get(i);
            // The stamp is written before the job runs, so a job that throws still moves its
            // settlement to the back of the next ordering.
            lastPass.put(cityKey(c), now);
            job.accept(c);
        }
    }

    private static void collectDue(CitySites.City c, int px, int pz,
                                   Set<String> candidates, List<CitySites.City> due) {
        // Longs keep the squared distances from overflowing int when coordinates lie far apart.
        long dx = c.cx() - px, dz = c.cz() - pz;
        long reach = c.radius() + NEAR;
        // Circle test against radius plus NEAR. With radius 60 and a player at dx 150, dz 180:
        // 22500+32400=54900, under 240 squared (57600), so the settlement is due.
        if (dx * dx + dz * dz > reach * reach) return;
        // Deduplicates by PatrolSim.key rather than cityKey; add returns false for a key already
        // seen.
        if (candidates.add(PatrolSim.key(c))) due.add(c);
    }

    /** Perimeter probe: sample count, minimum samples for a verdict, match share. */
    private static final int PROBE_SAMPLES = 120;
    /**
     * With fewer loaded wall samples than this there is no verdict, and nothing is cached.
     */
    private static final int PROBE_MIN = 24;
    /**
     * Percentage of checked samples that must match for the city to count as built to the current
     * plan.
     */
    private static final int PROBE_MATCH_PCT = 70;
    /**
     * One structure pass: skip unowned settlements, build the plan, register the city, decide
     * structural mode, scan one slice, keep traders or the census current, then run the per-city
     * tickers. Each phase is timed, and the breakdown is logged only when the total exceeds the 10
     * ms structure budget.
     */
    private static void considerStructure(ServerLevel level, long seed, CitySites.City c) {
        long t0 = System.nanoTime();
        FactionId fid = CityOwnership.currentFaction(level, c).toFactionId();
        // Settlements with no current faction get no scan, repair or spawns.
        if (fid == FactionId.NONE) return;
        CityPlan plan = CityPlan.of(c, seed);
        long tPlanBuilt = System.nanoTime();

        CityData cd = CityData.get(level);
        BlockPos origin = new BlockPos(c.cx() - c.radius(), c.flatY(), c.cz() - c.radius());
        // The packed minimum corner at flatY is the CityData key. populate derives the same key,
        // so both passes address one record.
        long cityLong = origin.m_121878_();
        // Register the city on first visit.
        if (!cd.getCityKeys().contains(cityLong)) {
            cd.registerCity(origin, c.radius() * 2);
        }
        long tPlan = System.nanoTime();
        // Must run before scanIntegrity, whose helpers read this verdict through structuralPass.
        boolean structural = planMatchesGround(level, c, plan, cd, cityLong);
        scanIntegrity(level, c, plan, cd, cityLong, structural);
        long tScan = System.nanoTime();
        // A missing trader in a loaded shop lot triggers a full populate, which also updates
        // PatrolSim's civilian counts. Otherwise only the throttled census runs.
        if (tradersMissing(level, c, plan)) {
            populate(level, seed, c);
        } else {
            refreshPopulationSnapshot(level, c, plan);
        }
        long tPop = System.nanoTime();
        CityRecovery.tick(level, c, cd, cityLong);
        long tRec = System.nanoTime();
        com.alvidor.city.CityStandards.tick(level, c, plan);
        com.alvidor.city.CityStalls.tick(level, c, plan);
        com.alvidor.slot.SlotSpawner.tick(level, c, plan, fid);
        long tEnd = System.nanoTime();
        long totalMs = (tEnd - t0) / 1_000_000;
        // The warning lists milliseconds for plan building, the scan, population, recovery and the
        // three trailing tickers together.
        if (totalMs > STRUCTURE_BUDGET_MS) {
            AlviDor.LOGGER.warn("[city-structure] {} занял {} мс — генплан {}, сверка {}, население {}, ремонт {}, флаги {}",
                    c.name(), totalMs,
                    (tPlanBuilt - t0) / 1_000_000, (tScan - tPlan) / 1_000_000,
                    (tPop - tScan) / 1_000_000, (tRec - tPop) / 1_000_000,
                    (tEnd - tRec) / 1_000_000);
        }
    }

    /** True when a shop lot in a loaded chunk has no live trader in its
     *  slot (400 + shop index). */
    private static boolean tradersMissing(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Shop lots are taken in plan order, as populate takes them, so position si maps to trader
        // slot 400 + si.
        List<CityPlan.Lot> shopLots = new ArrayList<>();
        for (CityPlan.Lot lot : plan.lots)
            if (lot.shop() >= 0) shopLots.add(lot);
        // A plan with no shop lots reports nothing missing, even though populate would then staff
        // the first two lots as shops.
        if (shopLots.isEmpty()) return false;
        String key = PatrolSim.key(c);
        // Searches radius plus 64 blocks around the centre, over the full build height.
        var box = new net.minecraft.world.phys.AABB(
                c.cx() - c.radius() - 64, level.m_141937_(), c.cz() - c.radius() - 64,
                c.cx() + c.radius() + 64, level.m_151558_(), c.cz() + c.radius() + 64);
        java.util.Set<Integer> have = new java.util.HashSet<>();
        for (var m : level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && key.equals(e.brain().guardHome()))) {
            have.add(m.brain().guardSlot());
        }
        // Returns true for the first shop whose trader slot is empty and whose lot-centre chunk is
        // loaded. Shops in unloaded chunks never trigger a populate.
        for (int si = 0; si < shopLots.size(); si++) {
            if (have.contains(400 + si)) continue;
            CityPlan.Lot lot = shopLots.get(si);
            if (com.alvidor.util.LoadedChunks.chunk(level,
                    lot.cx() >> 4, lot.cz() >> 4)) return true;
        }
        return false;
    }

    /**
     * Runs one populate pass at once with the level seed, skipping the player-distance and budget
     * selection.
     */
    public static void debugPopulateOnce(ServerLevel level, CitySites.City c) {
        populate(level, level.m_7328_(), c);
    }

    /**
     * Runs the integrity scan over all slices once. Returns whether the
     * plan matched the ground.
     */
    public static boolean debugScanOnce(ServerLevel level, CitySites.City c,
                                        CityData cd, long cityLong) {
        // Builds the plan from the level seed. The probe verdict may come from the CityData cache
        // rather than a fresh probe.
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        boolean structural = planMatchesGround(level, c, plan, cd, cityLong);
        // SCAN_SLICES calls advance the shared cursor through every slice once, so the whole city
        // is scanned and the cursor ends where it started.
        for (int i = 0; i < SCAN_SLICES; i++) scanIntegrity(level, c, plan, cd, cityLong, structural);
        return structural;
    }

    /** Samples the wall perimeter against the current plan, cached per
     *  plan fingerprint. A mismatch turns the structural checks off. */
    private static boolean planMatchesGround(ServerLevel level, CitySites.City c,
                                             CityPlan plan, CityData cd, long cityLong) {
        // The fingerprint identifies the plan; a stored print equal to it means an earlier probe
        // matched this plan.
        long now = plan.fingerprint();
        Long known = cd.planPrint(cityLong);
        // Once anything is cached, no new probe runs. A stored mismatch marker, or a print from a
        // different plan, returns false until the entry changes.
        if (known != null) return known == now;
        int checked = 0, matched = 0;
        int r = c.radius();
        int baseY = c.flatY();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Spaces samples along the 8r perimeter so that at most PROBE_SAMPLES are taken. Radius 60
        // gives step 4 and 120 points. Radius 10 gives 80/120 = 0, raised to step 1, so all 80
        // points.
        int step = Math.max(1, 8 * r / PROBE_SAMPLES);
        for (int offset = 0; offset < 8 * r && checked < PROBE_SAMPLES; offset += step) {
            int[] point = perimeterPoint(c, offset);
            int x = point[0], z = point[1];
            // Only loaded wall columns outside the gallery are measured, and skipped points do not
            // count toward checked.
            if (!com.alvidor.util.LoadedChunks.chunk(level, x >> 4, z >> 4)
                    || plan.zoneAt(x, z) != CityPlan.Zone.WALL
                    || plan.isWallInterior(x, z)) continue;
            // Each column is compared at a single height, four above the base, against the body
            // block the wall generator expects there.
            int y = baseY + 4;
            BlockState want = CityWallFeature.expectedWallBody(plan, c.faction(), x, y, z, baseY);
            BlockState cur = level.m_8055_(mp.m_122178_(x, y, z));
            checked++;
            // Either the exact expected body or any block isLegitWallBlock accepts for the faction
            // counts as a match.
            if (cur.equals(want) || CityWallFeature.isLegitWallBlock(c.faction(), cur)) matched++;
        }
        if (checked < PROBE_MIN) return true;   // too few loaded samples: assume a match, cache nothing
        // Integer form of matched/checked >= 70%. 21 of 30 gives 2100 >= 2100, a match; 20 of 30
        // gives 2000, a mismatch.
        boolean match = matched * 100 >= checked * PROBE_MATCH_PCT;
        // A match caches the current print. A mismatch caches Long.MIN_VALUE, which equals no
        // fingerprint except that value, so later calls return false.
        cd.setPlanPrint(cityLong, match ? now : Long.MIN_VALUE);
        AlviDor.LOGGER.info("[City] {}: замер плана по земле — {} из {} колонок стены "
                + "совпало, город {}", PatrolSim.key(c), matched, checked,
                match ? "признан построенным по текущему плану"
                      : "построен по ДРУГОМУ плану, структурная сверка отключена");
        return match;
    }

    /** Walks the square perimeter: offset 0..8r => point. */
    private static int[] perimeterPoint(CitySites.City c, int offset) {
        int r = c.radius();
        int side = 2 * r;
        // Offsets wrap modulo the 8r perimeter, so offset 8r maps back to the first corner.
        int i = offset % (4 * side);
        // The four edges are each 2r long: north with x rising, east with z rising, south with x
        // falling, then west with z falling. With r 10, offset 25 lands on the east edge at x
        // cx+10, z cz-5.
        if (i < side) return new int[]{c.cx() - r + i, c.cz() - r};
        if (i < 2 * side) return new int[]{c.cx() + r, c.cz() - r + (i - side)};
        if (i < 3 * side) return new int[]{c.cx() + r - (i - 2 * side), c.cz() + r};
        return new int[]{c.cx() - r, c.cz() + r - (i - 3 * side)};
    }

    /**
     * Scans one x-slice of the city per call (rotating through
     * SCAN_SLICES), classifies each loaded column by the plan and records
     * missing wall, gate, street and climb blocks or debris as damage.
     */
    private static void scanIntegrity(ServerLevel level, CitySites.City c, CityPlan plan,
                                      CityData cd, long cityLong, boolean structural) {
        // Publishes the verdict for expect, clearDebris and checkYardHazard. expectWall does not
        // read it, and the gate floor check uses the local argument instead.
        structuralPass = structural;
        boolean paved = c.town();
        int baseY = c.flatY();
        long now = level.m_46467_();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int r = c.radius();
        // merge stores 1 on a city's first call, so scanning starts at slice 1, runs through 7,
        // then wraps to 0. debugScanOnce advances the same cursor.
        int slice = SCAN_CURSOR.merge(cityLong, 1, (a, b) -> (a + b) % SCAN_SLICES);
        int span = 2 * r + 1;
        // Long arithmetic splits the 2r+1 columns evenly. r 60 gives span 121, and slice 1 covers
        // x from cx-45 to cx-31. Slices share no column, and slice 7 ends at cx+r.
        int xLo = c.cx() - r + (int) ((long) span * slice / SCAN_SLICES);
        int xHi = c.cx() - r + (int) ((long) span * (slice + 1) / SCAN_SLICES) - 1;
        // Each call walks the full z range of its slice. Columns in unloaded chunks are skipped
        // until that slice comes round again.
        for (int x = xLo; x <= xHi; x++) {
            for (int z = c.cz() - r; z <= c.cz() + r; z++) {
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                CityPlan.Zone zone = plan.zoneAt(x, z);
                if (zone == CityPlan.Zone.OUT) continue;
                switch (zone) {
                    case WALL: {
                        CityWallFeature.wallBlock(c.faction());
                        // Gallery columns are checked only from five above the base upward, so the
                        // walkway space below expects nothing.
                        boolean gallery = plan.isWallInterior(x, z);
                        boolean bayOpen = CityWallFeature.isBayOpeningColumn(plan, x, z);
                        int loY = gallery ? baseY + 5 : baseY;
                        for (int y = loY; y <= baseY + 9; y++) {
                            // bay openings stay open between baseY+1 and baseY+4
                            if (bayOpen && y >= baseY + 1 && y <= baseY + 4) continue;
                            BlockState wantHere = CityWallFeature.expectedWallBody(plan, c.faction(),
                                    x, y, z, baseY);
                            expectWall(level, cd, cityLong, mp.m_122178_(x, y, z), wantHere, now, c.faction());
                        }
                        // Outer-face columns also expect a parapet at baseY + 10, using the body
                        // block expected at baseY + 9.
                        if (plan.isOuterWallFace(x, z)) {
                            BlockState par = CityWallFeature.expectedWallBody(plan, c.faction(), x,
                                    baseY + 9, z, baseY);
                            expectWall(level, cd, cityLong, mp.m_122178_(x, baseY + 9 + 1, z), par, now,
                                    c.faction());
                        }
                        // The debris band runs from baseY + 12 to baseY + 14, two blocks above the
                        // parapet.
                        clearDebris(level, cd, cityLong, mp, x, z, baseY + 9 + 3, baseY + 9 + 2 + 3, now);
                        break;
                    }
                    case TOWER: {
                        // Towers expect the plain wall block from the base to twelve above it,
                        // with no openings.
                        BlockState want = CityWallFeature.wallBlock(c.faction());
                        for (int y = baseY; y <= baseY + 12; y++) {
                            expectWall(level, cd, cityLong, mp.m_122178_(x, y, z), want, now, c.faction());
                        }
                        // The debris band runs from baseY + 14 to baseY + 16, above the tower top.
                        clearDebris(level, cd, cityLong, mp, x, z, baseY + 12 + 2, baseY + 12 + 1 + 3, now);
                        break;
                    }
                    case GATE: {
                        // Villages are not paved, so gate columns are checked only in towns.
                        if (!paved) break;
                        BlockState wall = CityWallFeature.wallBlock(c.faction());
                        BlockState road = CityBuildingsFeature.roadBlock(c.faction());
                        mp.m_122178_(x, baseY, z);
                        BlockState st = level.m_8055_(mp);
                        // The gate floor may be wall, road or a siege scar. Anything else is
                        // recorded as missing wall, but only in structural mode.
                        if (structural && !st.equals(wall) && !st.equals(road)
                                && !st.m_60713_(SiegeDamageData.SCAR_BLOCK)) {
                            cd.addDamageIfAbsent(cityLong, mp.m_7949_(), wall, now);
                        }
                        // Lintel above the passage: four wall blocks from baseY + 6 to baseY + 9.
                        for (int y = baseY + 6; y <= baseY + 9; y++) {
                            expectWall(level, cd, cityLong, mp.m_122178_(x, y, z), wall, now, c.faction());
                        }
                        // The passage itself, baseY + 1 to baseY + 5, must stay free.
                        clearDebris(level, cd, cityLong, mp, x, z, baseY + 1, baseY + 5, now);
                        break;
                    }
                    case STREET:
                    case PLAZA: {
                        // Only town street columns outside any lot are checked; lot ground is left
                        // to the lot.
                        if (!paved || plan.lotAt(x, z) != null) break;
                        // Street height follows the plan's relief offset from flatY.
                        int gy = baseY + plan.relief(x, z);
                        BlockState want = CityBuildingsFeature.roadBlock(c.faction());
                        mp.m_122178_(x, gy, z);
                        BlockState cur = level.m_8055_(mp);
                        // The faction's glow and accent blocks count as legitimate paving and are
                        // never marked for replacement by road.
                        boolean legit = cur.m_60713_(CityWallFeature.wallGlow(c.faction()).m_60734_())
                                || cur.m_60713_(CityBuildingsFeature.roadAccent(c.faction()).m_60734_());
                        if (!legit) {
                            expect(level, cd, cityLong, mp.m_122178_(x, gy, z), want, now);
                        }
                        // Keeps three blocks of headroom above the paving clear.
                        clearDebris(level, cd, cityLong, mp, x, z, gy + 1, gy + 3, now);
                        break;
                    }
                    case YARD: {
                        if (!paved) break;
                        int gy = baseY + plan.relief(x, z);
                        // Only yard columns outside lots are checked. A hole or fluid at ground
                        // height is recorded to be filled with the faction's wall block.
                        if (plan.lotAt(x, z) == null) {
                            checkYardHazard(level, cd, cityLong, mp.m_122178_(x, gy, z),
                                    CityWallFeature.wallBlock(c.faction()), now);
                        }
                        break;
                    }
                    case CLIMB: {
                        // A null shape means the column has nothing to check.
                        CityWallFeature.ClimbShape sh = CityWallFeature.climbShape(plan, x, z, baseY);
                        if (sh == null) break;
                        BlockState want = CityWallFeature.wallBlock(c.faction());
                        // Fills below the climb surface; the surface height itself is not expected
                        // here.
                        for (int y = baseY; y < sh.surfaceY(); y++) {
                            expectWall(level, cd, cityLong, mp.m_122178_(x, y, z), want, now, c.faction());
                        }
                        // The debris band runs three to five blocks above the climb surface.
                        clearDebris(level, cd, cityLong, mp, x, z, sh.surfaceY() + 3, sh.surfaceY() + 2 + 3, now);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /** False when the standing city was built to a different plan; the
     *  structural expectations are then skipped. */
    private static boolean structuralPass = true;

    private static final int DEBRIS_BAND = 3;

    /** Records damage unless the block is the expected one, a siege scar,
     *  or a legit wall block of the faction. */
    private static void expectWall(ServerLevel level, CityData cd, long cityLong,
                                   BlockPos.MutableBlockPos pos, BlockState want, long now,
                                   WorldFaction faction) {
        // Unlike the other expectation helpers, this one runs regardless of structuralPass.
        BlockState st = level.m_8055_(pos);
        if (st.equals(want) || st.m_60713_(SiegeDamageData.SCAR_BLOCK)) return;
        if (CityWallFeature.isLegitWallBlock(faction, st)) return;
        cd.addDamageIfAbsent(cityLong, pos.m_7949_(), want, now);
    }

    /** Plain expectation (street and plaza paving). */
    private static void expect(ServerLevel level, CityData cd, long cityLong,
                               BlockPos.MutableBlockPos pos, BlockState want, long now) {
        // Skipped when the city was built to a different plan.
        if (!structuralPass) return;
        if (level.m_8055_(pos).equals(want)) return;
        cd.addDamageIfAbsent(cityLong, pos.m_7949_(), want, now);
    }

    /**
     * Wanted state recorded for debris, meaning the position should end up empty.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Records solid, dry blocks between fromY and toY as debris to clear,
     *  except on player land. */
    private static void clearDebris(ServerLevel level, CityData cd, long cityLong,
                                    BlockPos.MutableBlockPos mp, int x, int z,
                                    int fromY, int toY, long now) {
        if (!structuralPass) return;
        if (playersLand(level, x, z)) return;
        if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                x, z) <= fromY) return;   // nothing stands at or above fromY
        for (int y = fromY; y <= toY; y++) {
            mp.m_122178_(x, y, z);
            BlockState st = level.m_8055_(mp);
            // Air is left alone, and so is any position whose fluid state is not empty.
            if (st.m_60795_() || !level.m_6425_(mp).m_76178_()) continue;
            cd.addDamageIfAbsent(cityLong, mp.m_7949_(), AIR, now);
        }
    }

    /** Player land: a territory claim or a beacon owner at the column. */
    private static boolean playersLand(ServerLevel level, int x, int z) {
        // Land counts as a player's when TerritoryData has a claim at the column or Territories
        // reports a beacon owner there; either makes clearDebris leave the column alone.
        com.alvidor.territory.TerritoryData.Claim claim =
                com.alvidor.territory.TerritoryData.get(level).claimAt(x, z);
        if (claim != null) return true;
        return com.alvidor.territory.Territories.beaconOwnerAt(level, x, z) != null;
    }

    /** Records a hole or fluid in the yard ground as damage to fill. */
    private static void checkYardHazard(ServerLevel level, CityData cd, long cityLong,
                                        BlockPos.MutableBlockPos pos, BlockState fill, long now) {
        if (!structuralPass) return;
        BlockState st = level.m_8055_(pos);
        // Solid ground with no fluid needs nothing; air or fluid at ground height is a hazard.
        if (!st.m_60795_() && level.m_6425_(pos).m_76178_()) return;
        cd.addDamageIfAbsent(cityLong, pos.m_7949_(), fill, now);
    }

    /**
     * Builds the mob from a spec and names it, but does not position it or add it to the level;
     * populate does that.
     */
    private static KenshiMobBase createRecruit(ServerLevel level, FactionId fid, Random rng) {
        String spec = recruitSpec(fid, rng);
        KenshiMobBase mob = MobTypes.create(level, spec);
        // A null from MobTypes.create makes populate skip the slot for this pass.
        if (mob == null) return null;
        MobTypes.name(mob, rng, null);
        return mob;
    }

    /** Holy Nation recruits are humans only; other factions mostly (70%)
     *  take their local race, otherwise a random recruit spec. */
    private static String recruitSpec(FactionId fid, Random rng) {
        // Holy Nation returns before any random draw, so its rng stream is not advanced here.
        if (fid == FactionId.HOLY_NATION) return "human";
        String local = localSpec(fid, rng);
        // nextInt(10) < 7 accepts 0 to 6, seven in ten. Factions with no local race skip that
        // draw, because the null check comes first.
        if (local != null && rng.nextInt(10) < 7) return local;
        return com.alvidor.entity.npc.recruit.Recruits.randomSpec(rng);
    }

    private static String localSpec(FactionId fid, Random rng) {
        // Draws from the rng only for races that have variants.
        return switch (fid) {
            case UNITED_CITIES, TECH_HUNTERS, ANTI_SLAVERS,
                    TRADERS_GUILD, MONGREL, DUST_BANDITS, NOMADS,
                    DEADCAT, SLAVE_TRADERS, SWAMPERS ->
                    "human";
            case HOLY_NATION -> "human";
            case SHEK_KINGDOM, BERSERKERS, KRALS_CHOSEN ->
                    rng.nextBoolean() ? "shek_male" : "shek_female";
            case WESTERN_HIVE, HIVE_SWARM -> switch (rng.nextInt(3)) {
                case 0 -> "hive_warrior";
                case 1 -> "hive_prince";
                default -> "hive";
            };
            case SKELETON_KNIGHTS, SECOND_EMPIRE, SKELETON_LEGION,
                    SKELETON_BANDITS ->
                    MobTypes.skeletonPopulationSpec(rng);
            // null sends recruitSpec on to Recruits.randomSpec.
            default -> null;
        };
    }

    /** Standable air spot above a solid block at the lot centre, used when
     *  the shop has no trade-point marker. */
    private static BlockPos fallbackTradePoint(ServerLevel level, CityPlan.Lot lot, int lotY) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Scans the centre column from two below to five above lot height, lowest first, and
        // returns the first spot that qualifies.
        for (int dy = -2; dy <= 5; dy++) {
            mp.m_122178_(lot.cx(), lotY + dy, lot.cz());
            if (level.m_8055_(mp).m_60795_() && level.m_8055_(mp.m_7495_()).m_60804_(level, mp.m_7495_())) {
                return mp.m_7949_();
            }
        }
        return null;
    }

    /**
     * Fills only empty chest, legs, feet and head slots, so gear from the spawn path is kept.
     */
    private static void ensureMinimalArmor(KenshiMobBase mob) {
        equipIfEmpty(mob, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.item.Items.f_42408_);
        equipIfEmpty(mob, net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.item.Items.f_42462_);
        equipIfEmpty(mob, net.minecraft.world.entity.EquipmentSlot.FEET,
                net.minecraft.world.item.Items.f_42463_);
        equipIfEmpty(mob, net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.item.Items.f_42407_);
    }

    private static void equipIfEmpty(KenshiMobBase mob,
            net.minecraft.world.entity.EquipmentSlot slot,
            net.minecraft.world.item.Item item) {
        if (mob.m_6844_(slot).m_41619_()) {
            mob.equipIfAllowed(slot, new net.minecraft.world.item.ItemStack(item));
        }
    }

    /**
     * Spawns 1-2 cats around the plaza once per town. The flag is set as
     * soon as the plaza chunk is loaded, even if some cats land in
     * unloaded chunks and are skipped.
     */
    private static void spawnWildCatsOnce(ServerLevel level, CitySites.City c,
                                          CityPlan plan, CityData cd, long cityLong) {
        if (!com.alvidor.util.LoadedChunks.chunk(level,
                plan.plazaX >> 4, plan.plazaZ >> 4)) return; // not marked, retried later
        // The town is marked before the cats spawn. A cat whose spot is unloaded, or whose entity
        // creation returns null, is never retried.
        cd.markCatsSpawned(cityLong);

        int count = 1 + level.f_46441_.m_188503_(2);
        for (int i = 0; i < count; i++) {
            int x = plan.plazaX + level.f_46441_.m_188503_(21) - 10;
            int z = plan.plazaZ + level.f_46441_.m_188503_(21) - 10;
            if (!com.alvidor.util.LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
            int y = level.m_6924_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            net.minecraft.world.entity.animal.Cat cat =
                    net.minecraft.world.entity.EntityType.f_20553_.m_20615_(level);
            if (cat == null) continue;
            cat.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
            cat.m_6518_(level, level.m_6436_(cat.m_20183_()),
                    net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
            level.m_7967_(cat);
        }
    }

    /** Sleeping places found for a city plus the lot statistics behind them. */
    public record Housing(List<BlockPos> places, int cap,
                          int lotsTotal, int lotsHousing, int skippedShop,
                          int skippedBuilding, int skippedSale,
                          int skippedClaimed, int skippedUnloaded) {
        /**
         * Number of sleeping places found, which populate uses as its resident slot count.
         */
        public int found() { return places.size(); }
    }

    // Population census for PatrolSim, throttled per settlement.
    private static final ConcurrentHashMap<String, Long> POP_SNAP_AT = new ConcurrentHashMap<>();
    private static final long POP_SNAP_INTERVAL = 600; // 30 s
    /**
     * Counts live civilians homed here and publishes the alive count and the civilian pool to
     * PatrolSim, at most once per interval per settlement.
     */
    private static void refreshPopulationSnapshot(ServerLevel level, CitySites.City c, CityPlan plan) {
        String key = PatrolSim.key(c);
        long now = level.m_46467_();
        Long last = POP_SNAP_AT.get(key);
        // The stamp is written before counting, so the next census waits the full interval even if
        // this one fails.
        if (last != null && now - last < POP_SNAP_INTERVAL) return;
        POP_SNAP_AT.put(key, now);
        // Uses the same radius-plus-120 box as populate, so both count the same bodies.
        var box = new net.minecraft.world.phys.AABB(
                c.cx() - c.radius() - 120, level.m_141937_(), c.cz() - c.radius() - 120,
                c.cx() + c.radius() + 120, level.m_151558_(), c.cz() + c.radius() + 120);
        int alive = 0;
        for (var m : level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && key.equals(e.brain().guardHome()))) {
            // Only civilian slots, 300 and up, count toward alive; guards are ignored.
            if (m.brain().guardSlot() >= 300) alive++;
        }
        int shops = 0;
        for (CityPlan.Lot lot : plan.lots) if (lot.shop() >= 0) shops++;
        PatrolSim sim = PatrolSim.get(level);
        sim.setCivilianAlive(key, alive);
        // The pool is sleeping places plus shop lots plus recruit slots. Only lots with a shop
        // index count here, whereas populate counts its two fallback lots when the plan has none.
        sim.setCivilianPool(key, housing(level, c, plan).found() + shops + recruitSlotCount(key));
    }

    /**
     * Collects up to cap sleeping places, lot by lot in plan order, and tallies why lots were
     * skipped. The checks run in a fixed order, so each skipped lot counts once, under its first
     * matching reason.
     */
    public static Housing housing(ServerLevel level, CitySites.City c, CityPlan plan) {
        List<BlockPos> beds = new ArrayList<>();
        int baseY = c.flatY();
        int cap = capFor(c);
        int lotsTotal = plan.lots.size(), lotsHousing = 0;
        int skShop = 0, skBuilding = 0, skSale = 0, skClaimed = 0, skUnloaded = 0;
        TerritoryData terr = TerritoryData.get(level);
        for (CityPlan.Lot lot : plan.lots) {
            if (lot.shop() >= 0) { skShop++; continue; }
            if (lot.building() != null) { skBuilding++; continue; }
            if (!com.alvidor.util.LoadedChunks.chunk(level, lot.cx() >> 4, lot.cz() >> 4)) {
                skUnloaded++; continue;
            }
            // One lot in four stands empty, for sale.
            if ((lot.hash() & 3) == 0) { skSale++; continue; }
            // Lots under a territory claim house nobody.
            if (terr.claimAt(lot.cx(), lot.cz()) != null) { skClaimed++; continue; }
            lotsHousing++;
            // Per-lot target; beds.size() - before counts what this lot has added so far.
            int want = homesFor(lot);
            int before = beds.size();
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            // Ground height at the lot centre sets the vertical search window for both passes.
            int lotY = baseY + plan.relief(lot.cx(), lot.cz());
            // Pass 1: real beds (head part).
            for (int x = lot.x0(); x <= lot.x1() && beds.size() < cap
                    && beds.size() - before < want; x++)
                for (int z = lot.z0(); z <= lot.z1() && beds.size() < cap
                        && beds.size() - before < want; z++) {
                    // Taking only the head half counts each real bed once, and the y loop stops at
                    // the first head in the column.
                    if (!com.alvidor.util.LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                    for (int y = lotY; y <= lotY + 6; y++) {
                        mp.m_122178_(x, y, z);
                        BlockState st = level.m_8055_(mp);
                        if (!(st.m_60734_() instanceof net.minecraft.world.level.block.BedBlock)) continue;
                        if (st.m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                                != net.minecraft.world.level.block.state.properties.BedPart.HEAD) continue;
                        beds.add(mp.m_7949_());
                        break;
                    }
                }
            // Pass 2: two free blocks over a solid one, on a 3-block grid.
            for (int x = lot.x0() + 1; x <= lot.x1() - 1 && beds.size() < cap
                    && beds.size() - before < want; x += 3)
                for (int z = lot.z0() + 1; z <= lot.z1() - 1 && beds.size() < cap
                        && beds.size() - before < want; z += 3) {
                    // Fills the rest of the lot's target with open floor spots on a grid one block
                    // inside the border. Pass 1 beds count toward want, so a lot with want 9 and
                    // nine beds adds none here.
                    if (!com.alvidor.util.LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                    for (int y = lotY; y <= lotY + 4; y++) {
                        mp.m_122178_(x, y, z);
                        if (!level.m_8055_(mp).m_60795_()) continue;
                        mp.m_122178_(x, y + 1, z);
                        if (!level.m_8055_(mp).m_60795_()) continue;     // headroom
                        mp.m_122178_(x, y - 1, z);
                        if (!level.m_8055_(mp).m_280296_()) continue;
                        beds.add(new BlockPos(x, y, z));
                        break;
                    }
                }
            // Stops visiting further lots once the settlement cap is reached.
            if (beds.size() >= cap) break;
        }
        // List order fixes resident slots: populate gives places.get(i) slot 300 + i. A lot that
        // becomes loaded or unloaded shifts the slots of every place after it.
        return new Housing(beds, cap, lotsTotal, lotsHousing, skShop, skBuilding, skSale, skClaimed, skUnloaded);
    }

    /**
     * Spawns what is missing for one settlement. It reads the live bodies once, fills trader,
     * shop-guard, resident and recruit slots that have no body, and may add a wanderer.
     */
    private static void populate(ServerLevel level, long seed, CitySites.City c) {
        FactionId fid = CityOwnership.currentFaction(level, c).toFactionId();
        // Unowned settlements are not populated.
        if (fid == FactionId.NONE) return;
        String key = PatrolSim.key(c);
        CityPlan plan = CityPlan.of(c, seed);

        CityData cd = CityData.get(level);
        BlockPos origin = new BlockPos(c.cx() - c.radius(), c.flatY(), c.cz() - c.radius());
        long cityLong = origin.m_121878_();
        // Same registration as in considerStructure, so either pass may create the CityData record
        // first.
        if (!cd.getCityKeys().contains(cityLong)) cd.registerCity(origin, c.radius() * 2);

        // Cats are handled before the siege and slaughter checks, so they can appear even when
        // citizens cannot.
        if (c.town() && !cd.catsAlreadySpawned(cityLong)) {
            spawnWildCatsOnce(level, c, plan, cd, cityLong);
        }
        // No repopulation during a siege or right after a slaughter.
        if (com.alvidor.entity.siege.SiegeDirector.isUnderSiege(level,
                new BlockPos(c.cx(), c.flatY(), c.cz()), 160)) return;
        // Defense record keyed by the settlement key; its lastSlaughter time decides whether
        // repopulation is allowed yet.
        var defRec = CityDefenseData.get(level).rec(key);
        if (!com.alvidor.city.Slaughter.mayRepopulate(
                defRec.lastSlaughter, level.m_46467_())) return;

        // Sleeping places also fix the number of resident slots tried below.
        Housing housing = housing(level, c, plan);
        List<BlockPos> beds = housing.places();
        int cap = housing.cap();
        int baseY = c.flatY();
        var box = new net.minecraft.world.phys.AABB(
                c.cx() - c.radius() - 120, level.m_141937_(), c.cz() - c.radius() - 120,
                c.cx() + c.radius() + 120, level.m_151558_(), c.cz() + c.radius() + 120);
        java.util.Set<Integer> have = new java.util.HashSet<>();
        int popCivil = 0;
        // Stray radius: civilians farther than radius + 24 from the centre are brought back.
        // Radius 60 gives 84 blocks, compared squared as 7056.
        long rr = (long) (c.radius() + 24) * (c.radius() + 24);
        PatrolSim simSeen = PatrolSim.get(level);
        for (var m : level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && key.equals(e.brain().guardHome()))) {
            // Bodies PatrolSim rejects are skipped entirely: their slot stays free, and they are
            // neither counted nor recalled.
            if (!simSeen.reconcileSlotBody(level, m)) continue;
            have.add(m.brain().guardSlot());
            simSeen.noteBodySeen(key, m.brain().guardSlot(),
                    net.minecraft.world.level.ChunkPos.m_151388_(m.m_20183_()), level.m_46467_());
            // popCivil becomes PatrolSim's alive count below.
            if (m.brain().guardSlot() >= 300) popCivil++;
            // Civilians that strayed beyond the city: teleport home when
            // no player is near, otherwise walk them home.
            if (m.brain().guardSlot() >= 300) {
                long dx = m.m_146903_() - c.cx(), dz = m.m_146907_() - c.cz();
                if (dx * dx + dz * dz > rr) {
                    m.m_6710_(null);
                    BlockPos home = BlockPos.m_122022_(m.brain().guardPost());
                    // The nearest player within 64 blocks decides between a teleport and a walking
                    // request.
                    net.minecraft.world.entity.player.Player watcher =
                            level.m_45930_(m, 64.0);
                    if (watcher == null) {
                        m.m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
                    } else {
                        m.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                                new net.minecraft.world.phys.Vec3(
                                        home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5),
                                com.alvidor.entity.ai.locomotion.Urgency.PATROL, 1.0)
                                .withSteering(false));
                    }
                }
            }
        }
        // The seed mixes world seed, settlement key and game time, so the draws differ on each
        // pass. The multiplication binds before the XORs.
        Random rng = new Random(seed ^ key.hashCode() * 0xC2B2AE3D27D4EB4FL
                ^ level.m_46467_());
        PatrolSim sim = PatrolSim.get(level);
        // Overwrites the alive count with this pass's tally of reconciled bodies.
        sim.setCivilianAlive(key, popCivil);
        long now = level.m_46467_();

        // One settlement level is rolled per pass and shared by every trader and resident spawned
        // in it.
        int civLevel = NpcComposition.settlementLevel(
                c.town(), PatrolSim.cityTier(c.rank()), rng);

        // Shops: trader in slot 400 + shop index, up to two guards at
        // GUARD_POST markers in slots 40 + 2 * shop index.
        List<CityPlan.Lot> shopLots = new ArrayList<>();
        for (CityPlan.Lot lot : plan.lots) if (lot.shop() >= 0) shopLots.add(lot);
        // Without shop lots, the first two lots serve as shops.
        if (shopLots.isEmpty()) {
            // Fallback: without shop lots, the first two plan lots of any kind are staffed as
            // shops, and tradersMissing never triggers for them.
            for (CityPlan.Lot lot : plan.lots) {
                if (shopLots.size() >= 2) break;
                shopLots.add(lot);
            }
        }
        int shopIdx = 0;
        for (CityPlan.Lot lot : shopLots) {
            // The index is taken before the loaded check, so a lot keeps its slot numbers while
            // earlier lots are unloaded.
            int si = shopIdx++;
            if (!LoadedChunks.chunk(level, lot.cx() >> 4, lot.cz() >> 4)) continue;
            BlockPos tradePoint = null;
            List<BlockPos> posts = new ArrayList<>();
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            int lotY = baseY + plan.relief(lot.cx(), lot.cz());
            // Scans the whole lot, two below to five above lot height, in x, then z, then y order.
            // It keeps the first trade point and at most two guard posts.
            for (int x = lot.x0(); x <= lot.x1(); x++) {
                for (int z = lot.z0(); z <= lot.z1(); z++) {
                    for (int y = lotY - 2; y <= lotY + 5; y++) {
                        mp.m_122178_(x, y, z);
                        if (level.m_8055_(mp).m_60734_() instanceof CityMarkerBlock cmb) {
                            if (cmb.markerType == MarkerType.TRADE_POINT && tradePoint == null) {
                                tradePoint = mp.m_7949_();
                            }
                            if (cmb.markerType == MarkerType.GUARD_POST && posts.size() < 2) {
                                posts.add(mp.m_7949_());
                            }
                        }
                    }
                }
            }
            // Falls back to the centre column. With no spot there, the shop gets neither a trader
            // nor guards this pass.
            if (tradePoint == null) tradePoint = fallbackTradePoint(level, lot, lotY);
            if (tradePoint == null) continue;
            int tSlot = 400 + si;
            // A trader spawns only when no live body holds the slot and PatrolSim does not report
            // the body as possibly sitting in an unloaded chunk.
            if (!have.contains(tSlot) && !sim.bodyMaybeUnloaded(level, key, tSlot)) {
                KenshiMobBase t = NpcFactory.spawn(level,
                        new NpcFactory.Order(fid, NpcComposition.Profile.TRADER).level(civLevel)
                                .role(BehaviorRole.TRADER).clothed().slot(key, tSlot),
                        tradePoint, rng);
                if (t != null) {
                    CityPlan.ShopType st = lot.shopType();
                    // The label shows the trader's name and, when the lot has a shop type, a
                    // translated tag keyed by the type's lower-case name.
                    MutableComponent label = Component.m_237113_("⚖ " + t.m_7755_().getString());
                    if (st != null) {
                        label = label.m_7220_(Component.m_237113_(" §7["))
                                .m_7220_(Component.m_237115_("alvidor.shop." + st.name().toLowerCase(java.util.Locale.ROOT)))
                                .m_7220_(Component.m_237113_("]"));
                    }
                    t.m_6593_(label);
                    t.brain().setGuardHome(key);
                    t.brain().setGuardSlot(tSlot);
                    // The trade point becomes the trader's guard post, the spot stray civilians
                    // are returned to.
                    t.brain().setGuardPost(tradePoint.m_121878_());
                    t.m_21573_().m_26529_(3.0F);
                    ShopTrade.unlockLegacyShopLocks(level, t);
                    ShopTrade.ensureShopChest(level, t);
                    // Door lookup for the trader's lot, measured from the trade point.
                    t.traderDoor = BuildingGraph.nearestDoor(level, c, plan, lot, tradePoint);
                }
            }
            for (int g = 0; g < posts.size(); g++) {
                // Guard slots pair up per shop: shop 0 uses 40 and 41, shop 3 uses 46 and 47.
                int gSlot = 40 + si * 2 + g;
                // Unlike traders, guards also respect PatrolSim's slotCooling.
                if (have.contains(gSlot) || sim.slotCooling(key, gSlot, now)
                        || sim.bodyMaybeUnloaded(level, key, gSlot)) continue;
                // Trader and bandit settlements hire trade ninjas as shop guards.
                FactionId nfid = switch (fid) {
                    // Trader and bandit factions staff their shops with TRADE_NINJAS; other
                    // factions use their own.
                    case TRADERS_GUILD, MONGREL, DUST_BANDITS, NOMADS,
                            DEADCAT, SLAVE_TRADERS -> FactionId.TRADE_NINJAS;
                    default -> fid;
                };
                BlockPos gp = posts.get(g);
                // Rank depends on the post index out of two, and the level is rolled for that rank
                // rather than taken from civLevel.
                PatrolComposition.Rank rank = PatrolComposition.rankFor(g, 2);
                KenshiMobBase gm = NpcFactory.spawn(level,
                        new NpcFactory.Order(nfid, NpcComposition.Profile.GUARD)
                                .level(PatrolComposition.rollStat(nfid, rank, rng)).role(BehaviorRole.GUARD)
                                .slot(key, gSlot),
                        gp, rng);
                if (gm != null) {
                    // Role gear for the rank is applied after the spawn.
                    KenshiCommand.equipRole(gm, nfid, rank, rng);
                    gm.brain().setGuardHome(key);
                    gm.brain().setGuardSlot(gSlot);
                    gm.brain().setGuardPost(gp.m_121878_());
                }
            }
        }

        // Residents: slot 300 + bed index.
        boolean urgentRepairBacklog = cd.getDamagesCopy(cityLong).size() >= DAMAGE_URGENT_THRESHOLD;
        // The pool is set before spawning, from sleeping places, staffed shop lots including
        // fallbacks, and recruit slots.
        sim.setCivilianPool(key, beds.size() + shopLots.size() + recruitSlotCount(key));
        // Stops at slot 399 so residents never enter the trader range, which limits a settlement
        // to 100 residents.
        for (int i = 0; i < beds.size() && 300 + i < 400; i++) {
            int slot = 300 + i;
            // With 20 or more recorded damages, slotCooling is given an extra 12000 ticks;
            // otherwise 0.
            if (have.contains(slot) || sim.bodyMaybeUnloaded(level, key, slot)
                    || sim.slotCooling(key, slot, now, urgentRepairBacklog ? 12000L : 0L)) continue;
            BlockPos bed = beds.get(i);
            // Spawns one block above the stored place; the place itself becomes the guard post
            // strays return to.
            KenshiMobBase mob = NpcFactory.spawn(level,
                    new NpcFactory.Order(fid, NpcComposition.Profile.CITIZEN).level(civLevel)
                            .role(BehaviorRole.CITIZEN).clothed().slot(key, slot),
                    bed.m_7494_(), rng);
            if (mob != null) {
                // Only residents get the city origin key set.
                mob.setCityOriginLong(cityLong);
                mob.brain().setGuardHome(key);
                mob.brain().setGuardSlot(slot);
                mob.brain().setGuardPost(bed.m_121878_());
                // Only even slots, so about half the residents, get the same m_26529_(3.0F) call
                // that traders get.
                if ((slot & 1) == 0) {
                    mob.m_21573_().m_26529_(3.0F);
                }
            }
        }

        // Recruits: slot 500 + index, on a random street sample; none in
        // settlements hostile to new players.
        boolean hostileToNewPlayer = fid.isRaider() || fid == FactionId.SOUTHERN_HIVE || fid == FactionId.HIVE_SWARM;
        // Game time over 24000, the length of a day, gives a day number; PatrolSim's reserve for
        // the city decides whether recruits are held back that day.
        boolean recruitsSuppressed = sim.reserve(c).recruitsSuppressed(level.m_46468_() / 24000L);
        // Recruits also need at least one street sample to stand on.
        if (!hostileToNewPlayer && !recruitsSuppressed && !plan.streetSamples.isEmpty()) {
            int nRecruits = recruitSlotCount(key);
            for (int i = 0; i < nRecruits; i++) {
                int rSlot = 500 + i;
                // On top of the checks used for residents, recruit slots must also pass
                // spawnGuarded.
                if (have.contains(rSlot) || sim.slotCooling(key, rSlot, now) || sim.spawnGuarded(key, rSlot, now)
                        || sim.bodyMaybeUnloaded(level, key, rSlot)) continue;
                int[] sp = plan.streetSamples.get(rng.nextInt(plan.streetSamples.size()));
                int ry = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp[0], sp[1]);
                // When the sampled spot is not spawnReady, the slot is skipped until a later pass.
                if (!NpcFactory.spawnReady(level, new BlockPos(sp[0], ry, sp[1]))) continue;
                KenshiMobBase r = createRecruit(level, fid, rng);
                if (r == null) continue;
                // Recruits bypass NpcFactory, so position, spawn setup, home and slot are set by
                // hand before the entity is added.
                r.m_7678_(sp[0] + 0.5, ry, sp[1] + 0.5, rng.nextFloat() * 360.0F, 0.0F);
                r.m_6518_(level, level.m_6436_(r.m_20183_()), MobSpawnType.COMMAND, null, null);
                r.m_21530_();
                r.brain().setGuardHome(key);
                r.brain().setGuardSlot(rSlot);
                r.brain().setGuardPost(r.m_20183_().m_121878_());
                level.m_7967_(r);
                sim.noteSpawned(key, rSlot, now);
                // makeRecruit runs after the mob is in the level and its spawn has been noted.
                Recruits.makeRecruit(r, rng);
            }
        }

        // Occasional wanderer while fewer than two are around.
        long wanderers = level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && e.brain().role() == BehaviorRole.WANDERER).size();
        // Wanderers are counted by role in the same box. A new one appears with a one-in-four
        // chance per pass while fewer than two exist.
        if (wanderers < 2L && rng.nextFloat() < 0.25F && !plan.streetSamples.isEmpty()) {
            int[] sp = plan.streetSamples.get(rng.nextInt(plan.streetSamples.size()));
            int wy0 = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp[0], sp[1]);
            // This return only ends the wanderer step; nothing follows it in the method.
            if (!NpcFactory.spawnReady(level, new BlockPos(sp[0], wy0, sp[1]))) return;
            // Wanderers are dust bandits or traders' guild members, with even odds.
            FactionId wfid = rng.nextBoolean() ? FactionId.DUST_BANDITS : FactionId.TRADERS_GUILD;
            KenshiMobBase w = MobTypes.createForFactionRole(level, wfid, BehaviorRole.BANDIT, rng);
            if (w != null) {
                w.m_7678_(sp[0] + 0.5, wy0, sp[1] + 0.5, rng.nextFloat() * 360.0F, 0.0F);
                MobTypes.name(w, rng, null);
                w.m_21530_();
                w.setFactionId(wfid);
                // Homed to the wilderness and given no guard home or slot here, so no slot check
                // or census counts them.
                w.brain().setPatrolHome(WorldFaction.WILDERNESS);
                ensureMinimalArmor(w);
                level.m_7967_(w);
                // The role is set after the mob is in the level, replacing the BANDIT role it was
                // created with; the wanderer count above looks for this role.
                w.setRole(BehaviorRole.WANDERER);
            }
        }
    }
}
