/*
 * Finds a city's storage, machines, furnaces, benches and fields, and turns them into station jobs
 * with assigned workers. A throttled pass in tick scans the plan's lots and the wall gallery into
 * a Site, registers each position under the city's employer id, and refreshes the settlement
 * counters. It then plans jobs from quotas and chest contents, picks workers, and hashes site,
 * workers and jobs together. The work graph is cleared and rebuilt only when that hash differs
 * from the one stored for the city key in WorldSim. describe runs the same scan and planning for a
 * text report, but calls neither register, assignWorkers nor rebuildGraph.
 */
package com.alvidor.alife;

import com.alvidor.alife.econ.Quota;
import com.alvidor.alife.econ.Recipe;
import com.alvidor.alife.econ.Res;
import com.alvidor.block.machine.MachineRegistry;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.MachineWorkGoal;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.FixedStationRegistry;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.NodeType;
import com.alvidor.work.Port;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityWorkyards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Городское производство: склады, станки, печи, верстаки и поля по плану города,
 * задания по квотам и граф работ на них.
 */
public final class CityWorks {
    /** Один проход в минуту. */
    public static final long PASS_TICKS = 20 * 60;
    /** Сколько партий сырья должно лежать на складе, чтобы станку дали рецепт. */
    private static final int SUPPLY_BATCHES = 4;
    /** Радиус, в котором игрок видит рабочего или станок. */
    private static final double UNSEEN = 48.0;

    private CityWorks() {}

    /** Всё рабочее хозяйство города, найденное по участкам плана и галерее стены. */
    record Site(List<BlockPos> storage, List<BlockPos> machines, List<BlockPos> furnaces,
                List<BlockPos> benches, List<BlockPos> farms) {
        /**
         * Order-sensitive hash: each position's m_121878_ value is XORed into h, then h is
         * multiplied by the prime, list by list. The same positions in a different order or list
         * give a different signature, which then forces a graph rebuild in tick.
         */
        long signature() {
            long h = 0xcbf29ce484222325L;
            for (List<BlockPos> l : List.of(storage, machines, furnaces, benches, farms))
                for (BlockPos p : l) h = (h ^ p.m_121878_()) * 0x100000001b3L;
            return h;
        }
    }

    /** Сводка: сколько чего найдено и сколько горожан при работе. */
    public static String describe(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Scans and plans exactly as tick does, so the report matches what the next pass would
        // see, but changes no registry, worker or graph.
        Site site = scan(level, c, plan);
        WorldSim sim = WorldSim.get(level);
        Settlement s = sim.settlement(c);
        int residents = Economy.residents(level, PatrolSim.get(level), Settlement.key(c), c);
        List<Job> jobs = jobs(level, site, s, residents);
        int hands = 0, stations = 0;
        for (Job j : jobs) hands += j.hands();
        Map<String, Integer> what = new TreeMap<>();
        for (BlockPos p : site.machines()) {
            // Machine positions holding a StationBlockEntity are only counted; any other block is
            // tallied by its registry path in a TreeMap, so the listing prints sorted by name.
            if (level.m_7702_(p) instanceof com.alvidor.production.StationBlockEntity) stations++;
            else what.merge(net.minecraft.core.registries.BuiltInRegistries.f_256975_
                    .m_7981_(level.m_8055_(p).m_60734_()).m_135815_(), 1, Integer::sum);
        }
        // Диагностика «дворы есть, а станков нет»: плановые лоты цехов vs проиндексированные станки.
        com.alvidor.worldgen.city.CityIndex.Index idx = com.alvidor.worldgen.city.CityIndex.of(level, c);
        // Compared with the yard counts below, this tells whether workyards were planned but never
        // indexed or never loaded.
        int allSt = idx.all(com.alvidor.worldgen.city.CityIndex.Kind.STATION).size();
        int yards = 0, yardsLoaded = 0; StringBuilder yardWhere = new StringBuilder();
        for (CityPlan.Lot l : plan.lots) {
            if (com.alvidor.worldgen.feature.CityWorkyards.is(l.building())) {
                yards++;
                // Unloaded yards are listed as name@distance from the city centre, truncated to
                // whole blocks; appending stops once the text reaches 200 characters, so the last
                // entry may push it a little past that.
                if (loaded(level, l)) yardsLoaded++;
                else if (yardWhere.length() < 200) yardWhere.append(' ').append(l.building())
                        .append('@').append((int) Math.hypot(l.cx() - c.cx(), l.cz() - c.cz()));
            }
        }
        // Hands is the sum of job hands, i.e. workers requested, not workers actually assigned.
        return "станков в указателе " + allSt + ", дворов в плане " + yards
                + " (прогружено " + yardsLoaded + ", нет:" + yardWhere + ") | склад " + site.storage().size()
                + ", машин " + site.machines().size() + " (станков Kenshi " + stations
                + "), печей " + site.furnaces().size() + ", верстаков " + site.benches().size()
                + ", полей " + site.farms().size() + " | жителей по хозяйству " + residents
                + ", работ " + jobs.size() + ", рук " + hands
                + " | на месте станков: " + what;
    }

    /** Раз в PASS_TICKS: скан, регистрация, задания и перестройка графа работ при переменах. */
    public static void tick(ServerLevel level, CitySites.City c, CityPlan plan) {
        WorldSim sim = WorldSim.get(level);
        String key = Settlement.key(c);
        // Throttle per city key: with PASS_TICKS = 1200, a pass at 5000 blocks every call until
        // 6200. A first call, with no stored time, always runs.
        long now = level.m_46467_();
        Long last = sim.worksPass.get(key);
        if (last != null && now - last < PASS_TICKS) return;
        // The time is stored before any work, so the next pass waits a full minute even if this
        // one ends early at the unchanged-signature check.
        sim.worksPass.put(key, now);

        Site site = scan(level, c, plan);
        // All registries and the work graph are keyed by this id, derived from the settlement key,
        // so the same city maps to the same employer on every pass.
        UUID employer = WorkSite.cityId(key);

        // 1) Хозяйство города = территория «поселения» (сундуки и станки на ней — его).
        register(level, employer, site);

        // 2) Счётчики поселения по тому, что стоит наяву.
        Settlement s = sim.settlement(c);
        // Counters are rebuilt from scratch each pass from what stands in the world. Quarries are
        // derived as half the drills rounded up: 3 drills give 2, 0 give 0.
        s.drills = 0;
        s.quarries = 0;
        for (BlockPos p : site.machines()) if (isMine(level, p)) s.drills++;
        s.quarries = (s.drills + 1) / 2;
        s.furnaces = site.furnaces().size();
        s.benches = site.benches().size();
        s.farms = site.farms().size();
        // Called after the counters are set, so the stock sync sees this pass's drill, furnace,
        // bench and farm counts.
        CityStock.sync(level, key, s);

        // 3) Задания и рабочие под них.
        int residents = Economy.residents(level, PatrolSim.get(level), key, c);
        List<Job> jobs = jobs(level, site, s, residents);
        int hands = 0;
        for (Job j : jobs) hands += j.hands();
        // Runs on every pass, not just on rebuild, so workCity tags on citizens are added or
        // cleared even when the graph stays as it is.
        List<KenshiMobBase> workers = assignWorkers(level, c, key, hands);
        // Граф перестраиваем только если поменялись хозяйство, задания или рабочие.
        long sig = site.signature() * 31 + workerSignature(workers);
        for (Job j : jobs) sig = ((sig * 31 + j.pos().m_121878_()) * 31
                + java.util.Objects.hashCode(j.recipe())) * 31 + j.variant();
        Long prev = sim.worksSig.get(key);
        // Unchanged signature: the existing graph is kept and no workers are moved.
        if (prev != null && prev == sig) return;
        sim.worksSig.put(key, sig);
        rebuildGraph(level, employer, site, jobs, workers);
    }

    /** Сбрасывает таймер прохода и сразу выполняет его. */
    public static void debugForcePass(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Removing the stored pass time makes the throttle check in tick pass; the signature check
        // still applies, so the graph is rebuilt only if something changed.
        WorldSim.get(level).worksPass.remove(Settlement.key(c));
        tick(level, c, plan);
    }

    /** Здания — по CityIndex, рабочие дворы — сканом блоков в прогруженных лотах, плюс галерея стены. */
    static Site scan(ServerLevel level, CitySites.City c, CityPlan plan) {
        // Lots are visited in plan order and the wall gallery is appended last. Storage order
        // matters because the first storage entry becomes the graph's storage node.
        List<BlockPos> storage = new ArrayList<>(), machines = new ArrayList<>(),
                furnaces = new ArrayList<>(), benches = new ArrayList<>(), farms = new ArrayList<>();
        CityIndex.Index idx = CityIndex.of(level, c);
        for (CityPlan.Lot lot : plan.lots) {
            String role = workRole(lot.building());
            // Рабочие дворы не берутся из индекса: их сканируем по блокам ниже.
            com.alvidor.worldgen.city.CityIndex.Building b =
                    com.alvidor.worldgen.feature.CityWorkyards.is(lot.building()) ? null : idx.at(lot);
            // Workyard lots are forced to null here so they fall to the block scan below; any
            // other lot without an index entry adds nothing.
            if (b != null) {
                // Склады в начало списка: первый сундук станет узлом хранения.
                List<BlockPos> chests = b.of(CityIndex.Kind.CHEST);
                // Store chests are inserted at the front as a block, so the last store lot in plan
                // order ends up first. Other roles from workRole append at the end; lots with no
                // role contribute no chests but still contribute stations, furnaces and benches.
                if ("store".equals(role)) storage.addAll(0, chests);
                else if (role != null) storage.addAll(chests); // хозяйственные мастерские — тоже склад
                // Indexed stations count only if their block is loaded, unlike furnaces and
                // benches, which are taken from the index as they are.
                for (BlockPos m : b.of(CityIndex.Kind.STATION))
                    if (LoadedChunks.block(level, m)) machines.add(m);
                furnaces.addAll(b.of(CityIndex.Kind.FURNACE));
                benches.addAll(b.of(CityIndex.Kind.BENCH));
            } else if (com.alvidor.worldgen.feature.CityWorkyards.is(lot.building())
                    && loaded(level, lot)) {
                // Only farm and field yards may produce a field marker; only warehouse yards push
                // their containers to the front of storage.
                boolean farm = CityWorkyards.FARM.equals(lot.building()) || CityWorkyards.FIELD.equals(lot.building());
                boolean warehouse = CityWorkyards.WAREHOUSE.equals(lot.building());
                // Вне стен и в посёлках без стен рельеф неровный — срез высот шире.
                boolean onTerrain = !c.town() || plan.isOutsideWalls(lot.cx(), lot.cz());
                // Height band around flatY: with flatY = 64, a lot on uneven terrain is scanned
                // from 48 to 82, a walled in-town lot from 56 to 74.
                int y0 = c.flatY() - (onTerrain ? 16 : 8);
                int y1 = c.flatY() + (onTerrain ? 18 : 10);
                // Only the first marker block found in x, z, y order is kept, so each farm yard
                // adds at most one field position.
                BlockPos farmPin = null;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                for (int x = lot.x0(); x <= lot.x1(); x++)
                    for (int z = lot.z0(); z <= lot.z1(); z++)
                        for (int y = y0; y <= y1; y++) {
                            p.m_122178_(x, y, z);
                            BlockState st = level.m_8055_(p);
                            Block bl = st.m_60734_();
                            // The checks form one else-if chain, so each block lands in at most
                            // one list, with containers taking priority over benches, the field
                            // marker, furnaces and machines.
                            if (bl instanceof ChestBlock || bl instanceof net.minecraft.world.level.block.BarrelBlock) {
                                // Сундуки склада — в начало списка.
                                if (warehouse) storage.add(0, p.m_7949_());
                                else storage.add(p.m_7949_());
                            } else if (bl == net.minecraft.world.level.block.Blocks.f_50091_) benches.add(p.m_7949_());
                            else if (farm && farmPin == null && bl == net.minecraft.world.level.block.Blocks.f_50093_)
                                farmPin = p.m_7949_();
                            else if (st.m_155947_() && level.m_7702_(p)
                                    instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity)
                                furnaces.add(p.m_7949_());
                            else if (st.m_155947_() && level.m_7702_(p)
                                    instanceof com.alvidor.block.machine.AbstractMachineBlockEntity)
                                machines.add(p.m_7949_());
                        }
                // Поле отмечается первым найденным блоком-меткой.
                if (farmPin != null) farms.add(farmPin);
            }
        }
        // Gallery finds go after all lot finds and never to the front, so a gallery chest becomes
        // the storage node only when the lots yield no storage.
        wallGallery(level, c, plan, storage, machines, furnaces);
        return new Site(storage, machines, furnaces, benches, farms);
    }

    /** Пояс галереи внутри стены: сундуки, печи и машины в столбе высот у рельефа. */
    private static void wallGallery(ServerLevel level, CitySites.City c, CityPlan plan,
                                     List<BlockPos> storage, List<BlockPos> machines,
                                     List<BlockPos> furnaces) {
        // Square search area two blocks beyond the wall's half extent; each column is then
        // filtered by isWallInterior and chunk loading.
        int r = plan.wallHalfExtent() + 2;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int y0 = c.flatY() - 2, y1 = c.flatY() + 6;
        for (int x = c.cx() - r; x <= c.cx() + r; x++)
            for (int z = c.cz() - r; z <= c.cz() + r; z++) {
                // The chunk check uses x >> 4 and z >> 4, so the whole column is skipped when its
                // chunk is not loaded.
                if (!plan.isWallInterior(x, z) || !LoadedChunks.chunk(level, x >> 4, z >> 4))
                    continue;
                // Высота стены идёт по рельефу, поэтому столб считается от него.
                int base = c.flatY() + plan.relief(x, z);
                // The band follows the relief but is clipped to flatY - 2 .. flatY + 10: with
                // flatY 64 and relief 3, base 67 gives 65 to 73; with relief 10, base 74 gives 72
                // to 74.
                for (int y = Math.max(y0, base - 2); y <= Math.min(y1 + 4, base + 6); y++) {
                    p.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(p);
                    Block bl = st.m_60734_();
                    if (bl instanceof net.minecraft.world.level.block.ChestBlock
                            || bl instanceof net.minecraft.world.level.block.BarrelBlock)
                        storage.add(p.m_7949_());
                    else if (st.m_155947_() && level.m_7702_(p)
                            instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity)
                        furnaces.add(p.m_7949_());
                    else if (st.m_155947_() && level.m_7702_(p)
                            instanceof com.alvidor.block.machine.AbstractMachineBlockEntity)
                        machines.add(p.m_7949_());
                }
            }
    }

    /** Роль здания по суффиксу имени kc_*_<роль>: store, works или heavy; иначе null. */
    public static String workRole(String building) {
        // The name must start with kc_ and end with _store, _works or _heavy, checked in that
        // order: kc_north_works gives works, kc_store gives store, and house or kc_house give
        // null.
        if (building == null || !building.startsWith("kc_")) return null;
        for (String r : new String[] {"store", "works", "heavy"})
            if (building.endsWith("_" + r)) return r;
        return null;
    }

    /** Прогружены ли все чанки лота. */
    private static boolean loaded(ServerLevel level, CityPlan.Lot lot) {
        // Block bounds become chunk coordinates by arithmetic shift, so negatives floor correctly:
        // x from -3 to 20 covers chunks -1 to 1. Any unloaded chunk makes the whole lot count as
        // unloaded.
        for (int x = lot.x0() >> 4; x <= lot.x1() >> 4; x++)
            for (int z = lot.z0() >> 4; z <= lot.z1() >> 4; z++)
                if (!LoadedChunks.chunk(level, x, z)) return false;
        return true;
    }

    /**
     * Registers every scanned position under the employer on each pass. Furnaces and benches share
     * the fixed-station registry, and machines go to MachineRegistry.
     */
    private static void register(ServerLevel level, UUID employer, Site s) {
        TerritoryChestRegistry chests = TerritoryChestRegistry.get(level);
        for (BlockPos p : s.storage()) chests.register(employer, p);
        FixedStationRegistry stations = FixedStationRegistry.get(level);
        for (BlockPos p : s.furnaces()) stations.register(employer, p);
        for (BlockPos p : s.benches()) stations.register(employer, p);
        MachineRegistry machines = MachineRegistry.get(level);
        for (BlockPos p : s.machines()) machines.register(employer, p);
    }

    /** Доля горожан, которых можно поставить на работу. */
    static final double WORKFORCE = 1.0;
    /** Рук на одно поле. */
    static final int FARMHANDS = 2;

    /**
     * Набирает рабочих: сначала рабы города, затем уже приписанные горожане, затем новые.
     * Лишних горожан снимает с работы. Только живые и без хозяина.
     */
    static List<KenshiMobBase> assignWorkers(ServerLevel level, CitySites.City c, String key, int jobs) {
        // The search box spans the full build height and extends 16 blocks past the city radius on
        // each side.
        int r = c.radius() + 16;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(c.cx() - r, level.m_141937_(), c.cz() - r,
                c.cx() + r, level.m_151558_(), c.cz() + r);
        // Citizens count as residents only when alive, homed to this city key, and with no owner.
        List<KenshiMobBase> residents = level.m_6443_(KenshiMobBase.class, box, mob ->
                mob.m_6084_() && mob.brain().role() == BehaviorRole.CITIZEN
                        && key.equals(mob.brain().guardHome()) && mob.getOwnerUUID().isEmpty());
        // Slaves are matched by workCity rather than home, and need the same alive and ownerless
        // conditions.
        List<KenshiMobBase> slaves = level.m_6443_(KenshiMobBase.class, box, mob ->
                mob.m_6084_() && mob.brain().role() == com.alvidor.entity.npc.BehaviorRole.SLAVE
                        && key.equals(mob.brain().workCity()) && mob.getOwnerUUID().isEmpty());
        // Limit is the smaller of requested hands and available people: 5 hands, 3 residents and 1
        // slave give min(5, 3 + 1) = 4.
        int limit = Math.min(jobs, (int) Math.floor(residents.size() * WORKFORCE) + slaves.size());
        List<KenshiMobBase> out = new ArrayList<>();
        // Priority order: slaves first, then citizens already tagged for this city, and only then
        // untagged citizens, who get tagged as they are taken.
        for (KenshiMobBase m : slaves) if (out.size() < limit) out.add(m);
        for (KenshiMobBase m : residents) if (key.equals(m.brain().workCity()) && out.size() < limit) out.add(m);
        // Недобор — новыми горожанами.
        for (KenshiMobBase m : residents) {
            if (out.size() >= limit) break;
            // Already tagged citizens were handled by the previous loop; skipping them here
            // prevents adding the same mob twice.
            if (key.equals(m.brain().workCity())) continue;
            m.brain().setWorkCity(key);
            out.add(m);
        }
        // Лишние приписанные — снимаем с работы.
        for (KenshiMobBase m : residents)
            if (key.equals(m.brain().workCity()) && !out.contains(m)) m.brain().setWorkCity("");
        // Стабильный порядок, чтобы сигнатура не прыгала.
        out.sort(Comparator.comparing(Entity::m_20148_));
        return out;
    }

    /**
     * Order-dependent hash of entity ids; it stays stable between passes only because
     * assignWorkers sorts its result.
     */
    private static long workerSignature(List<KenshiMobBase> ws) {
        long h = 7;
        for (KenshiMobBase m : ws) h = h * 31 + m.m_20148_().hashCode();
        return h;
    }

    /** Одно задание: где стоит станок, что делать и сколько рук он просит. */
    record Job(BlockPos pos, String recipe, int hands, int variant) {
        /**
         * Variant -1 marks jobs that are not a station-recipe index; rebuildGraph adds the VARIANT
         * parameter only for values of 0 or more.
         */
        Job(BlockPos pos, String recipe, int hands) { this(pos, recipe, hands, -1); }
    }

    /**
     * Задания на сейчас по квотам: поля, хлеб, буры, плавка и станки. Очереди чередуются по
     * одному заданию за раз; свободные станки затем получают любой рецепт, на который хватает сырья.
     */
    static List<Job> jobs(ServerLevel level, Site site, Settlement s, int residents) {
        // Quota checks read the settlement stock, while onHand is a separate chest tally used only
        // by reserve, which draws it down as craft jobs claim materials.
        CityBook.ensure();
        Map<String, Integer> onHand = onHand(level, site);
        int guards = s.guardMax;
        java.util.function.ToIntFunction<String> have = s.stock::count;
        java.util.function.Predicate<String> want = id -> {
            Recipe r = Recipe.of(id);
            return r != null && Quota.wanted(r, have, residents, guards);
        };
        List<Job> out = new ArrayList<>();
        // Each field becomes a two-hand job whenever the farm quota is wanted; fields are placed
        // before all rotated queues.
        for (BlockPos p : site.farms()) if (want.test("farm")) out.add(new Job(p, "farm", FARMHANDS));
        List<List<Job>> queues = new ArrayList<>();
        List<BlockPos> benches = new ArrayList<>(site.benches());
        // Bread takes the first bench, removed from a local copy only, and needs the quota, at
        // least one bench and a stock of 3 or more wheat.
        if (!benches.isEmpty() && want.test("bake_bread") && s.stock.count(Res.WHEAT) >= 3)
            queues.add(new ArrayList<>(List.of(new Job(benches.remove(0), "bake_bread", 1))));
        List<Job> drills = new ArrayList<>();
        List<Job> quarries = new ArrayList<>();
        List<Job> furnaces = new ArrayList<>();
        // A drill job goes to every mine station while the drill quota is wanted.
        for (BlockPos p : site.machines()) if (isMine(level, p) && want.test("drill")) drills.add(new Job(p, "drill", 1));
        // Плавка — только если есть и руда, и уголь.
        boolean ore = s.stock.count(Res.RAW_IRON) + s.stock.count(Res.RAW_COPPER)
                + s.stock.count(Res.RAW_GOLD) > 0 && s.stock.count(Res.COAL) > 0;
        // If any smelt quota is wanted and both ore and coal are stocked, every furnace gets a
        // generic smelt job.
        if (ore && (want.test("smelt_iron") || want.test("smelt_copper") || want.test("smelt_gold")))
            for (BlockPos p : site.furnaces()) furnaces.add(new Job(p, "smelt", 1));
        List<Job> crafts = new ArrayList<>();
        for (BlockPos p : site.machines()) {
            // Ручные станки: первый рецепт, который нужен по квоте и на который хватает сырья.
            if (level.m_7702_(p) instanceof com.alvidor.production.StationBlockEntity st
                    && !st.type().mine() && st.type().mode != com.alvidor.production.StationType.Mode.AUTO) {
                List<com.alvidor.production.StationRecipe> rs = st.type().recipes();
                for (int i = 0; i < rs.size(); i++)
                    if (want.test(st.type().id + "/" + rs.get(i).out()) && reserve(rs.get(i), onHand)) {
                        crafts.add(new Job(p, rs.get(i).out(), 1, i));  // рецепт варианта, не нулевой
                        break;
                    }
            }
        }
        // Round-robin merge: with queues bread(1), drills(2), furnaces(3), quarries(0) and
        // crafts(1), round 0 gives bread, drill, furnace and craft, round 1 gives drill and
        // furnace, round 2 gives furnace, and round 3 adds nothing, which ends the loop.
        queues.add(drills); queues.add(furnaces); queues.add(quarries); queues.add(crafts);
        boolean any = true; int round = 0;
        while (any) {
            any = false;
            for (List<Job> q : queues) if (round < q.size()) { out.add(q.get(round)); any = true; }
            round++;
        }
        // Незанятые ручные станки — на любой рецепт, на который хватает сырья.
        Set<BlockPos> taken = new HashSet<>();
        // Taken positions include fields, drills and furnaces as well as quota crafts, so only
        // manual stations without a job reach the fallback below.
        for (Job j : out) taken.add(j.pos());
        // The fallback ignores quotas: the first recipe with four batches of material still left
        // in onHand is chosen, which again draws those materials down.
        for (BlockPos p : site.machines()) {
            if (!taken.contains(p) && level.m_7702_(p) instanceof StationBlockEntity st
                    && !st.type().mine() && st.type().mode != StationType.Mode.AUTO && !st.type().recipes().isEmpty()) {
                List<StationRecipe> rs = st.type().recipes();
                for (int i = 0; i < rs.size(); i++)
                    if (reserve(rs.get(i), onHand)) {
                        out.add(new Job(p, rs.get(i).out(), 1, i));
                        break;
                    }
            }
        }
        return out;
    }

    /** Что лежит в прогруженных и доступных сундуках склада: id предмета → количество. */
    private static Map<String, Integer> onHand(ServerLevel level, Site site) {
        // Chests in unloaded blocks, those rejected by ChestFilters and those with no container
        // are skipped. Counts are summed per item registry id across all remaining slots.
        Map<String, Integer> out = new HashMap<>();
        for (BlockPos p : site.storage()) {
            if (!LoadedChunks.block(level, p) || !ChestFilters.isUsable(level, p)) continue;
            Container c = Containers.at(level, p);
            if (c == null) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack st = c.m_8020_(i);
                if (!st.m_41619_())
                    out.merge(BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString(), st.m_41613_(),
                            Integer::sum);
            }
        }
        return out;
    }

    /** Хватает ли сырья на SUPPLY_BATCHES партий; если да — списывает его из onHand. */
    private static boolean reserve(StationRecipe r, Map<String, Integer> onHand) {
        // First pass only checks: every input needs count × 4 across its accepted ids, so nothing
        // is deducted when any input falls short.
        for (StationRecipe.In in : r.in()) {
            int have = 0;
            for (String id : in.ids()) have += onHand.getOrDefault(id, 0);
            if (have < in.count() * SUPPLY_BATCHES) return false;
        }
        // Second pass deducts greedily in id order. With a need of 8 and A = 5, B = 4, A drops to
        // 0 and B to 1.
        for (StationRecipe.In in : r.in()) {
            int need = in.count() * SUPPLY_BATCHES;
            for (String id : in.ids()) {
                int take = Math.min(need, onHand.getOrDefault(id, 0));
                if (take > 0) onHand.merge(id, -take, Integer::sum);
                need -= take;
            }
        }
        return true;
    }

    /** Первый выход рецепта или null. */
    private static String benchResult(String recipe) {
        // Returns the first key of the recipe's outputs map; which key counts as first depends on
        // that map's iteration order.
        Recipe r = Recipe.of(recipe);
        return r != null && !r.outputs.isEmpty() ? r.outputs.keySet().iterator().next() : null;
    }

    /** Пересобирает граф работ города: склад, станки по заданиям и рабочие на них. */
    static void rebuildGraph(ServerLevel level, UUID employer, Site s, List<Job> jobs, List<KenshiMobBase> workers) {
        WorkGraph.Graph g = WorkGraph.get(level).of(employer);
        // Removes every node from a copy of the node list, so removal does not disturb the
        // iteration; all of the employer's old nodes go, including worker nodes.
        for (WorkNode n : new ArrayList<>(g.nodes())) g.removeNode(n.id);
        // With no storage the graph is left empty, and m_77762_ is still called, as on the normal
        // path.
        if (s.storage().isEmpty()) { WorkGraph.get(level).m_77762_(); return; }

        // The first storage entry anchors the graph, which is why scan puts store and warehouse
        // containers at the front.
        WorkNode store = g.addNode(NodeType.STORAGE, 600, 0);
        store.pos = s.storage().get(0);

        // Crew lists are indexed like jobs, so crew.get(k) is the crew for job k.
        List<List<KenshiMobBase>> crew = nearestCrews(jobs, workers);
        int y = 0;
        for (int k = 0; k < jobs.size(); k++) {
            Job j = jobs.get(k);
            // Для хлеба в узел идёт выход рецепта; прочие — только id вида ns:item.
            String recipe = "bake_bread".equals(j.recipe()) ? benchResult(j.recipe())
                    : (j.recipe() != null && j.recipe().contains(":") ? j.recipe() : null);
            // y is advanced before each call, so stations sit at 60, 120, 180 and so on. The
            // recipe is the bread output, a namespaced id, or null for farm, drill and smelt jobs.
            WorkNode st = station(level, g, store, j.pos(), recipe, crew.get(k), y += 60);
            // Only station-recipe jobs carry a variant; it is stored as a string under
            // MachineWorkGoal.VARIANT.
            if (j.variant() >= 0) st.params.put(MachineWorkGoal.VARIANT, String.valueOf(j.variant()));
        }
        WorkGraph.get(level).m_77762_();
    }

    /**
     * Жадное сопоставление слотов рук с рабочими: пары (слот, рабочий) сортируются по
     * квадрату расстояния от дома рабочего до станка, и ближайшие свободные занимают слот.
     */
    static List<List<KenshiMobBase>> nearestCrews(List<Job> jobs, List<KenshiMobBase> workers) {
        // One slot per hand, but the total is capped at the worker count: hands [2, 1, 1] with 3
        // workers give slots for jobs 0, 0 and 1, and job 2 gets an empty crew.
        List<List<KenshiMobBase>> crew = new ArrayList<>();
        List<Integer> slotJob = new ArrayList<>();
        for (int k = 0; k < jobs.size(); k++) {
            crew.add(new ArrayList<>());
            for (int h = 0; h < jobs.get(k).hands() && slotJob.size() < workers.size(); h++)
                slotJob.add(k);
        }
        int n = slotJob.size();
        // One packed long per slot-worker pair, so sorting the array orders pairs by distance,
        // then slot, then worker.
        long[] pairs = new long[n * workers.size()];
        int c = 0;
        for (int sIdx = 0; sIdx < n; sIdx++) {
            BlockPos p = jobs.get(slotJob.get(sIdx)).pos();
            for (int w = 0; w < workers.size(); w++) {
                // Squared distance from the worker's home to the job's station, truncated to long,
                // and capped below at the 32-bit maximum when packed.
                long d = (long) homeOf(workers.get(w)).m_123331_(p);
                // Расстояние в старших 32 битах, слот и рабочий — в младших.
                pairs[c++] = (Math.min(d, 0xFFFFFFFFL) << 32) | ((long) sIdx << 16) | w;
            }
        }
        // Only the first c entries are sorted; the greedy loop then takes the closest remaining
        // pair each time.
        java.util.Arrays.sort(pairs, 0, c);
        boolean[] slotUsed = new boolean[n], workerUsed = new boolean[workers.size()];
        for (int i = 0; i < c; i++) {
            // Unpacks the slot from bits 16–31 and the worker from bits 0–15; pairs whose slot or
            // worker is already used are skipped.
            int sIdx = (int) ((pairs[i] >>> 16) & 0xFFFF), w = (int) (pairs[i] & 0xFFFF);
            if (slotUsed[sIdx] || workerUsed[w]) continue;
            slotUsed[sIdx] = workerUsed[w] = true;
            crew.get(slotJob.get(sIdx)).add(workers.get(w));
        }
        return crew;
    }

    /** Кровать рабочего, если есть, иначе где он стоит. */
    private static BlockPos homeOf(KenshiMobBase m) {
        // guardPost is a packed position, and 0 means unset; in that case the mob's current block
        // position is used.
        long bed = m.brain().guardPost();
        return bed != 0L ? BlockPos.m_122022_(bed) : m.m_20183_();
    }

    /** Узел станка со связями со складом и узлами рабочих его бригады. */
    private static WorkNode station(ServerLevel level, WorkGraph.Graph g, WorkNode store, BlockPos pos, String recipe,
                                    List<KenshiMobBase> crew, int y) {
        // Station nodes sit at 300 and store at 600, while workers sit at 0 on the station's row.
        WorkNode st = g.addNode(NodeType.STATION, 300, y);
        st.pos = pos;
        if (recipe != null) st.params.put("recipe", recipe);
        StationKind kind = st.stationKind(level);
        // Every output port of the station's kind is linked to the store's store input; furnaces
        // and benches additionally draw from the store's take port.
        for (Port port : StationSpec.of(kind).outputs()) g.link(level, st.id, port.name(), store.id, "store");
        if (kind == StationKind.FURNACE) g.link(level, store.id, "take", st.id, "input");
        if (kind == StationKind.BENCH) g.link(level, store.id, "take", st.id, "ingredients");
        // Each crew member gets its own worker node linked to the station's work port, and may be
        // moved next to the station.
        for (KenshiMobBase m : crew) {
            WorkNode wk = g.addNode(NodeType.WORKER, 0, y);
            wk.entityId = m.m_20148_();
            g.link(level, wk.id, "work", st.id, "work");
            toStation(level, m, pos);
        }
        return st;
    }

    /** Переносит рабочего к станку, если он далеко и ни один игрок не видит ни его, ни станок. */
    private static void toStation(ServerLevel level, KenshiMobBase m, BlockPos station) {
        // Imprisoned mobs are never moved.
        if (m.isImprisoned()) return;
        // A squared distance below 64 means the mob is already within 8 blocks, so it stays.
        if (m.m_20183_().m_123331_(station) < 64.0) return;
        // 48 squared is 2304. Any player for whom m_5833_ is false within 48 blocks of the mob or
        // of the station's block centre prevents the move.
        double unseen = UNSEEN * UNSEEN;
        for (ServerPlayer p : level.m_6907_())
            if (!p.m_5833_() && (p.m_20280_(m) < unseen
                    || p.m_20275_(station.m_123341_() + 0.5, station.m_123342_(), station.m_123343_() + 0.5) < unseen))
                return;
        // If no standing spot is found, the mob stays where it is.
        BlockPos at = standNear(level, station);
        if (at != null) m.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
    }

    /** Свободное место в два блока высотой на твёрдом полу в кольцах 1–2 вокруг станка. */
    private static BlockPos standNear(ServerLevel level, BlockPos station) {
        // Searches Chebyshev rings 1 and 2, at most 8 + 16 cells, each at heights -1 to +1
        // relative to the station, and returns the first loaded spot that passes the floor and
        // headroom checks.
        for (int r = 1; r <= 2; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Skips interior cells so each radius only checks its own ring; ring 2 does
                    // not repeat ring 1.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos p = station.m_7918_(dx, dy, dz);
                        if (LoadedChunks.block(level, p) && level.m_8055_(p).m_60795_()
                                && level.m_8055_(p.m_7494_()).m_60795_() && level.m_8055_(p.m_7495_()).m_280296_())
                            return p;
                    }
                }
        return null;
    }

    private static boolean isMine(ServerLevel level, BlockPos p) {
        // A position counts as a mine only if its block entity is a StationBlockEntity whose type
        // reports mine().
        return level.m_7702_(p) instanceof StationBlockEntity st && st.type().mine();
    }
}
