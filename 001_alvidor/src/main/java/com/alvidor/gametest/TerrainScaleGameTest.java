/*
 * Samples the continent's terrain and prints four figures in one report: how widely land heights
 * spread, how often neighbouring columns differ by more than STEP_BLOCK, how far the OCEAN biome
 * reaches past the shoreline, and whether column density stays inside the bounds the density
 * function reports. All height sampling goes through one KenshiTerrainDensityFunction instance,
 * and every biome lookup passes the same 0L and 768 as its constructor. Each section appends to a
 * shared StringBuilder. Only the density violations and the peak height from section 4 are passed
 * to checks; the other figures are only logged.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Отчёт о рельефе континента цифрами:
// 1) масштаб — разброс высот суши на грубой сетке;
// 2) проходимость — доля перепадов между соседними колонками больше STEP_BLOCK, по зонам;
// 3) берег — насколько океанский биом заходит на сушу выше уровня моря;
// 4) контракт — не выходит ли плотность колонок за объявленные minValue/maxValue.
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TerrainScaleGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Surface heights strictly above this count as land in every section. Heights at or below it
     * count as water.
     */
    private static final int SEA = 63;
    // Перепад между соседними колонками, выше которого он считается ступенью.
    private static final int STEP_BLOCK = 3;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 900)
    public static void terrainProfile(GameTestHelper helper) {
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, 768);
        StringBuilder log = new StringBuilder("\n[профиль рельефа континента]\n");

        // 1) Высоты суши (выше уровня моря) на сетке с шагом 512 блоков.
        List<Integer> coarse = new ArrayList<>();
        // A 15 by 15 grid from -3584 to 3584 gives 225 points. Only land points are kept, so
        // coarse can hold anywhere from 0 to 225 heights.
        for (int z = -7 * 512; z <= 7 * 512; z += 512)
            for (int x = -7 * 512; x <= 7 * 512; x += 512) {
                int y = tdf.surfaceHeightAt(x, z);
                if (y > SEA) {
                    coarse.add(y);
                }
            }
        Collections.sort(coarse);
        // Percentiles are read by index from the sorted list. With 200 land samples, lo is element
        // 20, med is element 100 and hi is element 180. If no sample is land, get throws here
        // before anything is printed.
        int lo = coarse.get(coarse.size() / 10);
        int hi = coarse.get(coarse.size() * 9 / 10);
        int med = coarse.get(coarse.size() / 2);
        log.append(String.format(Locale.ROOT,
                "  1) МАСШТАБ: проб суши %d | высота p10 %d, медиана %d, p90 %d | размах p10-p90 %d%n",
                coarse.size(), lo, med, hi, hi - lo));

        // 2) Перепады между соседними колонками вдоль X на отрезках по 24 блока,
        // с разбивкой по биомам.
        long cols = 0;
        long steep = 0;
        int worst = 0;
        String worstAt = "—";
        Map<String, int[]> perZone = new TreeMap<>();
        // Segment starts run from -2048 to 2048 in steps of 256 on both axes. That gives 17 by 17
        // = 289 segments, each of 24 neighbouring pairs along X, so at most 6936 pairs.
        for (int x = -4 * 512; x <= 4 * 512; x += 256)
            for (int z = -4 * 512; z <= 4 * 512; z += 256) {
                // The zone is read once, at the segment start, so all 24 pairs are counted under
                // that biome even if the segment runs into another.
                KenshiBiomeType b = KenshiBiomeComputer.biomeAt(0L, 768, x, z);
                // acc[0] counts measured pairs and acc[1] counts steep ones. The TreeMap is keyed
                // by biome name, so zones are iterated alphabetically.
                int[] acc = perZone.computeIfAbsent(b.name(), k -> new int[2]);
                for (int i = 0; i < 24; i++) {
                    int xx = x + i;
                    int zz = z;
                    int a = tdf.surfaceHeightAt(xx, zz);
                    int c = tdf.surfaceHeightAt(xx + 1, zz);
                    // A pair is skipped only when both ends are at or below SEA, so drops from
                    // land down to water are still measured.
                    if (a <= SEA && c <= SEA) {
                        continue; // под водой, мерить нечего
                    }
                    int d = Math.abs(a - c);
                    cols++;
                    acc[0]++;
                    if (d > STEP_BLOCK) {
                        steep++;
                        acc[1]++;
                    }
                    if (d > worst) {
                        worst = d;
                        worstAt = xx + "," + zz + " (" + b + ", " + a + "→" + c + ")";
                    }
                }
            }
        // Math.max(1, cols) makes the percentage 0.0 rather than NaN when no pair was measured.
        log.append(String.format(Locale.ROOT,
                "  2) ПРОХОДИМОСТЬ: колонок %d | ступень >%d блоков у %d (%.1f%%) | худшая %d%n",
                cols, STEP_BLOCK, steep, 100.0 * steep / Math.max(1, cols), worst));
        log.append("     худший перепад тут: ").append(worstAt).append('\n');
        // Zones with fewer than 40 pairs are dropped. The rest are ordered by steep share, highest
        // first, and at most six are joined. For example, 10 steep pairs out of 50 prints as 20%.
        // The sort is stable, so equal shares keep alphabetical order. If no zone remains, the
        // dash is printed.
        String worstZones = perZone.entrySet().stream()
                .filter(e -> e.getValue()[0] >= 40)
                .sorted((p, q) -> Double.compare((double) q.getValue()[1] / q.getValue()[0],
                        (double) p.getValue()[1] / p.getValue()[0]))
                .limit(6)
                .map(e -> String.format(Locale.ROOT, "%s %.0f%%", e.getKey(),
                        100.0 * e.getValue()[1] / e.getValue()[0]))
                .reduce((p, q) -> p + ", " + q).orElse("—");
        log.append("     худшие зоны по рваности: ").append(worstZones).append('\n');

        // 3) Лучи из центра каждые 6 градусов: идём снаружи внутрь и сравниваем, где
        // кончается океанский биом и где суша поднимается над уровнем моря.
        List<Integer> onLand = new ArrayList<>();
        // There are 60 rays, at 0, 6, ... 354 degrees, each walked inward from 9000 to 0 in steps
        // of 16.
        for (int angle = 0; angle < 360; angle += 6) {
            double rad = Math.toRadians(angle);
            int biomeEdge = -1;
            int coast = -1;
            for (int d = 9000; d >= 0; d -= 16) {
                int x = (int) (Math.cos(rad) * d);
                int z = (int) (Math.sin(rad) * d);
                if (biomeEdge < 0 && KenshiBiomeComputer.biomeAt(0L, 768, x, z) != KenshiBiomeType.OCEAN) {
                    biomeEdge = d;
                }
                if (coast < 0 && tdf.surfaceHeightAt(x, z) > SEA) {
                    coast = d;
                }
                // The walk stops once both edges are set. A ray that misses either edge is left
                // out of onLand.
                if (biomeEdge >= 0 && coast >= 0) {
                    break;
                }
            }
            if (biomeEdge >= 0 && coast >= 0) {
                // For example, coast at 4200 and biomeEdge at 4000 gives 200: land above SEA that
                // still carries the OCEAN biome. A negative value means a non-ocean biome starts
                // farther out than dry land.
                onLand.add(coast - biomeEdge);
            }
        }
        Collections.sort(onLand);
        int onLandMed = onLand.isEmpty() ? 0 : onLand.get(onLand.size() / 2);
        log.append(String.format(Locale.ROOT,
                "  3) БЕРЕГ: лучей %d | океанский биом заходит на сушу на медиану %d блоков, p90 %d%n"
                        + "     (положительное = биом OCEAN лежит на земле выше уровня моря)%n",
                onLand.size(), onLandMed,
                onLand.isEmpty() ? 0 : onLand.get(onLand.size() * 9 / 10)));

        // 4) Плотность колонок против объявленных minValue/maxValue функции плотности.
        double dLo = tdf.m_207402_();
        double dHi = tdf.m_207401_();
        double worstOver = 0;
        double worstUnder = 0;
        int violations = 0;
        int sampled = 0;
        int maxY = 0;
        // Steps of 61 and 67 give 99 by 90 = 8910 columns.
        for (int x = -3000; x <= 3000; x += 61)
            for (int z = -3000; z <= 3000; z += 67) {
                double v = tdf.columnDensity(x, z);
                sampled++;
                maxY = Math.max(maxY, tdf.surfaceHeightAt(x, z));
                // The two bounds are checked separately. Each side adds its own violation and
                // keeps its own largest overshoot.
                if (v > dHi) {
                    violations++;
                    worstOver = Math.max(worstOver, v - dHi);
                }
                if (v < dLo) {
                    violations++;
                    worstUnder = Math.max(worstUnder, dLo - v);
                }
            }
        log.append(String.format(Locale.ROOT,
                "  4) КОНТРАКТ: колонок %d | объявлено [%.2f..%.2f] | нарушений %d "
                        + "(перебор до %.2f, недобор до %.2f) | пик %d%n",
                sampled, dLo, dHi, violations, worstOver, worstUnder, maxY));

        System.out.println(log);
        helper.m_246336_(violations == 0,
                "плотность вышла за объявленный maxValue/minValue у " + violations
                        + " колонок — движок на этом заливает колонну до потолка мира" + log);
        // maxY comes only from the section 4 grid and starts at 0, so heights seen in the other
        // sections do not affect this limit.
        helper.m_246336_(maxY <= 250,
                "рельеф пробил разумный потолок: " + maxY + log);
        helper.m_177412_();
    }
}
