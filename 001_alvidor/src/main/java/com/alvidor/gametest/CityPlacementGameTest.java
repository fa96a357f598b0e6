/*
 * Measures, over three world seeds, how generated towns sit on the terrain and what their plans
 * contain, and fails a test when an aggregate median or count crosses a fixed threshold. For each
 * seed a test builds a terrain density function, lists sites through CitySites.named and keeps
 * only those whose town() is true; four of the five tests then build a CityPlan with CityPlan.of
 * and sample points on a grid around the centre. Per-seed lines and a total line are gathered in a
 * StringBuilder, printed, and appended to the failure messages. The tests share only the
 * constants, and the street test uses isRoad as its zone predicate.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Замеры посадки городов на рельеф: высота, поверхность, улицы, застройка и ров.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityPlacementGameTest {

    /**
     * Template name given to every test annotation in this class.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Surface heights below this value count as water under a town, and the centre-probe control
     * never uses a height lower than this.
     */
    private static final int WET_Y = 65;

    /**
     * Every test loops over these same seeds, so the totals combine cities from all three worlds.
     */
    private static final long[] SEEDS = {1L, 12345L, 987654321L};

    /** Расхождение чашки с землёй по пятну, медиана в блоках. */
    private static final int MAX_MEDIAN_CUT = 5;

    /** Доля городов с водой под пятном, в процентах. */
    private static final int MAX_WET_PCT = 40;

    /** Расхождение поверхности города с землёй, медиана в блоках. */
    private static final int MAX_SURFACE_CUT = 4;

    /**
     * Compares the town's flatY with the ground sampled across its footprint, and checks that this
     * beats a single centre probe.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void cityHeightFollowsGroundUnderIt(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер посадки городов]\n");

        // allCuts holds one median per town across all seeds, and centreCuts holds the matching
        // median for the centre-probe rule, so the two lists stay the same length.
        List<Integer> allCuts = new ArrayList<>();
        List<Integer> centreCuts = new ArrayList<>();   // контроль: высота по одной пробе в центре
        int wetCities = 0;
        int cities = 0;

        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(0L, 768);
            // Only sites whose town() is true are measured below.
            List<CitySites.City> named = CitySites.named(seed, tdf);

            int seedWet = 0;
            List<Integer> seedCuts = new ArrayList<>();
            for (CitySites.City c : named) {
                if (!c.town()) continue;
                int r = c.radius();
                List<Integer> diffs = new ArrayList<>();
                int wet = 0;
                // Samples a 5 by 5 grid spanning the square from cx-r to cx+r. Because the
                // expression is evaluated as (i*2*r)/4 - r, r = 40 gives offsets -40, -20, 0, 20
                // and 40, while r = 10 gives -10, -5, 0, 5 and 10.
                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 5; j++) {
                        int sx = c.cx() + i * 2 * r / 4 - r;
                        int sz = c.cz() + j * 2 * r / 4 - r;
                        int g = tdf.surfaceHeightAt(sx, sz);
                        // A town counts as wet once at least one of its 25 samples lies below
                        // WET_Y.
                        if (g < WET_Y) wet++;
                        diffs.add(Math.abs(c.flatY() - g));
                    }
                Collections.sort(diffs);
                // Takes the median of the 25 sorted differences, which is index 12, the 13th
                // smallest.
                int cut = diffs.get(diffs.size() / 2);
                seedCuts.add(cut);
                allCuts.add(cut);
                cities++;

                // контроль: высота одной пробы в центре от поверхности
                int centreY = Math.max(tdf.surfaceHeightAt(c.cx(), c.cz()), WET_Y);
                List<Integer> od = new ArrayList<>();
                // Uses the same 25 sample points as the main measurement, so the two medians
                // compare like with like.
                for (int i = 0; i < 5; i++)
                    for (int j = 0; j < 5; j++)
                        od.add(Math.abs(centreY
                                - tdf.surfaceHeightAt(c.cx() + i * 2 * r / 4 - r,
                                                      c.cz() + j * 2 * r / 4 - r)));
                Collections.sort(od);
                centreCuts.add(od.get(od.size() / 2));

                if (wet > 0) {
                    seedWet++;
                    wetCities++;
                }
            }

            Collections.sort(seedCuts);
            // A seed with no towns logs 0 for both values and does not throw.
            int med = seedCuts.isEmpty() ? 0 : seedCuts.get(seedCuts.size() / 2);
            int worst = seedCuts.isEmpty() ? 0 : seedCuts.get(seedCuts.size() - 1);
            log.append(String.format(Locale.ROOT,
                    "  сид %-12d городов %2d | расхождение с землёй: медиана %2d, худший %3d | в воде %d%n",
                    seed, seedCuts.size(), med, worst, seedWet));
        }

        // Precondition: all seeds together must yield at least 30 towns before the thresholds are
        // checked.
        helper.m_246336_(cities >= 30,
                "ПРЕДУСЛОВИЕ: городов слишком мало для замера (" + cities + ") — мерить нечего");

        Collections.sort(allCuts);
        int median = allCuts.get(allCuts.size() / 2);
        // The 90th percentile index is (int)(size*0.9); for 30 towns that is index 27.
        int p90 = allCuts.get((int) (allCuts.size() * 0.9));

        log.append(String.format(Locale.ROOT,
                "  ИТОГО: %d городов, расхождение медиана %d, p90 %d, городов с водой под пятном %d%n",
                cities, median, p90, wetCities));
        System.out.println(log);

        // контроль на том же рельефе: высота по одной пробе в центре
        Collections.sort(centreCuts);
        int centreMedian = centreCuts.get(centreCuts.size() / 2);
        log.append(String.format(Locale.ROOT,
                "  контроль (высота по одной пробе в центре, тот же рельеф): медиана %d%n",
                centreMedian));
        // Percentage by integer division: 7 wet towns out of 40 gives 17.
        int wetPct = wetCities * 100 / cities;

        // главное: по пятну садится лучше, чем по одной пробе в центре
        double meanNew = allCuts.stream().mapToInt(Integer::intValue).average().orElse(0);
        double meanOld = centreCuts.stream().mapToInt(Integer::intValue).average().orElse(0);
        log.append(String.format(Locale.ROOT,
                "  правило высоты: по пятну %.2f против пробы в центре %.2f%n",
                meanNew, meanOld));
        helper.m_246336_(meanNew < meanOld,
                String.format(Locale.ROOT,
                "высота по пятну не лучше одной пробы в центре: %.2f против %.2f%s",
                meanNew, meanOld, log));

        helper.m_246336_(median <= MAX_MEDIAN_CUT,
                "город стоит слишком далеко от своей земли: медиана расхождения "
                        + median + " при пороге " + MAX_MEDIAN_CUT + log);

        helper.m_246336_(wetPct <= MAX_WET_PCT,
                "городов с водой под застройкой " + wetPct + "% при пороге "
                        + MAX_WET_PCT + "%" + log);

        helper.m_177412_();
    }

    /**
     * Поверхность города внутри обода должна следовать рельефу под ней.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void citySurfaceFollowsTerrain(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер поверхности города]\n");
        List<Integer> all = new ArrayList<>();
        int cities = 0;
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(0L, 768);
            List<Integer> seedCuts = new ArrayList<>();
            for (CitySites.City c : CitySites.named(seed, tdf)) {
                if (!c.town()) continue;
                CityPlan plan = CityPlan.of(c, seed);
                int r = c.radius();
                List<Integer> d = new ArrayList<>();
                // Samples a 13 by 13 grid across the bounding square. With r = 60 the points are
                // 10 blocks apart, and points where distOut is positive are skipped.
                for (int i = 0; i <= 12; i++)
                    for (int j = 0; j <= 12; j++) {
                        int x = c.cx() + i * 2 * r / 12 - r;
                        int z = c.cz() + j * 2 * r / 12 - r;
                        if (plan.distOut(x, z) > 0) continue;   // только внутри обода
                        int planned = c.flatY() + plan.relief(x, z);
                        d.add(Math.abs(planned - tdf.surfaceHeightAt(x, z)));
                    }
                // A town with no sample inside its rim adds nothing and is not counted.
                if (d.isEmpty()) continue;
                Collections.sort(d);
                seedCuts.add(d.get(d.size() / 2));
                all.add(d.get(d.size() / 2));
                cities++;
            }
            Collections.sort(seedCuts);
            log.append(String.format(Locale.ROOT,
                    "  сид %-12d городов %2d | поверхность против земли: медиана %2d, худший %3d%n",
                    seed, seedCuts.size(), seedCuts.get(seedCuts.size() / 2),
                    seedCuts.get(seedCuts.size() - 1)));
        }
        // Same 30-town precondition as the height test, checked before the median is taken.
        helper.m_246336_(cities >= 30, "ПРЕДУСЛОВИЕ: городов мало (" + cities + ")");
        Collections.sort(all);
        int median = all.get(all.size() / 2);
        int p90 = all.get((int) (all.size() * 0.9));
        log.append(String.format(Locale.ROOT,
                "  ИТОГО: %d городов, медиана %d, p90 %d%n",
                cities, median, p90));
        System.out.println(log);
        helper.m_246336_(median <= MAX_SURFACE_CUT,
                "поверхность города расходится с землёй на " + median
                        + " при пороге " + MAX_SURFACE_CUT + log);
        helper.m_177412_();
    }


    /** До ближайшей своей дороги, блоков. */
    private static final int MAX_WALK_TO_ROAD = 12;

    /**
     * Медиана пути от точки внутри города до ближайшей улицы, площади или ворот.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void streetsAreReachable(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер читаемости улиц]\n");
        List<Integer> all = new ArrayList<>();
        List<Integer> shares = new ArrayList<>();
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(0L, 768);
            List<Integer> med = new ArrayList<>();
            for (CitySites.City c : CitySites.named(seed, tdf)) {
                if (!c.town()) continue;
                CityPlan plan = CityPlan.of(c, seed);
                int r = c.radius();
                // The sampling grid and the ring search both use this step, so every distance is a
                // multiple of 4.
                int step = 4;
                List<Integer> d = new ArrayList<>();
                int road = 0, inside = 0;
                for (int x = c.cx() - r; x <= c.cx() + r; x += step)
                    for (int z = c.cz() - r; z <= c.cz() + r; z += step) {
                        if (plan.distOut(x, z) > 0) continue;
                        inside++;
                        if (isRoad(plan, x, z)) {
                            road++;
                            d.add(0);
                            continue;
                        }
                        // 64 is both the search cap and the result when no road is found, so a
                        // point far from any road counts as 64.
                        int best = 64;
                        // Searches outward in square rings: for each radius from 4 up to 64, it
                        // tests points along all four sides of the square at that Chebyshev
                        // distance, 4 blocks apart, and stops at the first ring that contains a
                        // road.
                        for (int rad = step; rad <= 64 && best == 64; rad += step)
                            for (int a = -rad; a <= rad && best == 64; a += step)
                                if (isRoad(plan, x + a, z - rad)
                                        || isRoad(plan, x + a, z + rad)
                                        || isRoad(plan, x - rad, z + a)
                                        || isRoad(plan, x + rad, z + a))
                                    best = rad;
                        d.add(best);
                    }
                // Towns with fewer than 20 inside samples are left out of the street median and
                // the road share.
                if (d.size() < 20) continue;
                Collections.sort(d);
                med.add(d.get(d.size() / 2));
                all.add(d.get(d.size() / 2));
                // Road share as an integer percentage, so 30 road samples out of 120 inside
                // samples gives 25.
                if (inside > 0) shares.add(road * 100 / inside);
            }
            Collections.sort(med);
            log.append(String.format(Locale.ROOT,
                    "  сид %-12d городов %2d | до дороги: медиана %2d блоков, худший %3d%n",
                    seed, med.size(), med.get(med.size() / 2), med.get(med.size() - 1)));
        }
        Collections.sort(all);
        Collections.sort(shares);
        int median = all.get(all.size() / 2);
        int p90 = all.get((int) (all.size() * 0.9));
        log.append(String.format(Locale.ROOT,
                "  ИТОГО: медиана пути до дороги %d, p90 %d, доля улиц в городе %d%%%n",
                median, p90, shares.get(shares.size() / 2)));
        System.out.println(log);
        helper.m_246336_(median <= MAX_WALK_TO_ROAD,
                "до дороги идти " + median + " блоков при пороге " + MAX_WALK_TO_ROAD + log);
        helper.m_177412_();
    }

    /**
     * True for the three zone kinds this test treats as walkable ways.
     */
    private static boolean isRoad(CityPlan p, int x, int z) {
        CityPlan.Zone zn = p.zoneAt(x, z);
        return zn == CityPlan.Zone.STREET || zn == CityPlan.Zone.PLAZA
                || zn == CityPlan.Zone.GATE;
    }

    /**
     * Замер реальных построек: доля застроенной площади, казарма в каждом
     * городе и число домов в самом бедном городе.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void citiesAreDenseAndHaveBarracks(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер плотности и казарм]\n");
        int cities = 0;
        int withBarak = 0;
        int withTower = 0;
        List<Integer> fillPct = new ArrayList<>();
        List<Integer> lotCounts = new ArrayList<>();
        String hubLine = "  Хаб: не найден";

        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(0L, 768);
            for (CitySites.City c : CitySites.named(seed, tdf)) {
                if (!c.town()) continue;
                CityPlan plan = CityPlan.of(c, seed);
                cities++;

                // реальные постройки: только те лоты, которые wouldBuild поставит
                long built = 0;
                int realLots = 0;
                boolean barak = false, tower = false;
                for (CityPlan.Lot l : plan.lots) {
                    if (!CityBuildingsFeature.wouldBuild(helper.m_177100_(), l,
                            c.faction().toFactionId())) continue;
                    realLots++;
                    // Lot bounds are inclusive, so x0 = 10 and x1 = 14 span 5 blocks. The product
                    // is cast to long so that summing many lots cannot overflow an int.
                    built += (long) (l.x1() - l.x0() + 1) * (l.z1() - l.z0() + 1);
                    // Barracks and towers are found by substring matching on the string form of
                    // building().
                    String id = String.valueOf(l.building());
                    if (id.contains("barak")) barak = true;
                    if (id.contains("tower")) tower = true;
                }
                if (barak) withBarak++;
                if (tower) withTower++;
                lotCounts.add(realLots);

                // площадь внутри обода: выборка с шагом 2, одна проба на 4 блока
                int r = c.radius();
                int inside = 0;
                for (int x = c.cx() - r; x <= c.cx() + r; x += 2)
                    for (int z = c.cz() - r; z <= c.cz() + r; z += 2)
                        if (plan.distOut(x, z) == 0) inside++;
                // Each sample stands for a 2 by 2 cell, so 1200 inside samples give 4800 blocks. A
                // built area of 1500 blocks then gives 1500*100/4800 = 31 percent.
                int area = inside * 4;
                int pct = area > 0 ? (int) (built * 100 / area) : 0;
                fillPct.add(pct);

                // The hub summary is taken only from the first seed, from the first town on that
                // seed whose lower-cased name contains hub.
                if (seed == SEEDS[0] && c.name().toLowerCase(Locale.ROOT).contains("hub"))
                    hubLine = String.format(Locale.ROOT,
                            "  Хаб: домов %d (лотов в плане %d), застроено %d%%, казарма %s, башня %s",
                            realLots, plan.lots.size(), pct, barak ? "ЕСТЬ" : "НЕТ", tower ? "есть" : "нет");
            }
        }

        Collections.sort(fillPct);
        Collections.sort(lotCounts);
        log.append(String.format(Locale.ROOT,
                "  городов %d | застроено: медиана %d%%, p10 %d%%, p90 %d%%%n"
                        + "  ДОМОВ на город (реально встающих): медиана %d, минимум %d%n"
                        + "  с казармой %d%% | с башней %d%%%n%s%n",
                cities, fillPct.get(fillPct.size() / 2), fillPct.get(fillPct.size() / 10),
                fillPct.get(fillPct.size() * 9 / 10), lotCounts.get(lotCounts.size() / 2),
                lotCounts.get(0), withBarak * 100 / cities, withTower * 100 / cities, hubLine));
        System.out.println(log);

        // Every measured town must have at least one accepted barracks lot.
        helper.m_246336_(withBarak == cities,
                "казарма есть не у всех городов: " + withBarak + " из " + cities
                        + " — закон в городе держится на ней" + log);
        int medianFill = fillPct.get(fillPct.size() / 2);
        // The median built-up share must be at least 25 percent, and the poorest town must have at
        // least 4 accepted lots.
        helper.m_246336_(medianFill >= 25,
                "город застроен на " + medianFill + "% — пустырь за стеной" + log);
        helper.m_246336_(lotCounts.get(0) >= 4,
                "у самого бедного города всего " + lotCounts.get(0) + " построек" + log);
        helper.m_177412_();
    }

    /**
     * Ров кольцом вокруг города, у каждых ворот мост через ров.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void moatRingsCityAndGatesHaveBridges(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер рва и мостов]\n");
        int cities = 0, gatesTotal = 0, gatesNoBridge = 0, broken = 0;
        long ditch = 0, berm = 0, bridge = 0;
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(0L, 768);
            for (CitySites.City c : CitySites.named(seed, tdf)) {
                if (!c.town()) continue;
                CityPlan plan = CityPlan.of(c, seed);
                cities++;

                for (CityPlan.Gate g : plan.gates) {
                    gatesTotal++;
                    boolean ok = true;               // нет ли рва на пути из ворот
                    // Walks 12 to 25 blocks out from the gate along g.dir(). A DITCH cell anywhere
                    // on that path counts the gate as having no bridge.
                    for (int d = 12; d < 26; d++) {
                        int x = g.x() + g.dir().m_122429_() * d;
                        int z = g.z() + g.dir().m_122431_() * d;
                        if (plan.moatAt(x, z) == CityPlan.Moat.DITCH) { ok = false; break; }
                    }
                    if (!ok) gatesNoBridge++;
                }

                // Ray length covers the radius plus 12 and 14 blocks, times 1.6. For a radius of
                // 50 that is (76*1.6), truncated to 121.
                int r = (int) ((c.radius() + 12 + 14) * 1.6);
                boolean gap = false;
                // Casts 120 rays, one every 3 degrees, and rounds each step to a block. One ray
                // that meets neither DITCH nor BRIDGE marks the ring as broken, and the remaining
                // rays are not cast.
                for (int a = 0; a < 360; a += 3) {
                    double rad = Math.toRadians(a);
                    boolean found = false;
                    for (int d = 0; d <= r && !found; d++) {
                        int x = c.cx() + (int) Math.round(Math.cos(rad) * d);
                        int z = c.cz() + (int) Math.round(Math.sin(rad) * d);
                        CityPlan.Moat m = plan.moatAt(x, z);
                        if (m == CityPlan.Moat.DITCH || m == CityPlan.Moat.BRIDGE) found = true;
                    }
                    if (!found) { gap = true; break; }
                }
                if (gap) broken++;

                // Tallies moat cell kinds on a 3-block grid reaching 24 blocks past the radius.
                // Any other moatAt value is ignored.
                int rr = c.radius() + 24;
                for (int x = c.cx() - rr; x <= c.cx() + rr; x += 3)
                    for (int z = c.cz() - rr; z <= c.cz() + rr; z += 3)
                        switch (plan.moatAt(x, z)) {
                            case DITCH -> ditch++;
                            case BERM -> berm++;
                            case BRIDGE -> bridge++;
                            default -> { }
                        }
            }
        }
        log.append(String.format(Locale.ROOT,
                "  городов %d, ворот %d | без моста %d | разрыв кольца у %d городов%n"
                        + "  клеток (шаг 3): ров %d, вал %d, мост %d%n",
                cities, gatesTotal, gatesNoBridge, broken, ditch, berm, bridge));
        System.out.println(log);
        // Ditch, berm and bridge counts are summed over all towns and seeds, so each kind only has
        // to appear once.
        helper.m_246336_(ditch > 0 && berm > 0 && bridge > 0,
                "рва/вала/моста нет вовсе — геометрия не сработала" + log);
        helper.m_246336_(gatesNoBridge == 0,
                "у " + gatesNoBridge + " ворот ров не разорван мостом:"
                        + " из ворот выходишь в яму" + log);
        helper.m_246336_(broken == 0,
                "у " + broken + " городов кольцо рва разорвано — город обходят сбоку" + log);
        helper.m_177412_();
    }
}
