/*
 * Runs in-world tests of the work graph. Each test builds a Rig, which claims and clears a walled
 * 9x9 platform for a fresh random owner and a city work squad, then places chests and station
 * blocks and hires workers. It wires graph nodes through link, which fails the test at once if the
 * graph refuses a wire. Success is checked by repeatedly counting chest contents, and every
 * passing path removes the claim through cleanup. A per-tick hook installed by probe sweeps
 * ownerless mobs, drains liquids except in the farm test, and logs planner and goal state for
 * every hired worker.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.work.NodeType;
import com.alvidor.work.PortType;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;
import com.alvidor.work.WorkPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Игровые тесты работного графа: нанятые работники, печи, сундуки и верстаки
 * на настоящей площадке.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WorkGraphGameTest {

    /**
     * Template name shared by every test in this class, so all of them start from the same
     * structure.
     */
    private static final String PLATFORM = "gametest_platform";

    // ─────────────────────────────────────────────────────────────────────────
    // Сцена
    // ─────────────────────────────────────────────────────────────────────────

    /** Собранная сцена: отряд в городе, расчищенная площадка, свои контейнеры и станки. */
    private static final class Rig {
        final GameTestHelper h;
        final ServerLevel level;
        /**
         * Random for each rig, so every test gets its own owner and therefore its own graph, claim
         * and squad entry, and tests running side by side never share wiring.
         */
        final UUID owner = UUID.randomUUID();
        final Squad squad = new Squad(UUID.randomUUID(), "work_test");
        /**
         * The owner's graph; every node helper below adds to it, and link validates wires against
         * it.
         */
        final WorkGraph.Graph g;
        /**
         * Kept so cleanup can remove exactly the claim made here.
         */
        final TerritoryData.Claim claim;
        /**
         * Set by clearAirspace from feet(4, 4); drain and the fence height are measured from it,
         * so it must be set before drain runs.
         */
        BlockPos floor;

        Rig(GameTestHelper h) {
            this.h = h;
            this.level = h.m_177100_();
            level.m_8615_(6000L);

            BlockPos a = h.m_177449_(new BlockPos(0, 0, 0));
            BlockPos b = h.m_177449_(new BlockPos(8, 0, 8));
            // Bounding box of the platform corners (0,0) and (8,8) after the helper converts them,
            // widened by 2 on each side. Min and max keep it right whichever way the converted
            // corners are ordered, e.g. corner x values 100 and 108 give x0 = 98 and x1 = 110.
            int x0 = Math.min(a.m_123341_(), b.m_123341_()) - 2;
            int x1 = Math.max(a.m_123341_(), b.m_123341_()) + 2;
            int z0 = Math.min(a.m_123343_(), b.m_123343_()) - 2;
            int z1 = Math.max(a.m_123343_(), b.m_123343_()) + 2;

            // Снимаем чужие участки, пересекающиеся с площадкой, и заявляем свой.
            TerritoryData td = TerritoryData.get(level);
            // Iterates a copy so removing claims inside the loop never touches the collection
            // being walked. The test is an inclusive rectangle overlap, so a claim that only
            // touches the widened border is removed too.
            for (TerritoryData.Claim c : new ArrayList<>(td.claims()))
                if (c.x0() <= x1 && c.x1() >= x0 && c.z0() <= z1 && c.z1() >= z0)
                    td.removeClaim(c);
            // Claims the widened box for this rig's random owner, replacing whatever overlapping
            // claims were removed above.
            claim = new TerritoryData.Claim(owner, x0, z0, x1, z1, 0);
            td.addClaim(claim);

            // clearAirspace must come before anything that reads floor, since it is where floor is
            // first set.
            sweepStrangers();
            clearAirspace();

            // Category and role are set before the squad is added under the owner, so it is
            // registered already as a city work squad.
            squad.setCategory(Squad.Category.CITY);
            squad.setCityRole(Squad.CityRole.WORK);
            PlayerSquadData.get(level).addSquad(owner, squad);
            // Taken after the claim and squad exist; every node helper writes into this same graph
            // instance.
            this.g = WorkGraph.get(level).of(owner);
        }

        /** Первая свободная клетка над землёй в точке площадки. */
        BlockPos feet(int x, int z) {
            // Starts three blocks above the origin level at (x, z), walks down while the cell
            // below is free and the level's lower bound isn't reached, then walks up while the
            // current cell is occupied. The result is a free cell resting on something, which
            // every placement helper uses as its floor position.
            BlockPos p = h.m_177449_(new BlockPos(x, 3, z));
            while (p.m_123342_() > level.m_141937_() && level.m_8055_(p.m_7495_()).m_60795_())
                p = p.m_7495_();
            while (!level.m_8055_(p).m_60795_()) p = p.m_7494_();
            return p;
        }

        /** Убираем мобов без хозяина вокруг площадки. */
        void sweepStrangers() {
            // The box reaches 32 blocks horizontally and 16 vertically around the platform middle.
            // Only mobs with an empty owner are removed, so workers, which get an owner in hire,
            // survive every sweep.
            BlockPos c = h.m_177449_(new BlockPos(4, 1, 4));
            AABB box = new AABB(c).m_82377_(32, 16, 32);
            for (KenshiMobBase e : level.m_6443_(KenshiMobBase.class, box,
                    m -> m.getOwnerUUID().isEmpty())) {
                e.m_146870_();
            }
        }

        /** Расчищаем воздух над площадкой и обносим её стенкой в три блока. */
        void clearAirspace() {
            // floor is read at the centre cell before anything is cleared; drain(true) then
            // removes every occupied block from floor up to 100 above across the 9x9 area.
            floor = feet(4, 4);
            drain(true);
            BlockPos o = h.m_177449_(new BlockPos(0, 0, 0));
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // For each i from 0 to 8 the four pairs give one cell on each edge of the 9x9 square,
            // so the loop covers the whole border, with corner cells set more than once. Each
            // border cell gets a column three high starting at floor height.
            for (int i = 0; i <= 8; i++) {
                for (int[] c : new int[][]{{i, 0}, {i, 8}, {0, i}, {8, i}}) {
                    for (int y = 0; y < 3; y++) {
                        level.m_7731_(m.m_122178_(o.m_123341_() + c[0],
                                        floor.m_123342_() + y, o.m_123343_() + c[1]),
                                net.minecraft.world.level.block.Blocks.f_50375_.m_49966_(), 2);
                    }
                }
            }
        }

        /** Убирает блоки над полом площадки; при {@code all == false} — только с жидкостью. */
        void drain(boolean all) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            BlockPos o = h.m_177449_(new BlockPos(0, 0, 0));
            // Scans 101 layers, floor through floor + 100 inclusive, of every column in the 9x9
            // area. A block is replaced when it isn't free and either all is true or it has a
            // non-empty fluid state.
            for (int dx = 0; dx <= 8; dx++) for (int dz = 0; dz <= 8; dz++)
                for (int y = floor.m_123342_(); y <= floor.m_123342_() + 100; y++) {
                    m.m_122178_(o.m_123341_() + dx, y, o.m_123343_() + dz);
                    var st = level.m_8055_(m);
                    if (!st.m_60795_() && (all || !st.m_60819_().m_76178_()))
                        level.m_7731_(m, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
                }
        }

        /**
         * Removes only the claim; placed blocks, graph nodes, the squad and hired mobs stay as
         * they are.
         */
        void cleanup() { TerritoryData.get(level).removeClaim(claim); }

        /** Нанятые здесь работники — см. {@link #probe}. */
        final List<KenshiMobBase> hired = new ArrayList<>();
        /**
         * Level time when probe was called; every hook age is counted from it.
         */
        long startTick;
        /**
         * Read inside the hook, so setting it after probe still stops drain(false), which would
         * otherwise remove the farm test's water.
         */
        boolean farm;

        /**
         * Каждые 40 тиков убирает чужих мобов и (кроме фермы) воду; периодически пишет
         * в лог состояние нанятых работников, их целей и контейнеров графа.
         */
        void probe(String test) {
            startTick = level.m_46467_();
            h.m_177423_(() -> {
                // Sweeping and liquid draining run at ages 0, 40, 80 and so on.
                long age = level.m_46467_() - startTick;
                if (age % 40 == 0) {
                    sweepStrangers();
                    if (!farm) drain(false);
                }
                // Первые 800 тиков — отчёт каждые 40 тиков, дальше — каждые 200.
                if (age < 800 ? age % 40 != 0 : age % 200 != 0) return;
                for (KenshiMobBase m : hired) {
                    // Planner task counts are compiled twice, once with the owner and once through
                    // the overload without it; the log labels the second as the count without the
                    // territory check. peekActive is asked only for a driven worker, otherwise
                    // null is logged.
                    boolean driven = WorkDispatch.isDriven(m, level);
                    AlviDor.LOGGER.warn("[СТЕНД {}] {} alive={} pos={} role={} noAi={} down={} target={} city={} driven={} план={} (без проверки территории {}) активна={}",
                            test, m.m_7755_().getString(), m.m_6084_(), m.m_20183_(),
                            m.brain().role(), m.m_21525_(), m.isDown(), m.m_5448_(),
                            SquadAiConfig.isCityWorker(m, level),
                            driven,
                            WorkPlanner.compile(g, level, m.m_20148_(), owner).tasks.size(),
                            WorkPlanner.compile(g, level, m.m_20148_()).tasks.size(),
                            driven ? m.work.peekActive(level) : null);
                    // Личный инвентарь, предмет в руке и блоки под ногами.
                    StringBuilder inv = new StringBuilder();
                    // Non-empty personal inventory slots are joined with spaces; empty slots are
                    // left out.
                    var pi = m.getPersonalInventory();
                    for (int i = 0; i < pi.m_6643_(); i++)
                        if (!pi.m_8020_(i).m_41619_()) inv.append(pi.m_8020_(i)).append(' ');
                    AlviDor.LOGGER.warn("[СТЕНД {}]    карман: {} | в руке: {} | под ногами: {} | блок на y-1 от ног: {}",
                            test, inv, m.m_21205_(), level.m_8055_(m.m_20183_()).m_60734_(),
                            level.m_8055_(m.m_20183_().m_7495_()).m_60734_());
                    // Nodes without a position, such as worker, item and select nodes, are
                    // skipped, and only positions that resolve to a container are printed, each
                    // occupied slot with its index. The logged distance is the square root of the
                    // mob's distance call at the block centre, with one decimal.
                    for (WorkNode n : g.nodes()) {
                        var c = n.pos == null ? null : Containers.at(level, n.pos);
                        if (c != null) {
                            StringBuilder cs = new StringBuilder();
                            for (int i = 0; i < c.m_6643_(); i++)
                                if (!c.m_8020_(i).m_41619_()) cs.append('[').append(i).append(']')
                                        .append(c.m_8020_(i)).append(' ');
                            AlviDor.LOGGER.warn("[СТЕНД {}]    {} {} дист={}: {}",
                                    test, n.type, level.m_8055_(n.pos).m_60734_(),
                                    String.format("%.1f", Math.sqrt(m.m_20275_(
                                    n.pos.m_123341_() + .5, n.pos.m_123342_() + .5,
                                    n.pos.m_123343_() + .5))), cs);
                        }
                    }
                    // Only running goals whose simple class name contains Work or PostCombat are
                    // dumped.
                    for (var goal : m.debugRunningGoals()) {
                        String cn = goal.getClass().getSimpleName();
                        if (!cn.contains("Work") && !cn.contains("PostCombat")) continue;
                        // Нестатические поля цели через отражение — её внутреннее состояние.
                        StringBuilder st = new StringBuilder();
                        // getDeclaredFields lists only the goal class's own fields, not inherited
                        // ones. Static fields and the fields named mob and task are skipped, and a
                        // failure reading one field drops just that field.
                        for (var f : goal.getClass().getDeclaredFields()) {
                            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                            if (f.getName().equals("mob") || f.getName().equals("task")) continue;
                            try {
                                f.setAccessible(true);
                                st.append(f.getName()).append('=').append(f.get(goal)).append(' ');
                            } catch (Exception ignored) {}
                        }
                        AlviDor.LOGGER.warn("[СТЕНД {}]    ▶ {}: {}", test, cn, st);
                    }
                    // Only lines containing one of these substrings are logged.
                    for (String line : m.debugGoals()) {
                        if (line.contains("ИДЁТ") || line.contains("Work")
                                || line.contains("Farm") || line.contains("Haul")
                                || line.contains("Furnace"))
                            AlviDor.LOGGER.warn("[СТЕНД {}]    {}", test, line);
                    }
                }
            });
        }

        /** Нанять работника в отряд владельца площадки. */
        KenshiMobBase hire(int x, int z) {
            // The assertion fails the test if creation returned null.
            KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(m != null, "не удалось создать работника");
            BlockPos p = feet(x, z);
            // Placed at the centre of the free cell at (x, z), then finalized with the COMMAND
            // spawn type and added to the level before being bound to the squad, owner, player
            // faction and service. Adding it to hired is what makes probe report it.
            m.m_7678_(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5, 0f, 0f);
            m.m_6518_(level, level.m_6436_(p),
                    net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
            level.m_7967_(m);
            squad.getMembers().add(m.m_20148_());
            m.setOwnerUUID(owner);
            m.setSquadId(squad.getId());
            m.setFactionId(FactionId.PLAYER);
            m.enterPlayerService();
            hired.add(m);
            return m;
        }

        /** Узел работника в графе. */
        WorkNode workerNode(KenshiMobBase m) {
            // Worker nodes get no position; the mob is matched by entityId, the same UUID probe
            // passes to the planner.
            WorkNode n = g.addNode(NodeType.WORKER, 0, 0);
            n.entityId = m.m_20148_();
            return n;
        }

        /** Сундук на полу с заданным содержимым. */
        BlockPos chest(int x, int z, ItemStack... items) {
            // Items fill slots 0, 1, 2 and so on in argument order, which is how the fuel choice
            // test puts one fuel ahead of the other. If no container is found at the position, the
            // chest stays empty.
            BlockPos p = feet(x, z);
            level.m_46597_(p, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_());
            Container c = Containers.at(level, p);
            if (c != null)
                for (int i = 0; i < items.length; i++) c.m_6836_(i, items[i]);
            return p;
        }

        /** Блок на полу — станок или верстак. */
        BlockPos block(int x, int z, Block b) {
            BlockPos p = feet(x, z);
            level.m_46597_(p, b.m_49966_());
            return p;
        }

        /**
         * Storage node bound to a block position; tests link its take port out and its store port
         * in.
         */
        WorkNode storage(BlockPos pos) {
            WorkNode n = g.addNode(NodeType.STORAGE, 0, 0);
            n.pos = pos;
            return n;
        }

        /**
         * Station node with a position and a kind. Haul stations pass null for the position.
         */
        WorkNode station(BlockPos pos, StationKind kind) {
            WorkNode n = g.addNode(NodeType.STATION, 0, 0);
            n.pos = pos;
            n.targetKind = kind;
            return n;
        }

        /**
         * itemId is the item's registry key as a string. With a source given, the source's take
         * port is wired to this node's from port, so the item is drawn from that storage.
         */
        WorkNode item(Item it, WorkNode from) {
            WorkNode n = g.addNode(NodeType.ITEM, 0, 0);
            n.itemId = ForgeRegistries.ITEMS.getKey(it).toString();
            if (from != null) link(from, "take", n, "from");
            return n;
        }

        /**
         * Select node whose ports carry the given port type and pick inputs by the given mode.
         */
        WorkNode select(PortType type, WorkNode.SelectMode mode) {
            WorkNode n = g.addNode(NodeType.SELECT, 0, 0);
            n.portType = type;
            n.mode = mode;
            return n;
        }

        /** Соединить, требуя от графа принять провод. */
        void link(WorkNode a, String pa, WorkNode b, String pb) {
            // Fails the test at once, naming both ends' types and ports, when the graph refuses a
            // wire. Tests that expect a refusal call g.link directly instead.
            h.m_246336_(g.link(level, a.id, pa, b.id, pb),
                    "провод отклонён правилами: " + a.type + "." + pa + " -> " + b.type + "." + pb);
        }

        void work(WorkNode worker, WorkNode station) {
            // Connects the worker's work port to the station's input port, named by the enum
            // constant's name.
            link(worker, "work", station, StationSpec.WORK_IN.name());
        }

        /** Сколько предметов данного вида лежит в сундуке. */
        int count(BlockPos chest, Item it) {
            // Sums stack sizes of matching slots, 0 when no container is found; stacks of 8 and 3
            // give 11.
            int n = 0;
            Container c = Containers.at(level, chest);
            if (c != null)
                for (int i = 0; i < c.m_6643_(); i++)
                    if (c.m_8020_(i).m_150930_(it)) n += c.m_8020_(i).m_41613_();
            return n;
        }

        /** Тест проходит, как только в сундуке появится предмет; затем участок снимается. */
        void succeedWhenHas(BlockPos chest, Item it, String what) {
            // The check is retried by the helper; cleanup sits after the assertion, so it runs
            // only once the item has arrived.
            h.m_177361_(() -> {
                int got = count(chest, it);
                h.m_246336_(got > 0, what);
                cleanup();
            });
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 1. Печь между складами
    // ─────────────────────────────────────────────────────────────────────────

    /** Руда и топливо из разных сундуков, слитки — в третий. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void furnaceSmeltsBetweenNamedStorages(GameTestHelper helper) {
        // Rig is built first, then probe installs the hook before the scene is filled, so the
        // workers hired below are reported from the start.
        Rig r = new Rig(helper);
        r.probe("furnaceSmeltsBetweenNamedStorages");

        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 8));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 8));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, net.minecraft.world.level.block.Blocks.f_50094_);

        // The worker stands two cells left of the furnace at (4, 4).
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(w, f);
        // Ore from the first chest feeds the furnace input and fuel from the second chest feeds
        // its fuel port; output goes to the empty third chest.
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");
        r.link(f, "output", r.storage(out), "store");

        // Passes as soon as any ingot reaches the receiving chest.
        r.succeedWhenHas(out, Items.f_42416_, "слитков в складе-приёмнике нет");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 2. «Выбор» топлива сжигает верхний вариант
    // ─────────────────────────────────────────────────────────────────────────

    /** Топливо идёт через {@code SELECT} в режиме {@code FIRST}: нижний вариант не трогается. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void fuelSelectBurnsTopChoiceFirst(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("fuelSelectBurnsTopChoiceFirst");

        // Only 4 ore are offered, so smelting needs little fuel.
        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        // Верхний выбор — древесный уголь, нижний — каменный.
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42414_, 4), new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, net.minecraft.world.level.block.Blocks.f_50094_);

        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(w, f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");

        WorkNode fuelStore = r.storage(fuel);
        // FIRST-mode select with the upper fuel on in0 and the lower on in1; out0 feeds the
        // furnace fuel port.
        WorkNode choice = r.select(PortType.ITEM, WorkNode.SelectMode.FIRST);
        r.link(r.item(Items.f_42414_, fuelStore), "item", choice, "in0");
        r.link(r.item(Items.f_42413_, fuelStore), "item", choice, "in1");
        r.link(choice, "out0", f, "fuel");
        r.link(f, "output", r.storage(out), "store");

        // Both conditions must hold in the same check: ingots exist, and all 4 of the lower fuel
        // remain, so burning even one of it fails the test.
        helper.m_177361_(() -> {
            helper.m_246336_(r.count(out, Items.f_42416_) > 0, "слитков нет");
            // Каменный уголь должен остаться нетронутым.
            helper.m_246336_(r.count(fuel, Items.f_42413_) == 4, "каменный уголь тронут, хотя древесный "
                    + "стоит в «Выборе» выше: осталось " + r.count(fuel, Items.f_42413_) + " из 4");
            r.cleanup();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 3. Цепочка печь → верстак
    // ─────────────────────────────────────────────────────────────────────────

    /** Печь кладёт слитки в промежуточный склад, второй работник делает из них самородки. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 4800)
    public static void smelterFeedsSmithThroughStorage(GameTestHelper helper) {
        // Two workers, one per station; the second can only work once ingots reach the middle
        // chest.
        Rig r = new Rig(helper);
        r.probe("smelterFeedsSmithThroughStorage");

        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 4));
        BlockPos mid = r.chest(4, 7); // склад слитков между печью и верстаком
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 2, net.minecraft.world.level.block.Blocks.f_50094_);
        BlockPos table = r.block(7, 3, net.minecraft.world.level.block.Blocks.f_50091_);

        // The furnace half matches the first test except that its output goes to the middle chest.
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(r.workerNode(r.hire(2, 3)), f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");

        WorkNode midStore = r.storage(mid);
        r.link(f, "output", midStore, "store");

        // Верстак с рецептом железного самородка.
        WorkNode bench = r.station(table, StationKind.BENCH);
        // The recipe id in params tells the bench what to craft from the ingredients.
        bench.params.put("recipe", "minecraft:iron_nugget");
        r.work(r.workerNode(r.hire(6, 5)), bench);

        // The middle storage's take port feeds the bench ingredients directly; the bench reads a
        // place, not an item node, as the rejection test checks.
        r.link(midStore, "take", bench, "ingredients");
        r.link(bench, "output", r.storage(out), "store");

        // Success needs the whole chain: ore smelted, ingots stored, fetched by the second worker
        // and crafted into nuggets.
        r.succeedWhenHas(out, Items.f_42749_,
                "самородков нет — цепочка печь → склад → верстак не сомкнулась");
    }

    /** Выход печи подключён прямо ко входу сырья верстака, без промежуточного склада. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 4800)
    public static void smelterFeedsSmithDirectly(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("smelterFeedsSmithDirectly");

        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 2, net.minecraft.world.level.block.Blocks.f_50094_);
        BlockPos table = r.block(7, 3, net.minecraft.world.level.block.Blocks.f_50091_);

        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(r.workerNode(r.hire(2, 3)), f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");

        WorkNode bench = r.station(table, StationKind.BENCH);
        bench.params.put("recipe", "minecraft:iron_nugget");
        r.work(r.workerNode(r.hire(6, 5)), bench);

        // Here the furnace output goes straight into the bench ingredients port, with no chest in
        // between.
        r.link(f, "output", bench, "ingredients");
        r.link(bench, "output", r.storage(out), "store");

        r.succeedWhenHas(out, Items.f_42749_,
                "самородков нет — прямая связка печь → верстак не работает");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 4. Недосягаемый предмет не останавливает работу
    // ─────────────────────────────────────────────────────────────────────────

    /** Хлеб на столбе, до которого не дойти, не должен мешать плавке. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 3000)
    public static void unreachableLootDoesNotStallWork(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("unreachableLootDoesNotStallWork");

        BlockPos ore = r.chest(1, 1, new ItemStack(Items.f_151050_, 4));
        BlockPos fuel = r.chest(1, 7, new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, net.minecraft.world.level.block.Blocks.f_50094_);

        // Столб в три блока, хлеб лежит на его вершине.
        BlockPos pillar = r.feet(7, 1);
        for (int i = 0; i < 3; i++) {
            r.level.m_46597_(pillar.m_6630_(i), net.minecraft.world.level.block.Blocks.f_50652_.m_49966_());
        }
        // The item is spawned 3.1 above the pillar base, just above its third block.
        ItemEntity bread = new ItemEntity(r.level, pillar.m_123341_() + .5, pillar.m_123342_() + 3.1,
                pillar.m_123343_() + .5, new ItemStack(Items.f_42406_, 3));
        bread.m_32061_();
        bread.m_149678_();
        r.level.m_7967_(bread);

        // The furnace wiring is the same as in the first test; only the unreachable item differs.
        WorkNode w = r.workerNode(r.hire(2, 4));
        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.work(w, f);
        r.link(r.item(Items.f_151050_, r.storage(ore)), "item", f, "input");
        r.link(r.item(Items.f_42413_, r.storage(fuel)), "item", f, "fuel");
        r.link(f, "output", r.storage(out), "store");

        r.succeedWhenHas(out, Items.f_42416_,
                "слитков нет — работник залип на недосягаемом предмете");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 5. Переноска берёт только указанный предмет
    // ─────────────────────────────────────────────────────────────────────────

    /** В сундуке пшеница и камень, в схеме — только пшеница. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 1600)
    public static void haulCarriesOnlyTheNamedItem(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("haulCarriesOnlyTheNamedItem");

        BlockPos from = r.chest(1, 1, new ItemStack(Items.f_42405_, 8), new ItemStack(Items.f_42594_, 8));
        BlockPos to = r.chest(7, 7);

        // The haul station has no position and no block; it is wired to the worker the same way as
        // positioned stations.
        WorkNode haul = r.station(null, StationKind.HAUL);
        r.work(r.workerNode(r.hire(4, 4)), haul);
        // Only the grain item node exists, taken from the source chest; the stone beside it in the
        // same chest has no node.
        r.link(r.item(Items.f_42405_, r.storage(from)), "item", haul, "item");
        r.link(haul, "output", r.storage(to), "store");

        // Grain must reach the target chest and not a single stone may arrive with it.
        helper.m_177361_(() -> {
            helper.m_246336_(r.count(to, Items.f_42405_) > 0, "пшеница не перенесена");
            helper.m_246336_(r.count(to, Items.f_42594_) == 0,
                    "перенесён камень, хотя в схеме только пшеница");
            r.cleanup();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 6. Один работник, две работы
    // ─────────────────────────────────────────────────────────────────────────

    /** Работник через {@code SELECT} в режиме {@code ALL} выполняет и переноску, и плавку. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 4800)
    public static void oneWorkerServesTwoJobsInTurn(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("oneWorkerServesTwoJobsInTurn");

        BlockPos grain = r.chest(1, 1, new ItemStack(Items.f_42405_, 8));
        BlockPos barn = r.chest(1, 7);
        BlockPos ore = r.chest(7, 1, new ItemStack(Items.f_151050_, 4), new ItemStack(Items.f_42413_, 4));
        BlockPos out = r.chest(7, 7);
        BlockPos furnace = r.block(4, 4, net.minecraft.world.level.block.Blocks.f_50094_);

        // ALL-mode select on the work port type fans one worker's work out to two stations, out0
        // to the haul and out1 to the furnace.
        WorkNode jobs = r.select(PortType.WORK, WorkNode.SelectMode.ALL);
        // A single hired worker feeds in0 of the select.
        r.link(r.workerNode(r.hire(4, 2)), "work", jobs, "in0");

        WorkNode haul = r.station(null, StationKind.HAUL);
        r.link(jobs, "out0", haul, StationSpec.WORK_IN.name());
        r.link(r.item(Items.f_42405_, r.storage(grain)), "item", haul, "item");
        r.link(haul, "output", r.storage(barn), "store");

        WorkNode f = r.station(furnace, StationKind.FURNACE);
        r.link(jobs, "out1", f, StationSpec.WORK_IN.name());
        WorkNode oreStore = r.storage(ore); // один склад — и руда, и топливо
        r.link(r.item(Items.f_151050_, oreStore), "item", f, "input");
        r.link(r.item(Items.f_42413_, oreStore), "item", f, "fuel");
        r.link(f, "output", r.storage(out), "store");

        // Both jobs must have produced results in the same check, so finishing only one never
        // passes.
        helper.m_177361_(() -> {
            helper.m_246336_(r.count(barn, Items.f_42405_) > 0, "перенос не сделан");
            helper.m_246336_(r.count(out, Items.f_42416_) > 0, "плавка не сделана");
            r.cleanup();
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 7. Фермер убирает урожай в амбар
    // ─────────────────────────────────────────────────────────────────────────

    /** Спелая пшеница вокруг воды; урожай должен оказаться в амбаре. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 2400)
    public static void farmerHarvestsIntoBarn(GameTestHelper helper) {
        Rig r = new Rig(helper);
        r.probe("farmerHarvestsIntoBarn");
        // Set right after probe so the hook never drains the water placed below.
        r.farm = true;

        BlockPos barn = r.chest(7, 7);

        // Вода в центре, вокруг — пашня со спелой пшеницей.
        BlockPos center = r.feet(3, 3).m_7495_();
        r.level.m_46597_(center, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos soil = center.m_7918_(dx, 0, dz);
                r.level.m_46597_(soil, net.minecraft.world.level.block.Blocks.f_50093_.m_49966_());
                r.level.m_46597_(soil.m_7494_(),
                        net.minecraft.world.level.block.Blocks.f_50092_.m_49966_()
                                .m_61124_(net.minecraft.world.level.block.CropBlock.f_52244_, 7));
            }
        }

        // Якорь участка — пшеница рядом с водой.
        WorkNode farm = r.station(center.m_7918_(1, 1, 0), StationKind.FARM_PLOT);
        r.work(r.workerNode(r.hire(6, 3)), farm);
        // The farm's harvest port goes straight to the barn's store port.
        r.link(farm, "harvest", r.storage(barn), "store");

        r.succeedWhenHas(barn, Items.f_42405_, "урожай не сдан в амбар");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 8. Мёртвые провода отклоняются в живом графе
    // ─────────────────────────────────────────────────────────────────────────

    /** Граф отклоняет провода, по которым никто не сможет работать. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "work", m_177042_ = 40)
    public static void deadWiresAreRejectedOnTheLiveGraph(GameTestHelper helper) {
        // Expects every wire below except the first to be refused; everything is checked
        // synchronously, with no polling.
        Rig r = new Rig(helper);
        r.probe("deadWiresAreRejectedOnTheLiveGraph");

        WorkNode a = r.storage(r.chest(1, 1));
        WorkNode b = r.storage(r.chest(7, 7));

        // Склад → «Выбор» → склад без станка между ними.
        WorkNode sel = r.select(PortType.ITEM, WorkNode.SelectMode.FIRST);
        // This wire must be accepted, since link fails the test otherwise; only the onward hop is
        // expected to be refused.
        r.link(a, "take", sel, "in0");
        // Called directly so a refusal doesn't fail the test; the message is reported if the wire
        // is accepted.
        helper.m_277053_(r.g.link(r.level, sel.id, "out0", b.id, "store"),
                "склад → Выбор → склад принят — переносить некому");

        // Предмет во вход сырья верстака: этот вход принимает только место.
        WorkNode bench = r.station(r.block(4, 4, net.minecraft.world.level.block.Blocks.f_50091_), StationKind.BENCH);
        // An item node built by hand with no source wire, aimed at the bench's ingredients port.
        WorkNode it = r.g.addNode(NodeType.ITEM, 0, 0);
        it.itemId = "minecraft:iron_ingot";
        helper.m_277053_(r.g.link(r.level, it.id, "item", bench.id, "ingredients"),
                "предмет во вход сырья верстака принят — верстак читает только место");

        // Работа на станке без известного вида.
        WorkNode stone = r.g.addNode(NodeType.STATION, 0, 0);
        stone.pos = r.block(6, 2, net.minecraft.world.level.block.Blocks.f_50069_);
        WorkNode w = r.workerNode(r.hire(2, 2));
        // A worker wire to the station without a kind is expected to be refused.
        helper.m_277053_(r.g.link(r.level, w.id, "work", stone.id, StationSpec.WORK_IN.name()),
                "работа на неизвестный станок принята — её не возьмёт ни один гол");

        // Cleanup runs before success is reported, since there is no later check to do it.
        r.cleanup();
        helper.m_177412_();
    }
}
