/*
 * Runs an end-to-end production check on a real town. It picks the farthest civic town whose
 * warehouse area has never been generated, force-loads the chunks around its walls, populates
 * citizens and lets them work for WORK_TICKS ticks. It then scores the items held in workyard
 * machines plus the growth of the settlement stock. A single repeated callback drives a four-phase
 * state machine kept in one-element arrays so the lambda can change it. The forced chunks and the
 * AI LOD near hold are released at the end or, if the run stops earlier, by a delayed task just
 * before the timeout.
 */
package com.alvidor.gametest;

import com.alvidor.alife.CityWorks;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityWorkyards;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * <b>Производство города от начала до конца.</b>
 *
 * <p>Берём ещё не сгенерированный город гражданской фракции, загружаем его
 * чанки, заселяем жителями, даём смене поработать {@link #WORK_TICKS} тиков и
 * проверяем, что в машинах или на складе поселения появились предметы.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityProductionGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Length of the shift, counted from the end of phase 1; the mid-shift worker dump below uses
     * its own fixed offset of 3000.
     */
    private static final int WORK_TICKS = 6000;

    /** Фракции, чьи города годятся для проверки. */
    private static final Set<FactionId> CIVIC = Set.of(FactionId.HOLY_NATION, FactionId.UNITED_CITIES,
            FactionId.SHEK_KINGDOM, FactionId.TRADERS_GUILD);

    /**
     * The 30000-tick timeout must stay above the 29990 cleanup delay and leave room for at least
     * 400 warm-up ticks plus WORK_TICKS.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 30000)
    public static void cityProductionRunsEndToEnd(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without the active biome source there is no terrain function to locate towns, so the
        // test fails at once.
        if (bs == null) { helper.m_177284_("мир не кенши"); return; }
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        List<CitySites.City> towns = new ArrayList<>();
        // The sort that follows keys on squared distance from the origin, computed in double so
        // that a town at cx = 50000 (2.5e9 when squared) cannot overflow int; reversed, a town at
        // (3000, 0) is tried before one at (100, 100).
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) if (c.town()) towns.add(c);
        // от дальних к ближним
        towns.sort(Comparator.comparingDouble((CitySites.City c) -> (double) c.cx() * c.cx() + (double) c.cz() * c.cz())
                .reversed());
        CitySites.City city = null;
        for (CitySites.City c : towns) {
            FactionId fid = CityOwnership.currentFaction(level, c).toFactionId();
            if (!CIVIC.contains(fid)) continue;
            // нужен склад двора, которого на диске ещё нет: иначе сравнивать не с чем
            CityPlan plan0 = CityPlan.of(c, level.m_7328_());
            CityPlan.Lot wh = plan0.lotFor("yard_warehouse");
            // A town with no yard warehouse lot, or whose lot chunks are already loaded or saved,
            // is skipped; see onDisk.
            if (wh == null || onDisk(level, wh)) continue;
            city = c;
            break;
        }
        // Fails when no town passes the faction, lot and not-on-disk filters.
        if (city == null) { helper.m_177284_("нет несгенерированного города"); return; }

        final CitySites.City c = city;
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        String key = Settlement.key(c);
        // The forced area reaches 20 blocks past the wall half-extent: with cx = 100 and r = 60,
        // blocks 40..160 map through >> 4 to chunks 2..10, and >> 4 floors negative coordinates,
        // so towns on the negative side of zero are covered as well.
        int r = plan.wallHalfExtent() + 20;
        List<ChunkPos> forced = new ArrayList<>();
        // держим чанки города принудительно загруженными на время теста
        for (int cx = (c.cx() - r) >> 4; cx <= (c.cx() + r) >> 4; cx++)
            for (int cz = (c.cz() - r) >> 4; cz <= (c.cz() + r) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new ChunkPos(cx, cz));
            }
        // Time is set to 1000 here and set back to 1000 in phases 1 and 2, so the whole run stays
        // in daytime.
        level.m_8615_(1000L);

        long start = level.m_46467_();
        // 0 — ждём чанки и заселяем, 1 — снимок склада, 2 — производство, 3 — учёт
        int[] phase = {0};
        // Counts populate attempts that still found fewer than five residents; after 20 the test
        // moves on with whatever population exists.
        int[] populateTries = {0};
        // Records whether testNearHold is active, so testNearRelease runs once, whether the final
        // phase or the timeout task reaches it first.
        boolean[] near = {false};
        // снимаем удержание и принудительную загрузку чанков перед таймаутом, если тест упал раньше
        helper.m_177306_(29990L, () -> {
            // Chunks are unforced here only below phase 3, because phase 3 unforces them itself.
            if (phase[0] < 3) for (ChunkPos cp : forced) level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            if (near[0]) { near[0] = false; AiLodBudget.testNearRelease(); }
        });
        long[] workStart = {0}; // кадр перехода в фазу производства
        StringBuilder log = new StringBuilder("\n[производство] ").append(c.name()).append('\n');
        // склад поселения до смены
        Map<String, Integer> before = new TreeMap<>();

        // Phases 0 and 1 return right after switching, so the next phase begins on a later call;
        // phase 2 falls straight through into scoring.
        helper.m_177423_(() -> {
            long now = level.m_46467_();
            if (phase[0] == 0) {
                // The forced chunks get 100 ticks first; after that, every one of them must pass
                // both readiness checks or this call waits.
                if (now - start < 100) return;
                for (ChunkPos cp : forced) {
                    if (!level.m_183438_(cp.m_45588_()) || !level.m_143319_(cp.m_45588_())) return;
                }
                if (!near[0]) { near[0] = true; AiLodBudget.testNearHold(); }
                CityCitizenDirector.debugPopulateOnce(level, c);
                // Population is retried on every call until five citizens are found or
                // populateTries reaches 20: tries 1 to 19 return early, and the 20th proceeds even
                // with fewer residents.
                if (residents(level, c, key).size() < 5 && ++populateTries[0] < 20) return;
                phase[0] = 1;
                return;
            }
            if (phase[0] == 1) {
                // Waits until 400 ticks after start, then runs one CityWorks pass so that work is
                // assigned before the counts and the stock are logged.
                if (now - start < 400) return;
                level.m_8615_(1000L);
                CityWorks.tick(level, c, plan);
                List<KenshiMobBase> residents = residents(level, c, key);
                int workers = 0;
                for (KenshiMobBase m : residents)
                    if (key.equals(m.brain().workCity())) workers++;
                WorkGraph.Graph g = WorkGraph.get(level).peek(WorkSite.cityId(key));
                Settlement s = WorldSim.get(level).settlement(c);
                log.append(String.format("  жителей-граждан %d, назначено рабочих %d; станки: буров %d, карьеров %d, печей %d, верстаков %d, полей %d%n",
                        residents.size(), workers, s.drills, s.quarries, s.furnaces, s.benches, s.farms));
                log.append("  граф: ").append(g == null ? "НЕТ"
                        : g.nodes().size() + " нод, " + g.links().size() + " проводов").append('\n');
                log.append("  склад: ").append(s.stock.view()).append('\n');
                // This snapshot is the baseline for the phase 3 delta; clearing the map first
                // keeps it limited to this moment.
                before.clear(); before.putAll(s.stock.view());
                workStart[0] = now;
                phase[0] = 2;
                return;
            }
            if (phase[0] == 2) {
                // на середине смены — отладочный снимок рабочих
                if (now - workStart[0] == 3000) {
                    // At exactly 3000 ticks into the shift, the assigned workers are inspected and
                    // up to four of them are logged with their running goals, flags, alarm state
                    // and time of day.
                    int shown = 0;
                    for (KenshiMobBase m : residents(level, c, key)) {
                        if (!key.equals(m.brain().workCity())) continue;
                        StringBuilder running = new StringBuilder();
                        // Only goals ending in the running marker are kept, each cut before its
                        // bracketed part; Math.max(0, ...) turns a missing " [" (index -1) into an
                        // empty prefix instead of an exception.
                        for (String gl : m.debugGoals())
                            if (gl.endsWith("←ИДЁТ")) running.append(gl, 0, Math.max(0, gl.indexOf(" ["))).append("; ");
                        if (shown++ < 4) {
                            boolean worker = WorkSite.isWorker(m, level);
                            boolean driven = WorkDispatch.isDriven(m, level);
                            log.append("  рабочий ").append(m.m_7755_().getString()).append(" @ ").append(m.m_20183_().m_123344_())
                                .append(": ").append(running)
                                .append(" | isWorker=").append(worker).append(" driven=").append(driven)
                                .append(" alarmed=").append(m.isAlarmed()).append(" day=")
                                .append(level.m_46468_() % 24000L).append('\n');
                            for (String line : m.work.describe(now)) log.append("      ").append(line).append('\n');
                        }
                    }
                }
                // не даём наступить ночи
                if (level.m_46468_() % 24000L > 11000) level.m_8615_(1000L);
                // The shift ends once WORK_TICKS ticks have passed since workStart.
                if (now - workStart[0] < WORK_TICKS) return;
                // Phase 3 is set before scoring, so the timeout task will not unforce chunks that
                // are unforced below.
                phase[0] = 3;
                // предметы в машинах (у печей — слот выхода) и в сундуках дворов
                int machineItems = 0, chestItems = 0;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                // Each workyard lot is scanned over its x/z bounds and 19 layers, from flatY - 8
                // to flatY + 10. Machines count all slots and furnaces only slot 2. Any other
                // container counts toward chestItems, which is logged but not added to produced.
                for (CityPlan.Lot lot : plan.lots) {
                    if (!CityWorkyards.is(lot.building())) continue;
                    for (int x = lot.x0(); x <= lot.x1(); x++)
                     for (int z = lot.z0(); z <= lot.z1(); z++)
                      for (int y = c.flatY() - 8; y <= c.flatY() + 10; y++) {
                        p.m_122178_(x, y, z);
                        BlockEntity be = level.m_7702_(p);
                        if (be instanceof AbstractMachineBlockEntity mb)
                            for (int i = 0; i < mb.m_6643_(); i++) machineItems += mb.m_8020_(i).m_41613_();
                        else if (be instanceof AbstractFurnaceBlockEntity fb) machineItems += fb.m_8020_(2).m_41613_();
                        else if (be instanceof Container ct) for (int i = 0; i < ct.m_6643_(); i++) chestItems += ct.m_8020_(i).m_41613_();
                      }
                }
                // A forced CityWorks pass runs before the stock is read, so the stock read next
                // already reflects that pass.
                CityWorks.debugForcePass(level, c, plan);
                Settlement s = WorldSim.get(level).settlement(c);
                Map<String, Integer> delta = new TreeMap<>();
                // The delta is current stock minus the phase 1 snapshot, with zero entries
                // dropped: iron 5 → 8 and coal 2 → 0 give {coal=-2, iron=3}.
                for (Map.Entry<String, Integer> e : s.stock.view().entrySet()) delta.merge(e.getKey(), e.getValue(), Integer::sum);
                for (Map.Entry<String, Integer> e : before.entrySet()) delta.merge(e.getKey(), -e.getValue(), Integer::sum);
                delta.values().removeIf(v -> v == 0);
                log.append(String.format("  через %d тиков: в машинах %d предметов, в сундуках дворов %d; прирост склада: %s%n",
                        WORK_TICKS, machineItems, chestItems, delta));
                // произведено: предметы в машинах плюс прирост склада
                int produced = machineItems;
                // Only positive deltas count, so consumed inputs never lower the score; in the
                // example, produced is machineItems + 3.
                for (int v : delta.values()) if (v > 0) produced += v;
                // Cleanup runs before the pass or fail call, so neither outcome leaves forced
                // chunks or the LOD hold behind.
                for (ChunkPos cp : forced) level.m_8602_(cp.f_45578_, cp.f_45579_, false);
                if (near[0]) { near[0] = false; AiLodBudget.testNearRelease(); }
                System.out.println(log);
                if (produced <= 0) {
                    helper.m_177284_("за смену город ничего не произвёл" + log);
                    return;
                }
                helper.m_177412_();
            }
        });
    }

    /**
     * Finds living citizens of the settlement in a box that reaches radius + 16 blocks from the
     * town centre and spans the full build height. They are filtered by the CITIZEN role and by a
     * guard home equal to the settlement key.
     */
    static List<KenshiMobBase> residents(ServerLevel level, CitySites.City c, String key) {
        int r = c.radius() + 16;
        return level.m_6443_(KenshiMobBase.class,
                new AABB(c.cx() - r, level.m_141937_(), c.cz() - r, c.cx() + r, level.m_151558_(), c.cz() + r),
                m -> m.m_6084_() && m.brain().role() == BehaviorRole.CITIZEN
                        && key.equals(m.brain().guardHome()));
    }

    /** Был ли участок уже в мире: загружен сейчас или сохранён на диске. */
    static boolean onDisk(ServerLevel level, CityPlan.Lot lot) {
        // Walks every chunk that the lot's x/z bounds touch; one loaded or saved chunk is enough
        // to return true.
        for (int cx = lot.x0() >> 4; cx <= lot.x1() >> 4; cx++)
            for (int cz = lot.z0() >> 4; cz <= lot.z1() >> 4; cz++) {
                if (level.m_7232_(cx, cz)) return true; // уже загружен
                // Reads the stored chunk through the chunk map and blocks on join until the read
                // finishes; a present result means the chunk was saved.
                if (level.m_7726_().f_8325_.m_223454_(new ChunkPos(cx, cz)).join().isPresent()) return true;
            }
        return false;
    }
}
