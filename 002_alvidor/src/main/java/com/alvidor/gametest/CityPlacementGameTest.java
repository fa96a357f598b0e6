/*
 * Measures, over three seeds, how well generated towns sit on the terrain, how reachable their
 * streets are, how densely they are built and whether villages get production yards. Each test
 * loops over SEEDS and builds a new KenshiTerrainDensityFunction with argument 0L, so the terrain
 * is the same for every seed and only the city and village layouts change. Each test samples a
 * grid of points per town, reduces them to a median per town, and prints a per-seed and total log.
 * The test then passes threshold checks to helper.m_246336_ with the log appended, and calls
 * helper.m_177412_ last.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Замеры посадки, поверхности, улиц и застройки городов и сёл по нескольким сидам.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityPlacementGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** Земля ниже этой высоты считается под водой. */
    private static final int WET_Y = 65;

    /** Сиды, по которым раскладываются города. */
    private static final long[] SEEDS = {1L, 12_345L, 987_654_321L};

    /** Пороги замеров. */
    private static final int MAX_MEDIAN_CUT = 5;
    /**
     * Percentage of measured towns with at least one of their 25 ground samples below WET_Y, not
     * the percentage of sampled ground.
     */
    private static final int MAX_WET_PCT = 40;
    /**
     * Upper bound on the median gap in blocks between the planned town surface and the terrain.
     */
    private static final int MAX_SURFACE_CUT = 4;
    /**
     * Upper bound on the median ring radius in blocks at which citySurfaceFollowsTerrain's
     * neighbour test, streetsAreReachable, finds a road.
     */
    private static final int MAX_WALK_TO_ROAD = 12;

    /**
     * Compares each town's flatY with the terrain under a 5x5 grid spanning its radius. It also
     * builds a control that uses the single terrain height at the town centre, and requires flatY
     * to beat that control on average.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void cityHeightFollowsGroundUnderIt(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер посадки городов]\n");
        java.util.List<Integer> allCuts = new java.util.ArrayList<>();
        java.util.List<Integer> centreCuts = new java.util.ArrayList<>();
        int wetCities = 0, cities = 0;

        for (long seed : SEEDS) {
            // Argument 0L is fixed, not the loop seed, so every seed is measured against the same
            // terrain.
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, 768);
            java.util.List<com.alvidor.worldgen.city.CitySites.City> named =
                    com.alvidor.worldgen.city.CitySites.named(seed, tdf);

            int seedWet = 0;
            java.util.List<Integer> seedCuts = new java.util.ArrayList<>();
            for (var c : named) {
                // Only towns for which townLayout is true are measured; the others are not counted
                // in cities.
                if (!com.alvidor.worldgen.city.CityLook.townLayout(c)) continue;
                int r = c.radius();
                java.util.List<Integer> diffs = new java.util.ArrayList<>();
                int wet = 0;
                for (int i = 0; i < 5; i++) {
                    // Offsets run from -r to +r in quarter steps, multiplied before dividing. For
                    // r = 30 they are -30, -15, 0, 15, 30, because 1*60/4 = 15 and 3*60/4 = 45.
                    int sx = c.cx() + i * 2 * r / 4 - r;
                    for (int j = 0; j < 5; j++) {
                        int sz = c.cz() + j * 2 * r / 4 - r;
                        int g = tdf.surfaceHeightAt(sx, sz);
                        // One wet sample is enough to mark the whole town as wet at the end of the
                        // loop.
                        if (g < WET_Y) wet++;
                        diffs.add(Math.abs(c.flatY() - g));
                    }
                }
                java.util.Collections.sort(diffs);
                // With 25 samples, size/2 = 12 is the exact middle element of the sorted list.
                int cut = diffs.get(diffs.size() / 2);
                seedCuts.add(cut);
                allCuts.add(cut);
                cities++;

                // то же — по одной пробе высоты в центре
                int centreY = Math.max(tdf.surfaceHeightAt(c.cx(), c.cz()), WET_Y);
                java.util.List<Integer> od = new java.util.ArrayList<>();
                for (int i = 0; i < 5; i++) {
                    int sx = c.cx() + i * 2 * r / 4 - r;
                    for (int j = 0; j < 5; j++) {
                        int oy = tdf.surfaceHeightAt(sx, c.cz() + j * 2 * r / 4 - r);
                        od.add(Math.abs(centreY - oy));
                    }
                }
                java.util.Collections.sort(od);
                centreCuts.add(od.get(od.size() / 2));

                if (wet > 0) { seedWet++; wetCities++; }
            }
            java.util.Collections.sort(seedCuts);
            // Guards the per-seed log line against a seed with no measured towns.
            int med = seedCuts.isEmpty() ? 0 : seedCuts.get(seedCuts.size() / 2);
            int worst = seedCuts.isEmpty() ? 0 : seedCuts.get(seedCuts.size() - 1);
            log.append(String.format(java.util.Locale.ROOT,
                    "  сид %-12d городов %2d | расхождение с землёй: медиана %2d, худший %3d | в воде %d%n",
                    seed, seedCuts.size(), med, worst, seedWet));
        }
        // At least 30 measured towns are required over all seeds. The median, p90 and percentage
        // steps below read from these lists and divide by cities.
        helper.m_246336_(cities >= 30,
                "ПРЕДУСЛОВИЕ: городов слишком мало для замера (" + cities + ") — мерить нечего");
        java.util.Collections.sort(allCuts);
        int median = allCuts.get(allCuts.size() / 2);
        // The p90 index is truncated, so 40 towns give index 36.
        int p90    = allCuts.get((int)(allCuts.size() * 0.9));
        log.append(String.format(java.util.Locale.ROOT,
                "  ИТОГО: %d городов, расхождение медиана %d, p90 %d, городов с водой под пятном %d%n",
                cities, median, p90, wetCities));
        // The log is printed here. The control and mean lines appended after this point appear
        // only in the messages passed to the checks.
        System.out.println(log);

        java.util.Collections.sort(centreCuts);
        int centreMedian = centreCuts.get(centreCuts.size() / 2);
        log.append(String.format(java.util.Locale.ROOT,
                "  контроль (высота по одной пробе в центре, тот же рельеф): медиана %d%n", centreMedian));

        // Integer percentage, truncated: 7 wet towns out of 45 gives 15.
        int wetPct = wetCities * 100 / cities;
        double meanNew = allCuts.stream().mapToInt(Integer::intValue).average().orElse(0);
        double meanOld = centreCuts.stream().mapToInt(Integer::intValue).average().orElse(0);
        log.append(String.format(java.util.Locale.ROOT,
                "  правило высоты: по пятну %.2f против пробы в центре %.2f%n", meanNew, meanOld));
        // Means of the per-town medians are compared, and the condition is strict. Equal means do
        // not satisfy it.
        helper.m_246336_(meanNew < meanOld,
                String.format(java.util.Locale.ROOT,
                        "высота по пятну не лучше одной пробы в центре: %.2f против %.2f%s",
                        meanNew, meanOld, log));

        helper.m_246336_(median <= MAX_MEDIAN_CUT,
                "город стоит слишком далеко от своей земли: медиана расхождения "
                        + median + " при пороге " + MAX_MEDIAN_CUT + log);
        helper.m_246336_(wetPct <= MAX_WET_PCT,
                "городов с водой под застройкой " + wetPct
                        + "% при пороге " + MAX_WET_PCT + "%" + log);
        helper.m_177412_();
    }

    /**
     * Расхождение плановой поверхности города (высота пола плюс рельеф плана) с землёй.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void citySurfaceFollowsTerrain(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер поверхности города]\n");
        java.util.List<Integer> all = new java.util.ArrayList<>();
        int cities = 0;
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, 768);
            java.util.List<Integer> seedCuts = new java.util.ArrayList<>();
            for (var c : com.alvidor.worldgen.city.CitySites.named(seed, tdf)) {
                if (!com.alvidor.worldgen.city.CityLook.townLayout(c)) continue;
                com.alvidor.worldgen.city.CityPlan plan =
                        com.alvidor.worldgen.city.CityPlan.of(c, seed);
                int r = c.radius();
                java.util.List<Integer> d = new java.util.ArrayList<>();
                // Uses a 13x13 grid from -r to +r in steps of 2r/12. For r = 60 the offsets are
                // -60, -50, … , 60.
                for (int i = 0; i <= 12; i++) {
                    int x = c.cx() + i * 2 * r / 12 - r;
                    for (int j = 0; j <= 12; j++) {
                        int z = c.cz() + j * 2 * r / 12 - r;
                        // Points with positive distOut are outside the plan and are not measured.
                        if (plan.distOut(x, z) > 0) continue;
                        // The planned surface is the town floor plus the plan's local relief at
                        // that point.
                        int planned = c.flatY() + plan.relief(x, z);
                        d.add(Math.abs(planned - tdf.surfaceHeightAt(x, z)));
                    }
                }
                // A town with no sample inside its plan is skipped and not counted toward the
                // 30-town precondition.
                if (d.isEmpty()) continue;
                java.util.Collections.sort(d);
                seedCuts.add(d.get(d.size() / 2));
                all.add(d.get(d.size() / 2));
                cities++;
            }
            java.util.Collections.sort(seedCuts);
            log.append(String.format(java.util.Locale.ROOT,
                    "  сид %-12d городов %2d | поверхность против земли: медиана %2d, худший %3d%n",
                    seed, seedCuts.size(), seedCuts.get(seedCuts.size() / 2),
                    seedCuts.get(seedCuts.size() - 1)));
        }
        helper.m_246336_(cities >= 30, "ПРЕДУСЛОВИЕ: городов мало (" + cities + ")");
        java.util.Collections.sort(all);
        // The p90 value only goes to the log; only the median is checked against MAX_SURFACE_CUT.
        int median = all.get(all.size() / 2), p90 = all.get((int)(all.size() * 0.9));
        log.append(String.format(java.util.Locale.ROOT,
                "  ИТОГО: %d городов, медиана %d, p90 %d%n", cities, median, p90));
        System.out.println(log);
        helper.m_246336_(median <= MAX_SURFACE_CUT,
                "поверхность города расходится с землёй на " + median
                        + " при пороге " + MAX_SURFACE_CUT + log);
        helper.m_177412_();
    }

    /**
     * Расстояние от точек внутри города до ближайшей улицы, площади или ворот.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void streetsAreReachable(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер читаемости улиц]\n");
        java.util.List<Integer> all = new java.util.ArrayList<>();
        java.util.List<Integer> shares = new java.util.ArrayList<>();
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, 768);
            java.util.List<Integer> med = new java.util.ArrayList<>();
            for (var c : com.alvidor.worldgen.city.CitySites.named(seed, tdf)) {
                if (!com.alvidor.worldgen.city.CityLook.townLayout(c)) continue;
                com.alvidor.worldgen.city.CityPlan plan =
                        com.alvidor.worldgen.city.CityPlan.of(c, seed);
                // Each inside point, sampled every 4 blocks, scores 0 if it is itself a road.
                // Otherwise it scores the radius of the first square ring that has a road.
                int r = c.radius(), step = 4;
                java.util.List<Integer> d = new java.util.ArrayList<>();
                int road = 0, inside = 0;
                for (int x = c.cx() - r; x <= c.cx() + r; x += step)
                    for (int z = c.cz() - r; z <= c.cz() + r; z += step) {
                        if (plan.distOut(x, z) > 0) continue;
                        inside++;
                        if (isRoad(plan, x, z)) { road++; d.add(0); continue; }
                        // ближайшая дорога по расширяющимся квадратам, не дальше 64 блоков
                        int best = 64;
                        // Rings grow by 4 up to 64, and their perimeters are sampled every 4
                        // blocks. Both loops stop at the first hit, so a road first seen on the
                        // ring of radius 8 gives 8. If no road is found the point keeps 64. The
                        // distance is square (Chebyshev), not walking length.
                        for (int rad = step; rad <= 64 && best == 64; rad += step)
                            for (int a = -rad; a <= rad && best == 64; a += step)
                                if (isRoad(plan, x + a, z - rad) || isRoad(plan, x + a, z + rad)
                                        || isRoad(plan, x - rad, z + a) || isRoad(plan, x + rad, z + a))
                                    best = rad;
                        d.add(best);
                    }
                // Towns with fewer than 20 inside samples are left out of both the medians and the
                // road share.
                if (d.size() < 20) continue;
                java.util.Collections.sort(d);
                med.add(d.get(d.size() / 2));
                all.add(d.get(d.size() / 2));
                // Integer share of inside samples that are road, for example 30 of 120 gives 25.
                if (inside > 0) shares.add(road * 100 / inside);
            }
            java.util.Collections.sort(med);
            log.append(String.format(java.util.Locale.ROOT,
                    "  сид %-12d городов %2d | до дороги: медиана %2d блоков, худший %3d%n",
                    seed, med.size(), med.get(med.size() / 2), med.get(med.size() - 1)));
        }
        java.util.Collections.sort(all);
        java.util.Collections.sort(shares);
        // The road share median is only logged, not checked.
        int median = all.get(all.size() / 2), p90 = all.get((int)(all.size() * 0.9));
        log.append(String.format(java.util.Locale.ROOT,
                "  ИТОГО: медиана пути до дороги %d, p90 %d, доля улиц в городе %d%%%n",
                median, p90, shares.get(shares.size() / 2)));
        System.out.println(log);
        helper.m_246336_(median <= MAX_WALK_TO_ROAD,
                "до дороги идти " + median + " блоков при пороге " + MAX_WALK_TO_ROAD + log);
        helper.m_177412_();
    }

    /**
     * Counts streets, plazas and gates as road; every other zone does not.
     */
    private static boolean isRoad(com.alvidor.worldgen.city.CityPlan p, int x, int z) {
        var zn = p.zoneAt(x, z);
        return zn == com.alvidor.worldgen.city.CityPlan.Zone.STREET
                || zn == com.alvidor.worldgen.city.CityPlan.Zone.PLAZA
                || zn == com.alvidor.worldgen.city.CityPlan.Zone.GATE;
    }

    /**
     * Плотность застройки, казармы в укреплённых городах, склады и число построек.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void citiesAreDenseAndHaveBarracks(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер плотности и казарм]\n");
        // Counts towns, walled towns with a barracks, towns with a tower, walled towns and towns
        // with a store. Only walled towns can add to withBarak.
        int cities = 0, withBarak = 0, withTower = 0, fortified = 0, withStore = 0;
        StringBuilder missingBarak = new StringBuilder();
        java.util.Map<String, Integer> withYard = new java.util.TreeMap<>();
        java.util.List<Integer> fillPct = new java.util.ArrayList<>();
        java.util.List<Integer> lotCounts = new java.util.ArrayList<>();
        String hubLine = "  Хаб: не найден";
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, 768);
            for (var c : com.alvidor.worldgen.city.CitySites.named(seed, tdf)) {
                if (!com.alvidor.worldgen.city.CityLook.townLayout(c)) continue;
                com.alvidor.worldgen.city.CityPlan plan =
                        com.alvidor.worldgen.city.CityPlan.of(c, seed);
                cities++;
                long built = 0; int realLots = 0;
                boolean barak = false, tower = false, store = false;
                var look = com.alvidor.worldgen.city.CityLook.wall(c);
                // A town counts as walled only if its wall look is fortified, is not RUIN, and it
                // has either no faction or a non-raider faction.
                boolean walled = look.fortified() && look != com.alvidor.worldgen.city.CityLook.Wall.RUIN
                        && (c.faction() == null || !c.faction().toFactionId().isRaider());
                if (walled) fortified++;
                // Lots that wouldBuild rejects add nothing to the counts, the built area or the
                // building flags.
                for (var l : plan.lots) {
                    if (!com.alvidor.worldgen.feature.CityBuildingsFeature.wouldBuild(
                            helper.m_177100_(), l, c)) continue;
                    realLots++;
                    // Bounds are inclusive: x0 = 10, x1 = 14, z0 = 0, z1 = 2 gives 5 × 3 = 15
                    // blocks. The product is taken as long.
                    built += (long)(l.x1() - l.x0() + 1) * (l.z1() - l.z0() + 1);
                    // String.valueOf turns a null building into "null", so the contains checks
                    // below do not need a null test.
                    String id = String.valueOf(l.building());
                    if (id.contains("barak")) barak = true;
                    if (id.contains("store")) store = true;
                    if (id.contains("tower")) tower = true;
                    if (com.alvidor.worldgen.feature.CityWorkyards.is(id))
                        withYard.merge(id, 1, Integer::sum);
                }
                if (barak && walled) withBarak++;
                // The list of walled towns without a barracks stops growing once it reaches 1500
                // characters, which keeps the failure message bounded.
                if (walled && !barak && missingBarak.length() < 1500) {
                    // была ли казарма в плане, если она не встала
                    boolean planned = false;
                    for (var l : plan.lots) if (String.valueOf(l.building()).contains("barak")) planned = true;
                    missingBarak.append(String.format(java.util.Locale.ROOT, " %s(%s r%d %s)",
                            c.name(), c.faction(), c.rank(),
                            planned ? "в плане, не встаёт" : "нет в плане"));
                }
                if (store) withStore++;
                if (tower) withTower++;
                lotCounts.add(realLots);
                // площадь города по сетке с шагом 2
                int r = c.radius(), inside = 0;
                // Each sample on the 2-block grid stands for a 2x2 cell, hence inside * 4. Here
                // only distOut == 0 counts as inside.
                for (int x = c.cx() - r; x <= c.cx() + r; x += 2)
                    for (int z = c.cz() - r; z <= c.cz() + r; z += 2)
                        if (plan.distOut(x, z) == 0) inside++;
                int area = inside * 4;
                // For example, 900 built blocks on a 3000-block area gives 30. A zero area gives 0
                // rather than dividing.
                int pct = area > 0 ? (int)(built * 100 / area) : 0;
                fillPct.add(pct);
                // The hub line comes only from the first seed. A later matching town in that seed
                // replaces an earlier one.
                if (seed == SEEDS[0] && c.name().toLowerCase(java.util.Locale.ROOT).contains("hub"))
                    hubLine = String.format(java.util.Locale.ROOT,
                            "  Хаб: домов %d (лотов в плане %d), застроено %d%%, казарма %s, башня %s",
                            realLots, plan.lots.size(), pct, barak ? "ЕСТЬ" : "НЕТ", tower ? "есть" : "нет");
            }
        }
        java.util.Collections.sort(fillPct);
        java.util.Collections.sort(lotCounts);
        // The p10 index is size/10 and the p90 index is size*9/10. For 40 towns these are 4 and
        // 36, while index 0 is the smallest house count.
        log.append(String.format(java.util.Locale.ROOT,
                "  городов %d | застроено: медиана %d%%, p10 %d%%, p90 %d%%%n"
                        + "  ДОМОВ на город (реально встающих): медиана %d, минимум %d%n"
                        + "  с казармой %d%% | с башней %d%%%n%s%n",
                cities, fillPct.get(fillPct.size() / 2),
                fillPct.get(fillPct.size() / 10), fillPct.get(fillPct.size() * 9 / 10),
                lotCounts.get(lotCounts.size() / 2), lotCounts.get(0),
                withBarak * 100 / cities, withTower * 100 / cities, hubLine));
        // Every yard id in ALL gets a line, with 0% for yards no town has.
        for (String y : com.alvidor.worldgen.feature.CityWorkyards.ALL)
            log.append(String.format(java.util.Locale.ROOT, "  %s: %d%% городов%n",
                    y, withYard.getOrDefault(y, 0) * 100 / cities));
        System.out.println(log);
        // At least 95% of walled towns need a barracks. With 20 walled towns, 19 is enough, and
        // with none the condition holds trivially.
        helper.m_246336_(withBarak * 100 >= fortified * 95,
                "казарма есть не у всех городов со стеной: "
                        + withBarak + " из " + fortified + " | без казармы:"
                        + missingBarak + " — закон в городе держится на ней" + log);
        int medianFill = fillPct.get(fillPct.size() / 2);
        helper.m_246336_(medianFill >= 25,
                "город застроен на " + medianFill + "% — пустырь за стеной" + log);
        // The store share is taken over all measured towns, not only walled ones.
        helper.m_246336_(withStore * 100 >= cities * 90,
                "склад есть меньше чем у 90% городов (в стилях руин склада нет): "
                        + withStore + " из " + cities + log);
        // After sorting, index 0 is the lowest count of lots that actually build in any town.
        helper.m_246336_(lotCounts.get(0) >= 4,
                "у самого бедного города всего " + lotCounts.get(0) + " построек" + log);
        helper.m_177412_();
    }

    /**
     * Рабочие дворы в сёлах и поле у ферм (не больше 400 сёл на сид).
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 1200)
    public static void villagesHaveProduction(GameTestHelper helper) {
        java.util.Map<String, Integer> yards = new java.util.TreeMap<>();
        int villages = 0, withField = 0, houses = 0, farms = 0, farmsWithField = 0;
        for (long seed : SEEDS) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, 768);
            int seedVillages = 0;
            // Villages are taken from allVillages without the townLayout filter, and all their
            // plan lots are counted without a wouldBuild check.
            for (var v : com.alvidor.worldgen.city.CitySites.allVillages(seed, tdf)) {
                var plan = com.alvidor.worldgen.city.CityPlan.of(v, seed);
                villages++;
                boolean field = false;
                for (var l : plan.lots) {
                    // The id may be null here. The comparison at yard_field is written as a
                    // literal equals call, which does not fail on null.
                    String id = l.building();
                    if (com.alvidor.worldgen.feature.CityWorkyards.is(id)) {
                        yards.merge(id, 1, Integer::sum);
                        if ("yard_field".equals(id)) field = true;
                    } else if (id == null && l.shop() < 0) {
                        houses++;
                    }
                }
                if (field) withField++;
                if (com.alvidor.worldgen.city.growth.OutpostKind.of(v)
                        == com.alvidor.worldgen.city.growth.OutpostKind.FARM) {
                    farms++;
                    if (field) farmsWithField++;
                }
                // Each seed stops after 400 villages, counting this one.
                if (++seedVillages >= 400) break;
            }
        }
        // Math.max(1, villages) keeps the averages from dividing by zero.
        StringBuilder log = new StringBuilder("\n[сёла] сёл ").append(villages)
                .append(", с полем ").append(withField * 100 / Math.max(1, villages))
                .append("%, домов в среднем ")
                .append(String.format(java.util.Locale.ROOT, "%.1f", houses / (double) Math.max(1, villages)))
                .append('\n');
        for (var e : yards.entrySet())
            log.append(String.format(java.util.Locale.ROOT, "  %s: %.2f на село%n",
                    e.getKey(), e.getValue() / (double) villages));
        System.out.println(log);
        // At least 90% of farm villages must have a field lot. With no farms the condition holds.
        helper.m_246336_(farmsWithField * 100 >= farms * 90,
                "поле встало меньше чем в 90% ферм: "
                        + farmsWithField + " из " + farms + log);
        helper.m_177412_();
    }
}
