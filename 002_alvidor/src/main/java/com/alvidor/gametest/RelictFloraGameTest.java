/*
 * Surveys the relict trees placed by RelictFloraFeature over a 4800-block square centred on the
 * origin, then checks the results against fixed thresholds. For each tier it walks that tier's
 * cell grid and keeps occupied land cells whose ground lies strictly between 64 and 200. At each
 * kept cell it builds the genome and tallies counts, heights, shape keys, flora, life state and
 * per-tile density. Later passes probe the biosphere mask on a wider grid and scan the recipe
 * tables of every zone. All figures go into one StringBuilder log, which is printed and attached
 * to each check message.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.feature.RelictFloraFeature;
import com.alvidor.worldgen.feature.RelictGenome;
import com.alvidor.worldgen.feature.RelictRecipe;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Measures the relict flora over a square of the island world: count, height,
 * shape variety, spacing between trunks of one tier, clumping, life states,
 * barren share of land and the recipe roster of every land zone.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class RelictFloraGameTest {

    private static final String PLATFORM = "gametest_platform";
    /** Side of the sampled square, in blocks. */
    private static final int SPAN = 4800;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 2400)
    public static void relictsAreShapedGroundedAndClumped(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер реликтов]\n");
        // Seed 0 and ISLAND_SCALE match the biomeAt calls below, so ground heights and zones
        // describe the same world.
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);

        Set<String> shapes = new HashSet<>();
        // One-element int arrays act as mutable counters per tier and are bumped in place after
        // computeIfAbsent.
        Map<RelictGenome.Tier, int[]> perTier = new EnumMap<>(RelictGenome.Tier.class);
        Map<String, Integer> habits = new TreeMap<>();
        Map<RelictGenome.Flora, Set<String>> floras =
                new EnumMap<>(RelictGenome.Flora.class);
        Map<RelictGenome.Flora, Integer> perFlora = new EnumMap<>(RelictGenome.Flora.class);
        Map<RelictGenome.Life, Integer> lifes = new EnumMap<>(RelictGenome.Life.class);
        int hollows = 0;
        long sumTall = 0;
        long virtualSum = 0;
        int total = 0;
        int tallest = 0;
        int smothered = 0;
        // MAX_VALUE is a sentinel that survives when no same-tier pair falls within range, and it
        // is then reported as -1.
        int minGap = Integer.MAX_VALUE;
        // Count per tile of the square, used to measure clumping.
        final int TILE = 130;
        // 36 tiles of 130 blocks span 4680 blocks, so positions beyond that are pushed into the
        // edge tiles by the clamp below.
        final int tilesSide = 36;
        int[] tileCount = new int[tilesSide * tilesSide];

        for (RelictGenome.Tier tier : RelictGenome.Tier.values()) {
            // Integer division drops any partial cell; for example, a 300-block cell gives 16
            // cells per side.
            int cells = SPAN / tier.cell;
            List<int[]> live = new ArrayList<>();
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    // Subtracting half the cell count centres the grid on the origin; with 16
                    // cells, cx runs from -8 to 7.
                    int cx = i - cells / 2;
                    int cz = j - cells / 2;
                    if (!RelictFloraFeature.cellOccupied(tier, cx, cz)) continue;
                    int[] p = RelictFloraFeature.cellOrigin(tier, cx, cz);
                    KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(
                            0L, WorldScale.ISLAND_SCALE, p[0], p[1]);
                    if (zone.isSea()) continue;
                    RelictGenome.Site site = RelictFloraFeature.siteAt(tdf, p[0], p[1], zone);
                    // Sites with ground at or below 64, or at or above 200, are skipped before any
                    // tally, so they are also absent from the spacing list.
                    if (site.groundY() <= 64
                            || site.groundY() >= 200) continue;
                    RelictGenome g = RelictGenome.at(p[0], p[1], zone, site, tier);
                    // The allowed radius, capped at tier.maxR, is stored with the position so the
                    // pair pass can test smothering.
                    int r = RelictFloraFeature.allowedRadius(tier, cx, cz, p[0], p[1], tier.maxR);
                    live.add(new int[] {p[0], p[1], r});
                    total++;
                    sumTall += g.blocksTall();
                    tallest = Math.max(tallest, g.blocksTall());
                    // Each tree adds its tier's full budget, so blocksPerChunk is a ceiling on
                    // volume rather than a measured amount.
                    virtualSum += tier.budget;
                    perTier.computeIfAbsent(tier, q -> new int[1])[0]++;
                    String form = g.trunkForm() + "/" + g.branchForm() + "/" + g.crownForm();
                    // The key quantizes the float traits, e.g. tilt 0.6 gives 2 and height 47
                    // gives 4, so trees that differ only below those steps count as one
                    // silhouette.
                    shapes.add(tier + "|" + form + "|" + g.symmetry() + "|" + (int) (g.tilt() * 4)
                            + "|" + g.order() + "|" + g.nodes() + "|" + (int) (g.curve() * 3)
                            + "|" + (int) (g.twist() * 3) + "|" + g.blocksTall() / 10
                            + "|" + (int) (g.crown() * 3)
                            + "|" + (int) (g.aggression() * 3) + "|" + (g.glow() > 0 ? 1 : 0));
                    habits.merge(form, 1, Integer::sum);
                    floras.computeIfAbsent(g.flora(), q -> new HashSet<>()).add(form);
                    perFlora.merge(g.flora(), 1, Integer::sum);
                    lifes.merge(g.life(), 1, Integer::sum);
                    if (g.hollow()) hollows++;
                    // Worked tiles: x = -2400 gives 0, x = 0 gives 2400/130 = 18, and x = 2390
                    // gives 4790/130 = 36, clamped to 35; negative sums clamp to 0.
                    int ti = Math.min(tilesSide - 1, Math.max(0, (p[0] + 2400) / TILE));
                    int tj = Math.min(tilesSide - 1, Math.max(0, (p[1] + 2400) / TILE));
                    // Row-major index into the flat tileCount array.
                    tileCount[ti * tilesSide + tj]++;
                }
            }
            // Pairs of one tier closer than 2.5 cells: a trunk inside the other's radius smothers it.
            for (int a = 0; a < live.size(); a++)
                for (int b = a + 1; b < live.size(); b++) {
                    int[] A = live.get(a);
                    int[] B = live.get(b);
                    // Distance is horizontal only, taken over the x and z origin coordinates.
                    double d = Math.hypot(A[0] - B[0], A[1] - B[1]);
                    // Only pairs within 2.5 cells feed minGap and the smothering count, so minGap
                    // is the nearest pair under that limit.
                    if (d > tier.cell * 2.5) continue;
                    minGap = Math.min(minGap, (int) d);
                    // A pair counts once if either trunk lies inside the other's allowed radius.
                    if (d <= A[2] || d <= B[2]) smothered++;
                }
        }

        // Variance-to-mean ratio of the tile counts: about one for a uniform field,
        // higher when the trees gather in groves.
        double mean = 0;
        for (int v : tileCount) mean += v;
        // The mean covers all 1296 tiles, including empty ones.
        mean /= tileCount.length;
        double var = 0;
        for (int v : tileCount) var += (v - mean) * (v - mean);
        var /= tileCount.length;
        // A zero mean yields 0 instead of dividing by zero; for example, counts {0,0,0,4} give
        // mean 1 and variance 3, so clumping is 3.
        double clumping = mean <= 0 ? 0 : var / mean;
        double chunks = (double) SPAN * SPAN / (16.0 * 16.0); // 90 000 чанков на остров

        double perChunk = total / chunks;
        double blocksPerChunk = virtualSum / chunks;
        // Math.max(1, total) keeps the average finite when no tree was kept.
        double avgTall = sumTall / (double) Math.max(1, total);

        log.append(String.format(Locale.ROOT,
                "  особей %d | высота средняя %.1f, максимум %d%n", total, avgTall, tallest));
        for (var e : perTier.entrySet())
            log.append("    ").append(e.getKey()).append(": ").append(e.getValue()[0]).append('\n');
        log.append(String.format(Locale.ROOT,
                "  силуэтов %d | накрытых комлей %d | ближайшая пара %d%n",
                shapes.size(), smothered, minGap == Integer.MAX_VALUE ? -1 : minGap));
        log.append(String.format(Locale.ROOT,
                "  кучность %.2f (1.0 = равномерно) | особей на чанк %.2f "
                        + "| объём на чанк не более %.0f%n",
                clumping, perChunk, blocksPerChunk));
        log.append("  разных сочетаний ствол/ветви/крона: ").append(habits.size()).append('\n');
        log.append("  архетипы зон: ").append(perFlora).append('\n');
        for (var e : floras.entrySet())
            log.append("    ").append(e.getKey()).append(" → ").append(e.getValue()).append('\n');
        log.append("  состояние: ").append(lifes).append(" | дупел ").append(hollows).append('\n');
        // The log is printed here and printed again after the barren and titan lines are appended.
        System.out.println(log);

        // Dead standing trees, fallen trees and hollows must all occur.
        helper.m_246336_(lifes.getOrDefault(RelictGenome.Life.SNAG, 0) > 0,
                "нет ни одного сухостоя" + log);
        helper.m_246336_(lifes.getOrDefault(RelictGenome.Life.FALLEN, 0) > 0,
                "нет ни одного валежника" + log);
        helper.m_246336_(hollows > 0, "нет ни одного дупла" + log);
        // Dead trees must stay under a quarter of all.
        int dead = lifes.getOrDefault(RelictGenome.Life.SNAG, 0)
                + lifes.getOrDefault(RelictGenome.Life.FALLEN, 0);
        // With 100 trees, this allows at most 24 dead trees (snags plus fallen).
        helper.m_246336_(dead * 4 < total,
                "мёртвого больше четверти — мир выглядит вымершим" + log);

        // The clump and bottle trunks must each belong to at least one recipe.
        Set<RelictRecipe.Trunk> trunks = EnumSet.noneOf(RelictRecipe.Trunk.class);
        // All zones are scanned here, sea zones included, unlike the roster loop further down.
        for (KenshiBiomeType z : KenshiBiomeType.values())
            for (RelictRecipe.Recipe r : RelictRecipe.allOf(z)) trunks.add(r.trunk());
        helper.m_246336_(trunks.contains(RelictRecipe.Trunk.CLUMP)
                        && trunks.contains(RelictRecipe.Trunk.BOTTLE),
                "пучок и бутыль не достались ни одному виду: " + trunks + log);

        // Share of land where the biosphere mask allows no life.
        int barren = 0;
        int probes = 0;
        // The probe grid has 201 by 201 points spaced 60 apart over a 12000-block square, wider
        // than SPAN; only land points count as probes.
        for (int x = -6000; x <= 6000; x += 60)
            for (int z = -6000; z <= 6000; z += 60) {
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, x, z).isSea()) continue;
                probes++;
                // A biosphere value of zero or below marks the point as barren.
                if (RelictFloraFeature.biosphere(x, z) <= 0) barren++;
            }
        // Math.max(1, probes) guards against an all-sea probe grid.
        double barrenPct = 100.0 * barren / Math.max(1, probes);
        log.append(String.format(Locale.ROOT,
                "  пустоши без жизни: %.0f%% суши%n", barrenPct));
        // The TITAN tier's constants are read directly, not sampled, so these lines report the
        // configured height and spread limits.
        RelictGenome.Tier mega = RelictGenome.Tier.TITAN;
        log.append(String.format(Locale.ROOT,
                "  мега: высота %d..%d, разброс до %d%n", mega.minH, mega.maxH, mega.maxR));

        System.out.println(log);
        helper.m_246336_(barrenPct >= 30 && barrenPct <= 70,
                String.format(Locale.ROOT,
                        "пустошей %.0f%% — маска либо не режет, либо выедает мир%s",
                        barrenPct, log));
        // The mega tier must spread wider than its maximum height.
        helper.m_246336_(mega.maxR > mega.maxH, "мега-ярус не шире, чем высок — это просто гигант" + log);
        helper.m_246336_(total > 300, "особей слишком мало для замера: " + total);
        helper.m_246336_(smothered == 0,
                "чужой комель внутри разброса у " + smothered
                        + " пар одного яруса" + log);
        helper.m_246336_(clumping >= 2.0,
                String.format(Locale.ROOT,
                        "кучность %.2f — расстановка почти равномерная, рощ нет%s",
                        clumping, log));
        helper.m_246336_(shapes.size() >= 80,
                "форм слишком мало (" + shapes.size() + ") — план строения вырождается" + log);
        helper.m_246336_(avgTall >= 20, "средняя высота ниже кеншийского масштаба" + log);
        helper.m_246336_(tallest >= 100, "нет ни одного настоящего гиганта" + log);
        helper.m_246336_(habits.size() >= 25,
                "разных сочетаний ствол/ветви/крона всего " + habits.size() + log);

        // Recipe roster per land zone: species count, distinct forms and materials,
        // and zones where two recipes share form and stem.
        Set<String> forms = new HashSet<>();
        Set<String> mats = new HashSet<>();
        int zones = 0;
        int species = 0;
        // 99 is a starting value above any expected recipe count; worstZone stays "—" only if
        // there is no land zone.
        int minSpecies = 99;
        int sameInZone = 0;
        String worstZone = "—";
        for (KenshiBiomeType z : KenshiBiomeType.values()) {
            if (z.isSea()) continue;
            zones++;
            RelictRecipe.Recipe[] all = RelictRecipe.allOf(z);
            species += all.length;
            // The strict comparison keeps the first zone in enum order when two zones tie for the
            // fewest recipes.
            if (all.length < minSpecies) {
                minSpecies = all.length;
                worstZone = z.name();
            }
            Set<String> inZone = new HashSet<>();
            for (RelictRecipe.Recipe r : all) {
                forms.add(r.trunk() + "/" + r.branch() + "/" + r.crown());
                mats.add(r.stem() + "|" + r.skel() + "|" + r.frond());
                // The key includes the stem material, so recipes with the same shape but different
                // stems stay distinct; a set smaller than the array means two recipes collided.
                inZone.add(r.trunk() + "/" + r.branch() + "/" + r.crown() + "|" + r.stem());
            }
            if (inZone.size() != all.length) sameInZone++;
        }
        log.append(String.format(Locale.ROOT,
                "  зон %d | видов всего %d (в среднем %.1f на зону, минимум %d у %s)%n"
                        + "  разных форм %d | разных наборов материала %d | зон с одинаковыми видами %d%n",
                zones, species, (double) species / zones, minSpecies, worstZone,
                forms.size(), mats.size(), sameInZone));
        System.out.println("  рецепты: зон " + zones
                + ", форм " + forms.size()
                + ", материалов " + mats.size());
        helper.m_246336_(minSpecies >= 2,
                "в зоне " + worstZone + " всего " + minSpecies + " вид(ов)" + log);
        helper.m_246336_(sameInZone == 0,
                "в " + sameInZone + " зонах виды совпадают между собой" + log);
        // The average is taken in double, so 5 recipes over 2 zones give 2.5 and pass.
        helper.m_246336_((double) species / zones >= 2.5,
                String.format(Locale.ROOT,
                        "видов на зону в среднем %.1f — мало%s",
                        (double) species / zones, log));

        // Every flora archetype must be assigned to at least one land zone.
        Set<RelictGenome.Flora> allFloras = new HashSet<>();
        for (KenshiBiomeType z : KenshiBiomeType.values())
            if (!z.isSea()) allFloras.add(RelictGenome.floraOf(z));
        // The set size is compared with the enum length, so every Flora constant must appear.
        helper.m_246336_(allFloras.size() == RelictGenome.Flora.values().length,
                "не все архетипы кому-то назначены: " + allFloras + log);
        log.append("  архетипы в выборке площади: ").append(perFlora).append('\n');
        helper.m_177412_();
    }

}
