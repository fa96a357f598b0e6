/*
 * Lays out relict flora around the origin with the same placement checks the decoration feature
 * uses, then measures the result and fails if the forest is too even, overlapping, low or
 * repetitive. One method walks every tier's cell grid and keeps the cells that pass the occupancy,
 * ocean and ground-height checks. It builds a genome for each kept cell and folds it into shared
 * local counters: silhouette keys, per-tier and per-flora tallies, heights and a 36×36 tile
 * histogram. After each tier, that tier's kept origins are compared pairwise for smothering. The
 * counters then become statistics, joined by a barren-land sample and per-zone recipe checks, and
 * each threshold goes to the helper with the report log in its message.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.feature.RelictFloraFeature;
import com.alvidor.worldgen.feature.RelictGenome;
import com.alvidor.worldgen.feature.RelictRecipe;

import java.util.Locale;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime-замер уникальности реликтов — счёт по разложенному лесу.
 *
 * Считает то, что игрок реально увидит:
 *  - разбросаны ли заросли скоплениями (кучность);
 *  - не лезет ли один лес на другой (пересечения, взаимное удушение);
 *  - сколько разных форм и насколько они высоки.
 *
 * Падение = «заросли стоят сеткой» или «один куст задушил соседа».
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class RelictFloraGameTest {

    private static final String PLATFORM = "gametest_platform";
    /** Сторона квадрата замера вокруг спавна (блоков). */
    private static final int SPAN = 4800;

    /**
     * All counters are locals, so each run starts from zero; most helper checks come after the
     * report is built and printed, so their messages carry the log.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 2400)
    public static void relictsAreShapedGroundedAndClumped(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер реликтов]\n");
        // Seed 0 and ISLAND_SCALE match every biomeAt call below, so ground heights and zones
        // describe the same world.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);

        // ── Разложить лес тем же кодом, что и декор-фича ──
        java.util.Set<String> shapes = new java.util.HashSet<>();   // уникальные собранные формы
        // The one-element int array is a mutable counter box updated in place by computeIfAbsent.
        java.util.Map<RelictGenome.Tier, int[]> perTier = new java.util.EnumMap<>(RelictGenome.Tier.class);
        java.util.Map<String, Integer> habits = new java.util.TreeMap<>(); // сколько каких ствол/ветви/крона
        java.util.Map<RelictGenome.Flora, java.util.Set<String>> floras =
                new java.util.EnumMap<>(RelictGenome.Flora.class);
        java.util.Map<RelictGenome.Flora, Integer> perFlora = new java.util.EnumMap<>(RelictGenome.Flora.class);
        // maxBudget adds the tier budget once per kept plant, so it is an upper bound on placed
        // blocks, reported per chunk later.
        long sumTall = 0, maxBudget = 0;
        // minGap stays at MAX_VALUE when no same-tier pair comes within 2.5 cells; the log then
        // prints -1.
        int total = 0, tallest = 0, smothered = 0, minGap = Integer.MAX_VALUE;

        // Кучность: считаем особей по тайлам 130×130.
        // Дисперсия/среднее по тайлам — 1 при пуассоновском,
        // растёт, когда леса стоят скоплениями, и уходит ниже 1 у «линейки».
        final int TILE = 130;
        // 36 tiles of 130 cover 4680 blocks, a little under 4800, so positions near the edges are
        // clamped into the outer tiles.
        final int tilesSide = 36;
        int[] tileCount = new int[tilesSide * tilesSide];

        for (RelictGenome.Tier op : RelictGenome.Tier.values()) {
            // Integer division drops any remainder; the grid is centred on 0, so a cell size of
            // 200 gives 24 cells and cx from -12 to 11.
            int cells = 4800 / op.cell;
            java.util.List<int[]> live = new java.util.ArrayList<>(); // {x, z, allowedR}
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    int cx = i - cells / 2, cz = j - cells / 2;
                    // Те же проверки, что и в фиче — до генома.
                    if (!RelictFloraFeature.cellOccupied(op, cx, cz)) continue;
                    int[] p = RelictFloraFeature.cellOrigin(op, cx, cz);
                    KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, p[0], p[1]);
                    if (zone == KenshiBiomeType.OCEAN) continue;
                    RelictGenome.Site site = RelictFloraFeature.siteAt(tdf, p[0], p[1], zone);
                    // Ground must lie strictly between 64 and 200; sites exactly at 64 or 200 are
                    // dropped.
                    if (site.groundY() <= 64 || site.groundY() >= 200) continue;
                    RelictGenome g = RelictGenome.at(p[0], p[1], zone, site, op);
                    // The radius is capped by the tier's maxR and kept as the third array element
                    // for the smothering test.
                    int r = RelictFloraFeature.allowedRadius(op, cx, cz, p[0], p[1], op.maxR);

                    live.add(new int[]{ p[0], p[1], r });
                    total++;
                    sumTall += g.blocksTall();
                    maxBudget += op.budget;
                    tallest = Math.max(tallest, g.blocksTall());
                    perTier.computeIfAbsent(op, k -> new int[1])[0]++;

                    // The trunk/branch/crown string keys habits and floras; in the silhouette key
                    // below the casts truncate, so tilts 0.30 and 0.45 both give 1 and heights 43
                    // and 47 both give 4, merging near-identical plants, while the tier prefix
                    // counts the same shape in two tiers twice.
                    String form = g.trunkForm() + "/" + g.branchForm() + "/" + g.crownForm();
                    // Уникальность — по форме, что видит глаз, а не по seed.
                    shapes.add(op + "|" + form + "|" + g.symmetry() + "|"
                            + (int)(g.tilt() * 4) + "|" + g.order() + "|" + g.nodes() + "|"
                            + (int)(g.curve() * 3) + "|" + (int)(g.twist() * 3) + "|"
                            + (g.blocksTall() / 10) + "|" + (int)(g.crown() * 3) + "|"
                            + (int)(g.aggression() * 3) + "|" + (g.glow() > 0 ? 1 : 0));
                    habits.merge(form, 1, Integer::sum);

                    floras.computeIfAbsent(g.flora(), k -> new java.util.HashSet<>()).add(form);
                    perFlora.merge(g.flora(), 1, Integer::sum);

                    // Shift by 2400 so the centred square starts at 0: x = 2390 gives 4790/130 =
                    // 36, clamped to 35; x = -2450 gives -50/130 = 0 by Java truncation.
                    int ti = Math.min(tilesSide - 1, Math.max(0, (p[0] + 2400) / TILE));
                    int tj = Math.min(tilesSide - 1, Math.max(0, (p[1] + 2400) / TILE));
                    tileCount[ti * tilesSide + tj]++;
                }
            }

            // ── Пересечения внутри яруса: один лес другому не лезет? ──
            // Пары ближе 2.5 клеток: комель внутри разрешённого радиуса соседа — удушение.
            for (int a = 0; a < live.size(); a++) {
                // Each unordered pair is visited once and only within one tier, so the cost grows
                // with the square of that tier's kept count.
                for (int b = a + 1; b < live.size(); b++) {
                    int[] A = live.get(a), B = live.get(b);
                    double d = Math.hypot(A[0] - B[0], A[1] - B[1]);
                    // Only pairs within 2.5 cells are measured; with a 200-block cell that limit
                    // is 500 blocks.
                    if (d > op.cell * 2.5) continue;
                    minGap = Math.min(minGap, (int) d);
                    // A pair counts once when the distance is within either plant's radius, even
                    // if each covers the other.
                    if (d <= A[2] || d <= B[2]) smothered++;
                }
            }
        }

        // ── Кучность по тайлам ──
        double mean = 0;
        for (int c : tileCount) mean += c;
        mean /= tileCount.length;
        double var = 0;
        for (int c : tileCount) var += (c - mean) * (c - mean);
        var /= tileCount.length;
        // Variance over mean of tile counts: mean 4 with variance 12 gives 3.0 and passes the 2.0
        // threshold; a zero mean yields 0 instead of dividing by zero.
        double clumping = mean <= 0 ? 0 : var / mean;
        // A 4800-block square holds 300×300 = 90000 chunks.
        double perChunk = total / ((4800.0 / 16) * (4800.0 / 16));
        double blocksPerChunk = maxBudget / ((4800.0 / 16) * (4800.0 / 16));
        double avgTall = (double) sumTall / Math.max(1, total);

        log.append(String.format(Locale.ROOT,
                "  особей %d | высота средняя %.1f, максимум %d%n", total, avgTall, tallest));
        for (var e : perTier.entrySet())
            log.append("    ").append(e.getKey()).append(": ").append(e.getValue()[0]).append('\n');
        log.append(String.format(Locale.ROOT,
                "  силуэтов %d | накрытых комлей %d | ближайшая пара %d%n",
                shapes.size(), smothered, minGap == Integer.MAX_VALUE ? -1 : minGap));
        log.append(String.format(Locale.ROOT,
                "  кучность %.2f (1.0 = равномерно) | особей на чанк %.2f | объём на чанк не более %.0f%n",
                clumping, perChunk, blocksPerChunk));
        log.append("  разных сочетаний ствол/ветви/крона: ").append(habits.size()).append('\n');
        log.append("  архетипы зон: ").append(perFlora).append('\n');
        for (var e : floras.entrySet())
            log.append("    ").append(e.getKey()).append(" → ").append(e.getValue()).append('\n');
        // The log is printed here and again after the barren and mega lines are appended, so its
        // first part appears twice.
        System.out.println(log);

        // ── Пустоши: сколько суши остаётся без жизни вообще ──
        int lifeless = 0, probes = 0;
        // Steps of 60 over -6000..6000 give 201×201 = 40401 points, a wider square than the flora
        // sample; ocean points are left out of both counts, and Math.max(1) guards an all-ocean
        // result.
        for (int x = -6000; x <= 6000; x += 60) {
            for (int z = -6000; z <= 6000; z += 60) {
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z) == KenshiBiomeType.OCEAN) continue;
                probes++;
                if (RelictFloraFeature.biosphere(x, z) <= 0) lifeless++;
            }
        }
        double barren = lifeless * 100.0 / Math.max(1, probes);
        log.append(String.format(Locale.ROOT,
                "  пустоши без жизни: %.0f%% суши%n", barren));

        // ── Мега-ярус: раскидистость должна быть шире высоты ──
        RelictGenome.Tier megaProbe = RelictGenome.Tier.TITAN;
        log.append(String.format(Locale.ROOT,
                "  мега: высота %d..%d, разброс до %d%n", megaProbe.minH, megaProbe.maxH, megaProbe.maxR));

        System.out.println(log);

        // Bounds are inclusive: barren land must cover 30% to 70% of sampled land.
        helper.m_246336_(barren >= 30 && barren <= 70,
                String.format(Locale.ROOT, "пустошей %.0f%% — маска либо не режет, либо выедает мир%s", barren, log));
        // Compares the tier's static bounds only; no plant is sampled here.
        helper.m_246336_(megaProbe.maxR > megaProbe.maxH,
                "мега-ярус не шире, чем высок — это просто гигант" + log);
        helper.m_246336_(total > 300, "особей слишком мало для замера: " + total);

        // ── Чужой комель под пологом соседа ──
        helper.m_246336_(smothered == 0,
                "чужой комель внутри разброса у " + smothered + " пар одного яруса" + log);

        // ── И при этом — не сеткой ──
        helper.m_246336_(clumping >= 2.0,
                String.format(Locale.ROOT, "кучность %.2f — расстановка почти равномерная, рощ нет%s", clumping, log));

        // ── Формы разнообразны ──
        helper.m_246336_(shapes.size() >= 80,
                "форм слишком мало (" + shapes.size() + ") — план строения вырождается" + log);

        // ── Масштаб: средняя высота и гиганты ──
        helper.m_246336_(avgTall >= 20,
                "средняя высота ниже кеншийского масштаба" + log);
        helper.m_246336_(tallest >= 100, "нет ни одного настоящего гиганта" + log);

        // ── Сочетания ствол/ветви/крона ──
        helper.m_246336_(habits.size() >= 25,
                "разных сочетаний ствол/ветви/крона всего " + habits.size() + log);

        {
            // ── Рецепты по зонам: число видов, формы, материалы ──
            java.util.Set<String> forms = new java.util.HashSet<>();
            java.util.Set<String> mats = new java.util.HashSet<>();
            // minSpecies starts at 99 so the first zone replaces it; the strict comparison keeps
            // the earliest zone on ties.
            int zones = 0, species = 0, minSpecies = 99, sameInZone = 0;
            String worstZone = "—";
            for (KenshiBiomeType z : KenshiBiomeType.values()) {
                if (z == KenshiBiomeType.OCEAN) continue;
                zones++;
                RelictRecipe.Recipe[] all = RelictRecipe.allOf(z);
                species += all.length;
                if (all.length < minSpecies) { minSpecies = all.length; worstZone = z.name(); }
                java.util.Set<String> inZone = new java.util.HashSet<>();
                for (RelictRecipe.Recipe r : all) {
                    forms.add(r.trunk() + "/" + r.branch() + "/" + r.crown());
                    mats.add(r.stem() + "|" + r.skel() + "|" + r.frond());
                    // The key adds the stem material to the shape, so two recipes equal in both
                    // collapse into one entry and make the set smaller than the array.
                    inZone.add(r.trunk() + "/" + r.branch() + "/" + r.crown() + "|" + r.stem());
                }
                // Два рецепта зоны совпали по форме и стеблю.
                if (inZone.size() != all.length) sameInZone++;
            }
            log.append(String.format(Locale.ROOT,
                    "  зон %d | видов всего %d (в среднем %.1f на зону, минимум %d у %s)%n"
                  + "  разных форм %d | разных наборов материала %d | зон с одинаковыми видами %d%n",
                    zones, species, (double) species / zones, minSpecies, worstZone,
                    forms.size(), mats.size(), sameInZone));

            System.out.println("  рецепты: зон " + zones + ", форм " + forms.size()
                    + ", материалов " + mats.size());

            helper.m_246336_(minSpecies >= 2,
                    "в зоне " + worstZone + " всего " + minSpecies + " вид(ов)" + log);
            helper.m_246336_(sameInZone == 0,
                    "в " + sameInZone + " зонах виды совпадают между собой" + log);
            // The average is over non-ocean zones only, matching the zones counter.
            helper.m_246336_((double) species / zones >= 2.5,
                    String.format(Locale.ROOT,
                            "видов на зону в среднем %.1f — мало%s", (double) species / zones, log));

            // ── Каждый архетип флоры назначен хотя бы одной зоне ──
            java.util.Set<RelictGenome.Flora> allFloras = new java.util.HashSet<>();
            for (KenshiBiomeType z : KenshiBiomeType.values())
                if (z != KenshiBiomeType.OCEAN) allFloras.add(RelictGenome.floraOf(z));
            // Passes only when floraOf, applied to the non-ocean zones, reaches every Flora value.
            helper.m_246336_(allFloras.size() == RelictGenome.Flora.values().length,
                    "не все архетипы кому-то назначены: " + allFloras + log);

            // ── Архетипы в выборке площади — в лог ──
            log.append("  архетипы в выборке площади: ").append(perFlora).append('\n');
        }

        helper.m_177412_();
    }
}
