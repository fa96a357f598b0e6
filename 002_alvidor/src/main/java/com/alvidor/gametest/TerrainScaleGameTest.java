/*
 * Samples a KenshiTerrainDensityFunction built with seed 0 and range 768 in four passes, appending
 * each pass's figures to one log. The log is printed to the console and attached to the failure
 * messages. Pass 1 takes land-height percentiles on a coarse grid, and pass 2 counts height steps
 * between neighbouring columns per biome from KenshiBiomeComputer. Pass 3 compares where the OCEAN
 * biome ends with where land starts along rays from the origin, and pass 4 checks column density
 * against the function's declared bounds. Only pass 4's violations and its highest surface can
 * fail the test; passes 1 to 3 only report.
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

/**
 * Профиль рельефа: масштаб суши, проходимость между соседними колонками,
 * совпадение берега с биомом OCEAN и соблюдение объявленных границ плотности.
 * Итог пишется в консоль; тест падает при выходе плотности за границы или
 * слишком высоком пике.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TerrainScaleGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * A column counts as land only when its surface height is strictly above 63.
     */
    private static final int SEA = 63;

    /** Порог ступени между соседними колонками, в блоках. */
    private static final int STEP_BLOCK = 3;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 900)
    public static void terrainProfile(GameTestHelper helper) {
        long seed = 0L;
        int megaRange = 768;
        var tdf = new KenshiTerrainDensityFunction(seed, megaRange);

        StringBuilder log = new StringBuilder("\n[профиль рельефа континента]\n");

        // 1) Масштаб: разброс высоты суши по грубой сетке с шагом 512 блоков.
        List<Integer> coarse = new ArrayList<>();
        // -3584..3584 in steps of 512 gives 15 points per axis, 225 columns, of which only land
        // ones are kept.
        for (int wx = -3584; wx <= 3584; wx += 512) {
            for (int wz = -3584; wz <= 3584; wz += 512) {
                int y = tdf.surfaceHeightAt(wx, wz);
                if (y > SEA) coarse.add(y);
            }
        }
        Collections.sort(coarse);
        // Percentiles are taken by index into the sorted list: with 100 land samples, p10 is index
        // 10, the median 50 and p90 90. If no sample is land, the list is empty and get(0) throws.
        int lo = coarse.get(coarse.size() / 10);
        int hi = coarse.get(coarse.size() * 9 / 10);
        int med = coarse.get(coarse.size() / 2);
        log.append(String.format(Locale.ROOT,
                "  1) МАСШТАБ: проб суши %d | высота p10 %d, медиана %d, p90 %d | размах p10-p90 %d%n",
                coarse.size(), lo, med, hi, hi - lo));

        // 2) Проходимость: перепад высоты между соседними колонками, с разбивкой по биомам.
        long cols = 0, steep = 0;
        int worst = 0;
        String worstAt = "—";
        Map<String, int[]> perZone = new TreeMap<>();
        // 17 cell corners per axis give 289 cells; each checks 24 neighbouring pairs along +x, at
        // most 6936 pairs.
        for (int cx = -2048; cx <= 2048; cx += 256) {
            for (int cz = -2048; cz <= 2048; cz += 256) {
                // The biome is sampled once at the cell corner and charged for all 24 pairs, so a
                // pair past a biome edge still counts under the corner's zone.
                KenshiBiomeType b = KenshiBiomeComputer.biomeAt(seed, megaRange, cx, cz);
                // acc[0] counts the zone's land pairs, acc[1] those steeper than STEP_BLOCK.
                int[] acc = perZone.computeIfAbsent(b.name(), k -> new int[2]);
                for (int i = 0; i < 24; i++) {
                    int wx = cx + i, wz = cz;
                    int a = tdf.surfaceHeightAt(wx, wz);
                    int c = tdf.surfaceHeightAt(wx + 1, wz);
                    if (a <= SEA && c <= SEA) continue; // считаем только пары, где есть суша
                    int d = Math.abs(a - c);
                    cols++;
                    acc[0]++;
                    // The test is strictly greater: 70 next to 73 is a step of 3 and passes, while
                    // 70 next to 74 counts as steep.
                    if (d > STEP_BLOCK) {
                        steep++;
                        acc[1]++;
                    }
                    if (d > worst) {
                        worst = d;
                        worstAt = wx + "," + wz + " (" + b + ", " + a + "→" + c + ")";
                    }
                }
            }
        }
        // Math.max(1, cols) keeps the percentage at 0 instead of dividing by zero when no pair had
        // land.
        log.append(String.format(Locale.ROOT,
                "  2) ПРОХОДИМОСТЬ: колонок %d | ступень >%d блоков у %d (%.1f%%) | худшая %d%n",
                cols, STEP_BLOCK, steep, steep * 100.0 / Math.max(1, cols), worst));
        log.append("     худший перепад тут: ").append(worstAt).append('\n');
        // Zones with fewer than 40 counted pairs are dropped, and the rest are sorted by steep
        // share, highest first. The top six are joined with commas, so 12 steep of 48 prints 25%;
        // with no zone left the text is a dash.
        String worstZones = perZone.entrySet().stream()
                .filter(e -> e.getValue()[0] >= 40)
                .sorted((a, b) -> Double.compare(b.getValue()[1] * 1.0 / b.getValue()[0],
                        a.getValue()[1] * 1.0 / a.getValue()[0]))
                .limit(6)
                .map(e -> String.format(Locale.ROOT, "%s %.0f%%", e.getKey(),
                        e.getValue()[1] * 100.0 / e.getValue()[0]))
                .reduce((a, b) -> a + ", " + b).orElse("—");
        log.append("     худшие зоны по рваности: ").append(worstZones).append('\n');

        // 3) Берег: вдоль лучей от центра сравниваем край биома OCEAN с первой
        // колонкой выше уровня моря.
        List<Integer> onLand = new ArrayList<>();
        // 60 rays, one every 6 degrees. Each walks inward from radius 9000 in steps of 16 and
        // records the first radius where the biome is not OCEAN and the first where the surface is
        // above sea.
        for (int k = 0; k < 360; k += 6) {
            double rad = Math.toRadians(k);
            int biomeEdge = -1, coast = -1;
            for (int r = 9000; r >= 0; r -= 16) {
                int x = (int) (Math.cos(rad) * r), z = (int) (Math.sin(rad) * r);
                if (biomeEdge < 0 && KenshiBiomeComputer.biomeAt(seed, megaRange, x, z)
                        != KenshiBiomeType.OCEAN) biomeEdge = r;
                if (coast < 0 && tdf.surfaceHeightAt(x, z) > SEA) coast = r;
                if (biomeEdge >= 0 && coast >= 0) break;
            }
            // A positive difference means land starts farther out than the ocean biome ends: coast
            // 5200 and biomeEdge 5040 give 160. Rays that never meet both conditions are dropped.
            if (biomeEdge >= 0 && coast >= 0) onLand.add(coast - biomeEdge);
        }
        Collections.sort(onLand);
        // An empty list reports 0 instead of throwing.
        int onLandMed = onLand.isEmpty() ? 0 : onLand.get(onLand.size() / 2);
        log.append(String.format(Locale.ROOT,
                "  3) БЕРЕГ: лучей %d | океанский биом заходит на сушу на медиану %d блоков, p90 %d%n"
                        + "     (положительное = биом OCEAN лежит на земле выше уровня моря)%n",
                onLand.size(), onLandMed, onLand.isEmpty() ? 0 : onLand.get(onLand.size() * 9 / 10)));

        // 4) Контракт: плотность колонки не должна выходить за объявленные минимум и максимум.
        double dLo = tdf.m_207402_(), dHi = tdf.m_207401_();
        double worstOver = 0.0, worstUnder = 0.0;
        int violations = 0, sampled = 0, maxY = 0;
        // Steps of 61 and 67 give 99 by 90 points, 8910 columns. maxY covers every sampled column,
        // sea included.
        for (int wx = -3000; wx <= 3000; wx += 61) {
            for (int wz = -3000; wz <= 3000; wz += 67) {
                double v = tdf.columnDensity(wx, wz);
                sampled++;
                maxY = Math.max(maxY, tdf.surfaceHeightAt(wx, wz));
                // Overshoot above dHi and undershoot below dLo are counted separately, each
                // keeping its largest margin.
                if (v > dHi) {
                    violations++;
                    worstOver = Math.max(worstOver, v - dHi);
                }
                if (v < dLo) {
                    violations++;
                    worstUnder = Math.max(worstUnder, dLo - v);
                }
            }
        }
        log.append(String.format(Locale.ROOT,
                "  4) КОНТРАКТ: колонок %d | объявлено [%.2f..%.2f] | нарушений %d (перебор до %.2f, недобор до %.2f) | пик %d%n",
                sampled, dLo, dHi, violations, worstOver, worstUnder, maxY));

        // Printed before the assertions, so the figures reach the console even when the test
        // fails.
        System.out.println(log);
        helper.m_246336_(violations == 0,
                "плотность вышла за объявленный maxValue/minValue у " + violations
                        + " колонок — движок на этом заливает колонну до потолка мира" + log);
        // Caps the highest surface found on pass 4's grid.
        helper.m_246336_(maxY <= 420, "рельеф пробил разумный потолок: " + maxY + log);
        helper.m_177412_();
    }
}
