/*
 * Game tests that build a work graph on a freshly claimed 9x9 plot, hire real worker mobs into a
 * city WORK squad, and judge the result only by what ends up in chests or placed blocks. Each test
 * makes a Rig, which claims and clears the plot, registers the squad and fetches the owner's
 * graph. The test then places chests and blocks, adds nodes and wires through Rig helpers, and
 * registers a success check that asserts and then calls cleanup. Rig.probe adds a callback that
 * periodically sweeps ownerless mobs, drains liquids and logs worker state. Two generators add
 * station and sortie tests only when system properties ask for them.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.alvidor.production.KMaterial;
import com.alvidor.production.PowerNet;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;
import com.alvidor.ruin.Ruin;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.work.NodeType;
import com.alvidor.work.PortType;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;
import com.alvidor.work.WorkPlan;
import com.alvidor.work.WorkPlanner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Граф работ в действии: компилятор строит план, диспетчер ведёт по нему
 * реального рабочего-человека, результат проверяется по складу.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WorkGraphGameTest {

    /**
     * Structure template name shared by every test here; the generators pass it as "alvidor:" +
     * PLATFORM, while the annotated tests pass it bare.
     */
    private static final String PLATFORM = "gametest_platform";

    /** Стенд: площадка в территории игрока, рабочий отряд города и граф работ владельца. */
    private static final class Rig {
        final GameTestHelper h;
        final ServerLevel level;
        /**
         * A random owner per rig gives each test its own territory claim, squad registry entry and
         * graph, so parallel tests do not share wiring.
         */
        final UUID owner = UUID.randomUUID();
        /**
         * Random squad id; cleanup removes the squad by this id, and hire stamps it on every mob.
         */
        final Squad squad = new Squad(UUID.randomUUID(), "work_test");
        /**
         * The owner's graph, fetched once in the constructor; every node and wire a test makes
         * goes here, and cleanup empties it.
         */
        final WorkGraph.Graph g;
        /** Снят ли уже токен AiLodBudget, взятый при создании стенда. */
        private boolean nearReleased;
        /** Владелец активировал территорию — при уборке её надо освободить. */
        boolean beacon;
        /**
         * Set by clearAirspace from column (4,4) before drain runs; drain scans from this y and
         * the perimeter wall starts here, so the plot is treated as flat at that height.
         */
        BlockPos floor;

        /**
         * Construction order matters: the claim and the clearing come first, so squad, graph and
         * mobs appear on a plot that already belongs to the owner.
         */
        Rig(GameTestHelper h) {
            this.h = h;
            this.level = h.m_177100_();
            level.m_8615_(6000L);
            // Corners of the plot in absolute coordinates; min/max keep the bounds right whichever
            // corner maps higher, and the ±2 pads the claim beyond the wall. Example: corners at
            // x=100 and x=108 give x0=98, x1=110.
            BlockPos a = h.m_177449_(new BlockPos(0, 0, 0));
            BlockPos b = h.m_177449_(new BlockPos(8, 0, 8));
            int x0 = Math.min(a.m_123341_(), b.m_123341_()) - 2, x1 = Math.max(a.m_123341_(), b.m_123341_()) + 2;
            int z0 = Math.min(a.m_123343_(), b.m_123343_()) - 2, z1 = Math.max(a.m_123343_(), b.m_123343_()) + 2;
            // чужие заявки, пересекающие площадку, снимаем — территория стенда своя
            TerritoryData td = TerritoryData.get(level);
            // Iterates over a copy because removeClaim changes the live list; the test is
            // closed-interval overlap on x and z, so a claim touching the padded edge is also
            // removed.
            for (TerritoryData.Claim c : new ArrayList<>(td.claims())) {
                if (c.x0() <= x1 && c.x1() >= x0 && c.z0() <= z1 && c.z1() >= z0) td.removeClaim(c);
            }
            // Kept in a field so cleanup removes exactly this claim and nothing else the owner may
            // later get.
            claim = new TerritoryData.Claim(owner, x0, z0, x1, z1, 0);
            td.addClaim(claim);
            sweepStrangers();
            // clearAirspace also sets floor, which every later drain call depends on.
            clearAirspace();
            // рабочий всегда городской, с ролью WORK
            squad.setCategory(Squad.Category.CITY);
            squad.setCityRole(Squad.CityRole.WORK);
            // The squad must be registered under the owner before hire adds members to it.
            PlayerSquadData.get(level).addSquad(owner, squad);
            this.g = WorkGraph.get(level).of(owner);
            // Taken exactly once per rig; cleanup gives it back exactly once through the
            // nearReleased guard, even if cleanup is called twice.
            AiLodBudget.testNearHold();
        }

        /** Первая клетка воздуха над поверхностью в относительной колонне (dx, dz). */
        BlockPos feet(int dx, int dz) {
            // Starts three blocks above the relative base, walks down while the block below is air
            // (stopping at the level's lower bound), then up while the current block is not air.
            // Example: ground top at y=63 and air above gives 64; a solid column at the start
            // point climbs until the first air block.
            BlockPos p = h.m_177449_(new BlockPos(dx, 3, dz));
            while (p.m_123342_() > level.m_141937_() && level.m_8055_(p.m_7495_()).m_60795_()) p = p.m_7495_();
            while (!level.m_8055_(p).m_60795_()) p = p.m_7494_();
            return p;
        }

        /** Убрать из окрестностей площадки всех мобов без владельца. */
        void sweepStrangers() {
            // Center of the 9x9 plot one block up; the box is grown by 32 horizontally and 16
            // vertically, so stray mobs well outside the wall are also removed.
            BlockPos c = h.m_177449_(new BlockPos(4, 1, 4));
            AABB box = new AABB(c).m_82377_(32.0, 16.0, 32.0);
            // Only mobs with no owner UUID are removed; hired workers carry the rig's owner and
            // survive every sweep.
            for (KenshiMobBase e : level.m_6443_(KenshiMobBase.class, box,
                    m -> (m.getOwnerUUID().isEmpty()))) e.m_146870_();
        }

        /**
         * Drains everything first, then builds the wall, so the wall is not wiped; the later
         * periodic drain(false) only touches blocks whose fluid state is non-empty.
         */
        void clearAirspace() {
            floor = feet(4, 4);
            drain(true);
            // по периметру площадки — стенка высотой в три блока от пола
            BlockPos o = h.m_177449_(new BlockPos(0, 0, 0));
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // Each i sets one block on each of the four edges; example: i=0 gives (0,0), (0,8),
            // (0,0), (8,0), so corners are written twice with the same state. The wall is three
            // blocks tall from floor y.
            for (int i = 0; i <= 8; i++) {
                for (int[] c : new int[][]{{i, 0}, {i, 8}, {0, i}, {8, i}})
                    for (int y = 0; y < 3; y++)
                        level.m_7731_(m.m_122178_(o.m_123341_() + c[0], floor.m_123342_() + y,
                                o.m_123343_() + c[1]), Blocks.f_50375_.m_49966_(), 2);
            }
        }

        /** Очистить площадку от пола вверх: все блоки, либо только блоки с жидкостью. */
        void drain(boolean all) {
            // Scans all 81 columns from floor y up 100 blocks; air is skipped. With all=true every
            // other block is replaced, with all=false only blocks holding a fluid, so chests,
            // stations and the wall stay.
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            BlockPos o = h.m_177449_(new BlockPos(0, 0, 0));
            for (int dx = 0; dx <= 8; dx++)
                for (int dz = 0; dz <= 8; dz++)
                    for (int y = floor.m_123342_(); y <= floor.m_123342_() + 100; y++) {
                        m.m_122178_(o.m_123341_() + dx, y, o.m_123343_() + dz);
                        BlockState s = level.m_8055_(m);
                        if (s.m_60795_()) continue;
                        if (all || !s.m_60819_().m_76178_())
                            level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                    }
        }

        /**
         * Undoes setup in a fixed order: budget hold, claim, territory activation (only when
         * powered set beacon), still-living hired mobs, squad, then graph nodes.
         */
        void cleanup() {
            // The flag keeps a second cleanup call from releasing the budget twice.
            if (!nearReleased) { nearReleased = true; AiLodBudget.testNearRelease(); }
            TerritoryData.get(level).removeClaim(claim);
            if (beacon) TerritoryData.get(level).releaseOwner(owner);
            for (KenshiMobBase mob : hired)
                if (mob.m_6084_()) mob.m_146870_();
            hired.clear();
            PlayerSquadData.get(level).removeSquad(owner, squad.getId());
            // удалить ноды — значит, удалить и провода
            List<Integer> nodeIds = g.nodes().stream().map(n -> n.id).toList();
            for (int id : nodeIds) g.removeNode(id);
        }

        /**
         * The claim added in the constructor; this is the only claim cleanup removes.
         */
        private final TerritoryData.Claim claim;

        /**
         * Every mob made by hire, in hire order; probe logs each one and cleanup removes those
         * still alive.
         */
        private final List<KenshiMobBase> hired = new ArrayList<>();

        /**
         * Game time when probe was called; workerResumesAfterSortie measures elapsed ticks against
         * it, so probe must be called before that check runs.
         */
        long startTick;

        /**
         * Set by the farm test so the periodic drain does not touch its farmland setup.
         */
        boolean farm;

        /** Диагностика: периодически пишет в лог состояние всех рабочих стенда —
         *  где стоят, что в кармане и в руке, что лежит в контейнерах графа и
         *  чем заняты их рабочие цели. Только лог. */
        void probe(String test) {
            // Age is computed from game time minus startTick, not counted in the callback, so the
            // cadence does not depend on how often the callback fires.
            startTick = level.m_46467_();
            h.m_177423_(() -> {
                long age = level.m_46467_() - startTick;
                // раз в 40 тиков: снова убрать чужих и, если это не ферма, жидкости
                if (age % 40 == 0) {
                    sweepStrangers();
                    if (!farm) drain(false);
                }
                // первые 800 тиков — каждые 40, дальше — каждые 200
                if (age < 800 ? age % 40 != 0 : age % 200 != 0) return;
                for (KenshiMobBase m : hired) {
                    boolean city = SquadAiConfig.isCityWorker(m, level);
                    boolean driven = WorkDispatch.isDriven(m, level);
                    // Compiled twice, with and without the owner, so the log shows whether the
                    // territory check is what drops tasks from the plan.
                    WorkPlan plan = WorkPlanner.compile(g, level, m.m_20148_(), owner);
                    WorkPlan raw = WorkPlanner.compile(g, level, m.m_20148_());
                    AlviDor.LOGGER.warn("[СТЕНД {}] {} alive={} pos={} role={} noAi={} down={} target={} city={} driven={} план={} (без проверки территории {}) активна={}",
                        test, m.m_7755_().getString(), m.m_6084_(), m.m_20183_(),
                        m.brain().role(), m.m_21525_(), m.isDown(), m.m_5448_(),
                        city, driven, plan.tasks.size(), raw.tasks.size(),
                        driven ? m.work.peekActive(level) : null);
                    // Lists only the non-empty slots of the mob's personal inventory.
                    StringBuilder inv = new StringBuilder();
                    SimpleContainer pi = m.getPersonalInventory();
                    for (int i = 0; i < pi.m_6643_(); i++)
                        if (!pi.m_8020_(i).m_41619_()) inv.append(pi.m_8020_(i)).append(' ');
                    AlviDor.LOGGER.warn("[СТЕНД {}]    карман: {} | в руке: {} | под ногами: {} | блок на y-1 от ног: {}",
                        test, inv, m.m_21205_(), level.m_8055_(m.m_20183_()).m_60734_(),
                        level.m_8055_(m.m_20183_().m_7495_()).m_60734_());
                    // For every node whose position resolves to a container: block at that
                    // position, distance from the mob to the block center (square root of the
                    // squared distance) and the non-empty slots by index.
                    for (WorkNode n : g.nodes()) {
                        Container c = n.pos == null ? null : Containers.at(level, n.pos);
                        if (c == null) continue;
                        StringBuilder cs = new StringBuilder();
                        for (int i = 0; i < c.m_6643_(); i++)
                            if (!c.m_8020_(i).m_41619_()) cs.append('[').append(i).append(']').append(c.m_8020_(i)).append(' ');
                        AlviDor.LOGGER.warn("[СТЕНД {}]    {} {} дист={}: {}", test, n.type, level.m_8055_(n.pos).m_60734_(),
                            String.format("%.1f", Math.sqrt(m.m_20275_(n.pos.m_123341_() + 0.5, n.pos.m_123342_() + 0.5, n.pos.m_123343_() + 0.5))), cs);
                    }
                    // Only running goals whose class name contains "Work" or "PostCombat" are
                    // dumped; their instance fields are read reflectively, skipping statics and
                    // the bulky mob and task references.
                    for (Goal goal : m.debugRunningGoals()) {
                        String cn = goal.getClass().getSimpleName();
                        if (!cn.contains("Work") && !cn.contains("PostCombat")) continue;
                        StringBuilder st = new StringBuilder();
                        for (Field f : goal.getClass().getDeclaredFields()) {
                            if (Modifier.isStatic(f.getModifiers())
                                || f.getName().equals("mob") || f.getName().equals("task")) continue;
                            // A field that cannot be read is skipped silently, because this output
                            // is log-only and must not fail the test.
                            try { f.setAccessible(true); st.append(f.getName()).append('=').append(f.get(goal)).append(' '); }
                            catch (Exception ignored) {}
                        }
                        AlviDor.LOGGER.warn("[СТЕНД {}]    ▶ {}: {}", test, cn, st);
                    }
                    // Filters the textual goal dump to lines with work-related keywords or the
                    // running marker.
                    for (String line : m.debugGoals())
                        if (line.contains("ИДЁТ") || line.contains("Work") || line.contains("Farm")
                                || line.contains("Haul") || line.contains("Furnace"))
                            AlviDor.LOGGER.warn("[СТЕНД {}]    {}", test, line);
                }
            });
        }

        /** Нанять человека в отряд стенда на службу игроку. */
        KenshiMobBase hire(int dx, int dz) {
            // Fails the test at once if the entity type gives no instance; the mob is placed at
            // the center of the floor cell of column (dx, dz).
            KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(mob != null, "не удалось создать работника");
            BlockPos abs = feet(dx, dz);
            mob.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0f, 0f);
            mob.m_6518_(level, level.m_6436_(abs), MobSpawnType.COMMAND, null, null);
            level.m_7967_(mob);
            // Membership, owner, squad id and faction are all set after the mob is in the level;
            // cleanup relies on hired to remove it again.
            squad.getMembers().add(mob.m_20148_());
            mob.setOwnerUUID(owner);
            mob.setSquadId(squad.getId());
            mob.setFactionId(FactionId.PLAYER);
            mob.enterPlayerService();
            hired.add(mob);
            return mob;
        }

        // ── узлы ──────────────────────────────────────────────────────────────

        WorkNode workerNode(KenshiMobBase mob) {
            // Node grid coordinates are 0,0 for every node made here; entityId is what binds the
            // node to this particular mob.
            WorkNode n = g.addNode(NodeType.WORKER, 0, 0);
            n.entityId = mob.m_20148_();
            return n;
        }

        /** Сундук с содержимым на уровне пола в относительной колонне (dx, dz). */
        BlockPos chest(int dx, int dz, ItemStack... items) {
            // Items go into slots 0, 1, 2… in argument order; if no container is found at the
            // position, the items are dropped without error.
            BlockPos p = feet(dx, dz);
            level.m_46597_(p, Blocks.f_50087_.m_49966_());
            Container c = Containers.at(level, p);
            if (c != null) for (int i = 0; i < items.length; i++) c.m_6836_(i, items[i]);
            return p;
        }

        /** Ставит произвольный блок на уровне пола и возвращает его позицию. */
        BlockPos block(int dx, int dz, Block b) {
            // Puts the block's default state into the floor cell; no block entity setup beyond
            // what setting the block does.
            BlockPos p = feet(dx, dz);
            level.m_46597_(p, b.m_49966_());
            return p;
        }

        /**
         * Storage nodes carry only a position; which items move is decided by the wires and ITEM
         * nodes around them.
         */
        WorkNode storage(BlockPos pos) {
            WorkNode n = g.addNode(NodeType.STORAGE, 0, 0);
            n.pos = pos;
            return n;
        }

        /**
         * pos may be null for kinds that have no block of their own, as the haul and repair tests
         * pass.
         */
        WorkNode station(BlockPos pos, StationKind kind) {
            WorkNode n = g.addNode(NodeType.STATION, 0, 0);
            n.pos = pos;
            n.targetKind = kind;
            return n;
        }

        /**
         * itemId is the registry key in "namespace:path" form; with a source node it also wires
         * source.take → item.from, so one call both names the item and says where it comes from.
         */
        WorkNode item(Item it, WorkNode from) {
            WorkNode n = g.addNode(NodeType.ITEM, 0, 0);
            n.itemId = ForgeRegistries.ITEMS.getKey(it).toString();
            if (from != null) link(from, "take", n, "from");
            return n;
        }

        /**
         * The SELECT node's port type decides which wires it can carry (ITEM for fuel choice, WORK
         * for splitting a worker); mode FIRST or ALL decides how its outputs are chosen.
         */
        WorkNode select(PortType type, WorkNode.SelectMode mode) {
            WorkNode n = g.addNode(NodeType.SELECT, 0, 0);
            n.portType = type;
            n.mode = mode;
            return n;
        }

        // ── связи ─────────────────────────────────────────────────────────────

        /** Провод ставится через {@code Graph#link}; отказ роняет тест. */
        void link(WorkNode a, String pa, WorkNode b, String pb) {
            // Any wire refused by the graph's rules fails the test at once, naming both node types
            // and ports.
            h.m_246336_(g.link(level, a.id, pa, b.id, pb),
                    "провод отклонён правилами: " + a.type + "." + pa + " -> " + b.type + "." + pb);
        }

        /** Рабочий → станция через её work-вход. */
        void work(WorkNode worker, WorkNode station) {
            // The station's work port is named by the WORK_IN enum constant, so a rename there
            // stays in step with these tests.
            link(worker, "work", station, StationSpec.WORK_IN.name());
        }

        // ── наблюдение ────────────────────────────────────────────────────────

        int count(BlockPos chest, Item it) {
            // Sums counts over every slot holding the item; example: slots with 8 and 3 give 11.
            // Returns 0 when there is no container at the position.
            int n = 0;
            Container c = Containers.at(level, chest);
            if (c != null) for (int i = 0; i < c.m_6643_(); i++)
                if (c.m_8020_(i).m_150930_(it)) n += c.m_8020_(i).m_41613_();
            return n;
        }

        /**
         * The check runs inside the helper's success condition; cleanup only runs once the count
         * is positive.
         */
        void succeedWhenHas(BlockPos chest, Item it, String what) {
            h.m_177361_(() -> {
                h.m_246336_(count(chest, it) > 0, what);
                cleanup();
            });
        }
    }

    /** Сценарий возврата рабочего к графу после вылазки; включается системными свойствами. */
    @GameTestGenerator
    public static Collection<TestFunction> macroWorkerScenarios() {
        // The generator returns nothing unless alvidor.macroTests is true. If
        // alvidor.macroOnly is non-empty, it must list "worker": "combat,worker" runs this
        // scenario, "combat" skips it.
        if (!Boolean.getBoolean("alvidor.macroTests")) return List.of();
        String only = System.getProperty("alvidor.macroOnly", "");
        if (!only.isEmpty() && !Arrays.asList(only.split(",")).contains("worker")) return List.of();
        // One test with a 2600-tick budget; the probe switches to logging every 200 ticks after
        // 800.
        return List.of(new TestFunction("macro_worker", "macro_gameplay.worker_resume", "alvidor:" + PLATFORM,
                2600, 0L, true, WorkGraphGameTest::workerResumesAfterSortie));
    }

    /** По тесту на каждый тип станка с рецептами; включается системным свойством. */
    @GameTestGenerator
    public static Collection<TestFunction> everyStationWorks() {
        // One test per StationType that has at least one recipe, each with 6000 ticks; types
        // without recipes are skipped.
        if (!Boolean.getBoolean("alvidor.stationTests")) return List.of();
        List<TestFunction> out = new ArrayList<>();
        for (StationType t : StationType.values()) {
            if (t.recipes().isEmpty()) continue;
            // Locale.ROOT keeps the lowercased test name the same under any default locale.
            out.add(new TestFunction("station", "station_" + t.name().toLowerCase(Locale.ROOT),
                    "alvidor:" + PLATFORM, 6000, 0L, true, h -> stationWorks(h, t)));
        }
        return out;
    }

    /**
     * Builds one station with source and output chests, a worker and, for power-consuming types, a
     * fuelled generator, then waits for output. Only the first recipe is exercised, matching
     * select(0) below.
     */
    private static void stationWorks(GameTestHelper helper, StationType t) {
        Rig r = new Rig(helper);
        r.probe("station_" + t.name());
        StationRecipe recipe = t.recipes().get(0);
        // сырья на два прогона первого рецепта, стопками не больше максимума
        List<ItemStack> raw = new ArrayList<>();
        // Raw material for two runs of the recipe, split into stacks no larger than the item's
        // maximum. Example: count 40 with max 16 gives 80 split as 16×5; count 3 with max 64 gives
        // one stack of 6.
        for (StationRecipe.In in : recipe.in()) {
            Item it = in.first();
            // An input whose first() yields the placeholder item is reported as unregistered,
            // listing its ids.
            helper.m_246336_(it != Items.f_41852_,
                    t + ": сырьё рецепта не зарегистрировано: " + in.ids());
            for (int left = in.count() * 2; left > 0; ) {
                int n = Math.min(left, it.m_41459_());
                raw.add(new ItemStack(it, n));
                left -= n;
            }
        }
        // Source chest at (1,1), output chest at (1,7), station at (5,4), worker hired at (2,4)
        // further down.
        BlockPos src = r.chest(1, 1, raw.toArray(new ItemStack[0]));
        BlockPos out = r.chest(1, 7);
        BlockPos at = r.feet(5, 4);
        StationBlock block = KenshiBlocks.STATIONS.get(t).get();
        r.level.m_46597_(at, block.m_49966_());
        // Calls the block's placement callback with no placer and a stack of the block itself,
        // then picks recipe 0 on the block entity if one is there.
        block.m_6402_(r.level, at, r.level.m_8055_(at), null, new ItemStack(block));
        if (r.level.m_7702_(at) instanceof StationBlockEntity be) be.select(0);
        // станку нужна энергия — ставим заправленный генератор
        if (t.power < 0) {
            powered(r, 7, 1);
            // At tick 400 logs network stats and the station's powered flag; purely diagnostic, it
            // asserts nothing.
            helper.m_177306_(400L, () -> {
                PowerNet.Stats stats = PowerNet.statsAt(r.level, at);
                StationBlockEntity be1 = r.level.m_7702_(at) instanceof StationBlockEntity sb ? sb : null;
                AlviDor.LOGGER.warn("[СТЕНД station_{}] сеть: {} · станок powered={}",
                        t.name(), stats, be1 == null ? "нет" : be1.powered());
            });
        }
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode st = r.station(at, StationKind.MACHINE);
        r.work(w, st);
        // An ingredients wire is added only when the recipe has inputs; stations with no inputs
        // are wired only to output.
        if (!recipe.in().isEmpty()) r.link(r.storage(src), "take", st, "ingredients");
        r.link(st, "output", r.storage(out), "store");
        Item product = recipe.output();
        helper.m_177361_(() -> {
            // For mine() types any item in the output chest counts; for the rest only the recipe's
            // output item does.
            int n = t.mine() ? anyItems(r, out) : r.count(out, product);
            helper.m_246336_(n > 0,
                    t + ": в складе выхода нет " + (t.mine() ? "добычи" : product));
            r.cleanup();
        });
    }

    /** Генератор с топливом у позиции (x, z); территория владельца активируется. */
    private static PowerBlockEntity powered(Rig r, int x, int z) {
        // Activates the owner's territory at the plot center and sets beacon, so cleanup also
        // releases the owner's territory.
        TerritoryData.get(r.level).activate(r.owner, r.feet(4, 4));
        r.beacon = true;
        BlockPos g = r.feet(x, z);
        PowerBlock block = KenshiBlocks.POWER.get(PowerType.GENERATOR_2).get();
        r.level.m_46597_(g, block.m_49966_());
        block.m_6402_(r.level, g, r.level.m_8055_(g), null, new ItemStack(block));
        // The assertion catches a missing block entity; the generator is given 10 fuel so the
        // powered station has energy from the start.
        PowerBlockEntity gen = (PowerBlockEntity) r.level.m_7702_(g);
        r.h.m_246336_(gen != null, "генератор не встал");
        gen.insertFuel(new ItemStack(KMaterial.FUEL.item(), 10));
        return gen;
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void generatorIsRefuelled(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("generatorIsRefuelled");
        // Twelve fuel in the source chest; the generator itself gets none from this test, and
        // powered() is not used, so the territory stays inactive.
        BlockPos fuel = r.chest(1, 1, new ItemStack(KMaterial.FUEL.item(), 12));
        BlockPos g = r.feet(6, 6);
        PowerBlock block = KenshiBlocks.POWER.get(PowerType.GENERATOR_2).get();
        r.level.m_46597_(g, block.m_49966_());
        block.m_6402_(r.level, g, r.level.m_8055_(g), null, new ItemStack(block));
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode gen = r.station(g, StationKind.GENERATOR);
        r.work(w, gen);
        r.link(r.storage(fuel), "take", gen, "fuel");
        helper.m_177361_(() -> {
            PowerBlockEntity be = (PowerBlockEntity) r.level.m_7702_(g);
            // Passes once the generator's fuel stack holds at least 4, i.e. the worker moved a
            // part of the 12.
            helper.m_246336_(be != null && be.fuelStack().m_41613_() >= 4, "генератор не заправлен");
            r.cleanup();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void repairByBuildingMaterial(GameTestHelper helper) {
        repairStand(helper, "repairByBuildingMaterial", new ItemStack(KMaterial.BUILDING_MATERIALS.item(), 8));
    }

    /** Два фантомных пролома: рабочий заделывает их, расходуя оплату со склада. */
    private static void repairStand(GameTestHelper helper, String name, ItemStack pay) {
        // Holes are phantom blocks at (6,6) and (6,4); the repair station has no position, and its
        // material comes from the storage wired to "from".
        Rig r = new Rig(helper);
        r.probe(name);

        BlockPos src = r.chest(1, 1, pay);

        BlockState cobble = Blocks.f_50652_.m_49966_();
        BlockPos[] holes = { r.feet(6, 6), r.feet(6, 4) };
        for (BlockPos hole : holes) Ruin.placePhantom(r.level, hole, cobble, null, 3);

        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode rep = r.station(null, StationKind.REPAIR);
        r.work(w, rep);
        r.link(r.storage(src), "take", rep, "from");

        // финиш: оба пролома заделаны, и со склада что-то взято
        int before = r.count(src, pay.m_41720_());
        helper.m_177361_(() -> {
            for (BlockPos hole : holes)
                helper.m_246336_(r.level.m_8055_(hole).m_60713_(Blocks.f_50652_),
                    "пролом " + hole + " не заделан");
            helper.m_246336_(r.count(src, pay.m_41720_()) < before,
                "со склада ничего не взято");
            r.cleanup();
        });
    }

    /** Сколько всего предметов лежит в контейнере. */
    private static int anyItems(Rig r, BlockPos chest) {
        // Counts all items of any kind; empty slots add 0, and a missing container yields 0.
        Container c = Containers.at(r.level, chest);
        int n = 0;
        if (c != null) for (int i = 0; i < c.m_6643_(); i++) n += c.m_8020_(i).m_41613_();
        return n;
    }

    /**
     * Рабочий уходит в вылазку посреди переноски, затем отряд возвращается в
     * город с ролью WORK — рабочий должен продолжить тот же граф.
     */
    private static void workerResumesAfterSortie(GameTestHelper helper) {
        // The worker is hired at the center; source chest at (1,1) with 16 of the hauled item,
        // target at (7,7).
        Rig r = new Rig(helper);
        r.probe("workerResumesAfterSortie");
        BlockPos from = r.chest(1, 1, new ItemStack(Items.f_42405_, 16));
        BlockPos to = r.chest(7, 7);
        KenshiMobBase worker = r.hire(4, 4);
        WorkNode haul = r.station(null, StationKind.HAUL);
        r.work(r.workerNode(worker), haul);
        r.link(r.item(Items.f_42405_, r.storage(from)), "item", haul, "item");
        r.link(haul, "output", r.storage(to), "store");
        // At tick 10 the target must still be empty, or the run would prove nothing; the squad is
        // then switched to SORTIE with a line stance eight blocks east and the worker is moved to
        // column (8,1).
        helper.m_177306_(10L, () -> {
            helper.m_246336_(r.count(to, Items.f_42405_) == 0,
                    "работа завершилась до возвращения из вылазки — стенд ничего не мерит");
            r.squad.setCategory(Squad.Category.SORTIE);
            r.squad.getOrder().applyStance(SquadOrder.Stance.LINE, SquadOrder.FollowStyle.CARAVAN,
                    worker.m_20185_() + 8.0, worker.m_20189_(), 0.0);
            BlockPos away = r.feet(8, 1);
            worker.m_7678_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 0.5, 0f, 0f);
        });
        // At tick 140 the worker must still be alive; the squad returns to CITY with role WORK and
        // a default stance at the worker's current position, which is when the old graph should
        // take over again.
        helper.m_177306_(140L, () -> {
            helper.m_246336_(worker.m_6084_(), "работник исчез, пока был в вылазке");
            r.squad.setCategory(Squad.Category.CITY);
            r.squad.setCityRole(Squad.CityRole.WORK);
            r.squad.getOrder().applyStance(SquadOrder.Stance.DEFAULT, SquadOrder.FollowStyle.CARAVAN,
                    worker.m_20185_(), worker.m_20189_(), 0.0);
        });
        helper.m_177361_(() -> {
            // A finish before the sortie is rejected at tick 10; this check also waits out the
            // 160 ticks after probe start.
            helper.m_246336_(r.level.m_46467_() - r.startTick > 160L,
                    "работа завершилась до возвращения из вылазки — стенд ничего не мерит");
            helper.m_246336_(r.count(to, Items.f_42405_) > 0,
                    "после возврата в WORK работник не продолжил старый граф");
            helper.m_246336_(worker.m_6084_(), "работник погиб после возврата к работе");
            r.cleanup();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void furnaceSmeltsBetweenNamedStorages(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("furnaceSmeltsBetweenNamedStorages");
        // Ore, fuel and output sit in three separate chests; the ITEM nodes name which item to
        // take from which chest for each furnace port.
        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 8));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 8));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, Blocks.f_50094_);
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(w, f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");
        r.link(f, "output", r.storage(out), "store");
        r.succeedWhenHas(out, Items.f_42416_, "слитков в складе-приёмнике нет");
    }

    /** Топливо через «Выбор» в режиме FIRST: второй вариант остаётся нетронутым. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void fuelSelectBurnsTopChoiceFirst(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("fuelSelectBurnsTopChoiceFirst");
        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        // Fuel chest slot 0 holds the first-choice fuel and slot 1 the second, four of each; in0
        // of the FIRST select is the first choice.
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42414_, 4), new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, Blocks.f_50094_);
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(w, f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        WorkNode fuelStore = r.storage(fuel);
        WorkNode choice = r.select(PortType.ITEM, WorkNode.SelectMode.FIRST);
        r.link(r.item(Items.f_42414_, fuelStore), "item", choice, "in0");
        r.link(r.item(Items.f_42413_, fuelStore), "item", choice, "in1");
        r.link(choice, "out0", f, "fuel");
        r.link(f, "output", r.storage(out), "store");
        helper.m_177361_(() -> {
            helper.m_246336_(r.count(out, Items.f_42416_) > 0, "слитков нет");
            // The second fuel must stay at exactly 4; a single one taken fails, with the remaining
            // count in the message.
            helper.m_246336_(r.count(fuel, Items.f_42413_) == 4,
                    "каменный уголь тронут, хотя древесный стоит в «Выборе» выше: осталось "
                    + r.count(fuel, Items.f_42413_) + " из 4");
            r.cleanup();
        });
    }

    /** Печь → склад → верстак: два рабочих, промежуточный склад. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 4800)
    public static void smelterFeedsSmithThroughStorage(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("smelterFeedsSmithThroughStorage");
        // Two workers: one at the furnace, one at the bench; the furnace output goes to the mid
        // chest, which the bench reads as ingredients.
        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 4));
        BlockPos mid = r.chest(4, 7);
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 2, Blocks.f_50094_);
        BlockPos table = r.block(7, 3, Blocks.f_50091_);
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(r.workerNode(r.hire(2, 3)), f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");
        WorkNode midStore = r.storage(mid);
        r.link(f, "output", midStore, "store");
        WorkNode bench = r.station(table, StationKind.BENCH);
        // The bench recipe is chosen through the node's "recipe" parameter, as a registry id
        // string.
        bench.params.put("recipe", "minecraft:iron_nugget");
        r.work(r.workerNode(r.hire(6, 5)), bench);
        r.link(midStore, "take", bench, "ingredients");
        r.link(bench, "output", r.storage(out), "store");
        r.succeedWhenHas(out, Items.f_42749_,
                "самородков нет — цепочка печь → склад → верстак не сомкнулась");
    }

    /** Печь → верстак напрямую, без промежуточного склада. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 4800)
    public static void smelterFeedsSmithDirectly(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("smelterFeedsSmithDirectly");
        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 2, Blocks.f_50094_);
        BlockPos table = r.block(7, 3, Blocks.f_50091_);
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(r.workerNode(r.hire(2, 3)), f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");
        WorkNode bench = r.station(table, StationKind.BENCH);
        bench.params.put("recipe", "minecraft:iron_nugget");
        r.work(r.workerNode(r.hire(6, 5)), bench);
        // Same setup as the storage variant, but the furnace output port is wired straight into
        // the bench ingredients port.
        r.link(f, "output", bench, "ingredients");
        r.link(bench, "output", r.storage(out), "store");
        r.succeedWhenHas(out, Items.f_42749_,
                "самородков нет — прямая связка печь → верстак не работает");
    }

    /** Предмет на вершине столба недосягаем — работа у печи всё равно идёт. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 3000)
    public static void unreachableLootDoesNotStallWork(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("unreachableLootDoesNotStallWork");
        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, Blocks.f_50094_);
        // A three-block pillar at column (7,1); the item entity is spawned just above its top, out
        // of the worker's reach.
        BlockPos pillar = r.feet(7, 1);
        for (int i = 0; i < 3; i++) r.level.m_46597_(pillar.m_6630_(i), Blocks.f_50652_.m_49966_());
        ItemEntity bread = new ItemEntity(r.level, pillar.m_123341_() + 0.5, pillar.m_123342_() + 3.1,
                pillar.m_123343_() + 0.5, new ItemStack(Items.f_42406_, 3));
        bread.m_32061_();
        bread.m_149678_();
        r.level.m_7967_(bread);
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(w, f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");
        r.link(f, "output", r.storage(out), "store");
        r.succeedWhenHas(out, Items.f_42416_,
                "слитков нет — работник залип на недосягаемом предмете");
    }

    /** Переноска берёт только предмет, названный в графе. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 1600)
    public static void haulCarriesOnlyTheNamedItem(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("haulCarriesOnlyTheNamedItem");
        // The source chest holds two kinds of item, eight each; the ITEM node names only the
        // first, so the second must never arrive.
        BlockPos from = r.chest(1, 1, new ItemStack(Items.f_42405_, 8), new ItemStack(Items.f_42594_, 8));
        BlockPos to = r.chest(7, 7);
        WorkNode haul = r.station(null, StationKind.HAUL);
        r.work(r.workerNode(r.hire(4, 4)), haul);
        r.link(r.item(Items.f_42405_, r.storage(from)), "item", haul, "item");
        r.link(haul, "output", r.storage(to), "store");
        helper.m_177361_(() -> {
            helper.m_246336_(r.count(to, Items.f_42405_) > 0, "пшеница не перенесена");
            helper.m_246336_(r.count(to, Items.f_42594_) == 0,
                    "перенесён камень, хотя в схеме только пшеница");
            r.cleanup();
        });
    }

    /**
     * Один рабочий обслуживает обе ветки: переноску зерна в амбар и плавку в
     * печи. Work-провод рабочего раздаётся через «Выбор» в режиме ALL.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 4800)
    public static void oneWorkerServesTwoJobsInTurn(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("oneWorkerServesTwoJobsInTurn");
        BlockPos grain = r.chest(1, 1, new ItemStack(Items.f_42405_, 8));
        BlockPos barn = r.chest(1, 7);
        // One chest holds both the ore and the fuel; two ITEM nodes read from the same storage
        // node for the two furnace ports.
        BlockPos ore = r.chest(7, 1, new ItemStack(Items.f_151050_, 4), new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, Blocks.f_50094_);

        // A WORK-type select in ALL mode passes the single worker's work wire to both out0 (haul)
        // and out1 (furnace).
        WorkNode jobs = r.select(PortType.WORK, WorkNode.SelectMode.ALL);
        r.link(r.workerNode(r.hire(4, 2)), "work", jobs, "in0");

        // ветка 1: зерно в амбар
        WorkNode haul = r.station(null, StationKind.HAUL);
        r.link(jobs, "out0", haul, StationSpec.WORK_IN.name());
        r.link(r.item(Items.f_42405_, r.storage(grain)), "item", haul, "item");
        r.link(haul, "output", r.storage(barn), "store");

        // ветка 2: плавка в печи
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.link(jobs, "out1", f, StationSpec.WORK_IN.name());
        WorkNode oreStore = r.storage(ore);
        r.link(r.item(Items.f_151050_, oreStore), "item", f, "input");
        r.link(r.item(Items.f_42413_, oreStore), "item", f, "fuel");
        r.link(f, "output", r.storage(out), "store");

        // Both branches must have delivered; finishing only one keeps the check failing until the
        // time limit.
        helper.m_177361_(() -> {
            helper.m_246336_(r.count(barn, Items.f_42405_) > 0, "переноска не сделана");
            helper.m_246336_(r.count(out, Items.f_42416_) > 0, "плавка не сделана");
            r.cleanup();
        });
    }

    /**
     * Спелая пшеница на грядке: рабочий собирает урожай и сдаёт его в
     * указанный амбар.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void farmerHarvestsIntoBarn(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("farmerHarvestsIntoBarn");
        BlockPos barn = r.chest(7, 7);

        // 3x3 вокруг центра: по краям пашня со спелой пшеницей
        r.farm = true;
        // Center is one block below the floor cell of column (3,3); the eight cells around it
        // become soil with a fully grown crop (age 7) on top. Example: center at y=63 gives soil
        // at 63 and crops at 64.
        BlockPos center = r.feet(3, 3).m_7495_();
        r.level.m_46597_(center, Blocks.f_49990_.m_49966_());
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            BlockPos soil = center.m_7918_(dx, 0, dz);
            r.level.m_46597_(soil, Blocks.f_50093_.m_49966_());
            r.level.m_46597_(soil.m_7494_(), Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }

        // The plot station points at the crop east of the center, one block up from it.
        WorkNode farm = r.station(center.m_7918_(1, 1, 0), StationKind.FARM_PLOT);
        r.work(r.workerNode(r.hire(6, 3)), farm);
        r.link(farm, "harvest", r.storage(barn), "store");

        r.succeedWhenHas(barn, Items.f_42405_, "урожай не сдан в амбар");
    }

    /**
     * Невалидные провода отклоняются тем же {@code Graph#link}, что пускает их в
     * граф.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 40)
    public static void deadWiresAreRejectedOnTheLiveGraph(GameTestHelper helper) {
        // Only a 40-tick budget: every check here is synchronous and the test succeeds right after
        // cleanup.
        Rig r = new Rig(helper);
        r.probe("deadWiresAreRejectedOnTheLiveGraph");

        // The take → in0 wire into the ITEM select is valid and must be accepted, so the refusal
        // checked next comes from the select → storage wire alone.
        WorkNode a = r.storage(r.chest(1, 1));
        WorkNode b = r.storage(r.chest(7, 7));
        WorkNode sel = r.select(PortType.ITEM, WorkNode.SelectMode.FIRST);
        r.link(a, "take", sel, "in0");

        // 1) склад → «Выбор» → склад: переносить некому
        helper.m_277053_(r.g.link(r.level, sel.id, "out0", b.id, "store"),
            "склад → Выбор → склад принят — переносить некому");
        // 2) предмет во вход сырья верстака
        WorkNode bench = r.station(r.block(4, 4, Blocks.f_50091_), StationKind.BENCH);
        // Built with addNode directly, not Rig.item, so the ITEM node has no source wire; it is
        // offered to the bench's ingredients port, which must refuse it.
        WorkNode it = r.g.addNode(NodeType.ITEM, 0, 0);
        it.itemId = "minecraft:iron_ingot";
        helper.m_277053_(r.g.link(r.level, it.id, "item", bench.id, "ingredients"),
            "предмет во вход сырья верстака принят — верстак читает только место");
        // 3) работа на станцию без известного вида станка
        WorkNode stone = r.g.addNode(NodeType.STATION, 0, 0);
        stone.pos = r.block(6, 2, Blocks.f_50069_);
        WorkNode w = r.workerNode(r.hire(2, 2));
        helper.m_277053_(r.g.link(r.level, w.id, "work", stone.id, StationSpec.WORK_IN.name()),
            "работа на неизвестный станок принята — её не возьмёт ни один гол");

        // Cleanup runs before success because nothing is left to wait for.
        r.cleanup();
        helper.m_177412_();
    }

}
