/*
 * Measures generated caves over a 23×23 grid of cells (-11..11) using one terrain density
 * function, prints a report and fails when a threshold is missed. For each cell whose cave mouth
 * is not in an OCEAN zone, CavePath.build returns a node list that several passes read: steps for
 * drops and widths, chamber detection, a winding ratio for the trunk, cover over the roof from
 * node 26 on, and depth at the trunk end. All assertions run only after the whole grid has been
 * scanned, so every failure message carries the full report.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.feature.CavePath;

import java.util.List;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CaveGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 900)
    public static void cavesAreDeepWindingAndPassable(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("\n[замер пещер]\n");
        // The same tdf is passed to CavePath.build and queried for surface heights, so the paths
        // and their cover are measured against one terrain.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);

        int caves = 0, tooSteep = 0, tooNarrow = 0, shallowCover = 0, worstDrop = 0;
        // narrowest and minCover start at high sentinels so the first real value replaces them; if
        // nothing qualifies, the sentinel is what the report shows.
        int narrowest = 99, minCover = 999, widest = 0, openings = 0;
        long sumLen = 0, sumDepth = 0; double sumWind = 0; int longest = 0, deepest = 0;
        int chambers = 0; // «раздутых» узлов, где ход расширяется — это и есть залы

        for (int cx = -11; cx <= 11; cx++) {
            for (int cz = -11; cz <= 11; cz++) {
                if (!CavePath.cellHasCave(cx, cz)) continue;
                int[] mouth = CavePath.cellMouth(cx, cz);
                // Ocean-mouth caves and empty paths are skipped before caves is incremented, so
                // they do not lower the averages.
                if (CavePath.zoneAt(mouth[0], mouth[1]) == KenshiBiomeType.OCEAN) continue;
                List<CavePath.Node> path = CavePath.build(tdf, mouth[0], mouth[1]);
                if (path.isEmpty()) continue;
                caves++;
                sumLen += path.size(); longest = Math.max(longest, path.size());

                // ход считаем только пока это один непрерывный ствол:
                // после разъезда они уходят в разные стороны
                double walked = 0; int trunkEnd = path.size() - 1; boolean onTrunk = true;
                for (int i = 1; i < path.size(); i++) {
                    CavePath.Node a = path.get(i - 1), b = path.get(i);
                    double step = Math.hypot(a.x() - b.x(), a.z() - b.z());
                    // A horizontal step longer than 3 between neighbours is read as a jump to
                    // another branch. The first jump fixes trunkEnd at the node before it. The
                    // jump step itself is left out of the drop and width checks. Later ordinary
                    // steps are still checked but no longer add to walked.
                    if (step > 3.0) { if (onTrunk) { trunkEnd = i - 1; onTrunk = false; } continue; }
                    if (onTrunk) walked += step;
                    // The drop is positive when descending; a drop of 2 counts as too steep, while
                    // climbs give negative drops and are never counted.
                    int drop = a.y() - b.y();
                    if (drop > worstDrop) worstDrop = drop;
                    if (drop > 1) tooSteep++;
                    // Full width from half-width: half-width 4 gives 9, the smallest allowed,
                    // while 3 gives 7 and counts as too narrow. Only b is measured, so the first
                    // node's width is never checked.
                    int gap = b.halfWidth() * 2 + 1;
                    narrowest = Math.min(narrowest, gap);
                    widest = Math.max(widest, gap);
                    if (gap < 9) tooNarrow++;
                }
                // зал — узел с полушириной от 8, шире обоих соседей (левого — не уже)
                for (int i = 1; i < path.size() - 1; i++) {
                    int hw = path.get(i).halfWidth();
                    // With half-widths 7,8,8,8,7 only the last 8 passes (>= left, > right), so a
                    // flat run of wide nodes counts once. This loop covers the whole path,
                    // branches included.
                    if (hw >= 8 && hw >= path.get(i - 1).halfWidth()
                            && hw > path.get(i + 1).halfWidth()) chambers++;
                }
                // извилистость: путь по стволу к расстоянию по прямой от устья
                // до конца ствола — узла перед разъездом
                CavePath.Node end = path.get(trunkEnd);
                // The floor of 1 avoids dividing by zero when the trunk ends at its mouth; walked
                // 300 over a straight line of 150 gives a winding of 2.0.
                double straight = Math.max(1, Math.hypot(end.x() - mouth[0], end.z() - mouth[1]));
                sumWind += walked / straight;

                // толщина породы над сводом для узлов дальше устья
                for (int i = 26; i < path.size(); i++) {
                    CavePath.Node n = path.get(i);
                    int surf = tdf.surfaceHeightAt(n.x(), n.z());
                    if (n.y() >= surf - 2) { openings++; continue; }
                    int cover = surf - (n.y() + n.arch());
                    minCover = Math.min(minCover, cover);
                    if (cover < 0) shallowCover++;
                }
                // глубина конца ствола под поверхностью
                int under = tdf.surfaceHeightAt(end.x(), end.z()) - end.y();
                sumDepth += under; deepest = Math.max(deepest, under);
            }
        }
        // Math.max(1, caves) keeps the averages finite when no cave was measured.
        double avgLen = (double) sumLen / Math.max(1, caves);
        double avgDepth = (double) sumDepth / Math.max(1, caves);
        double avgWind = sumWind / Math.max(1, caves);

        log.append(String.format(Locale.ROOT,
                "  пещер %d | узлов в среднем %.0f, максимум %d | залов %d%n",
                caves, avgLen, longest, chambers));
        log.append(String.format(Locale.ROOT,
                "  проходимость: худший спуск %d при пороге %d | самое узкое %d при пороге %d%n",
                worstDrop, 1, narrowest, 9));
        log.append(String.format(Locale.ROOT,
                "  глубина: в среднем %.0f блоков под поверхностью, максимум %d | худшее перекрытие %d | выходов на склон %d%n",
                avgDepth, deepest, minCover, openings));
        log.append(String.format(Locale.ROOT,
                "  извилистость %.2f (1.0 = прямой коридор)%n", avgWind));
        System.out.println(log);

        helper.m_246336_(caves >= 20, "пещер слишком мало для замера: " + caves);
        helper.m_246336_(tooSteep == 0, "ступеней круче 1 блока: " + tooSteep + log);
        helper.m_246336_(tooNarrow == 0, "мест уже 9 блоков: " + tooNarrow + log);
        helper.m_246336_(shallowCover == 0,
                "свод вылезает наружу в " + shallowCover + " узлах — это и есть «потолка нету»" + log);
        helper.m_246336_(avgLen >= 150, "ход слишком короткий: " + avgLen + " узлов" + log);
        helper.m_246336_(avgDepth >= 20, "ход не уходит под землю: в среднем " + avgDepth + " блоков" + log);
        // An average winding outside 1.4..6.0 fails, whether it is too close to a straight
        // corridor or too tangled.
        helper.m_246336_(avgWind >= 1.4 && avgWind <= 6.0,
                String.format(Locale.ROOT,
                        "извилистость %.2f вне разумного (1.4..6.0): либо прямой коридор, либо клубок%s",
                        avgWind, log));
        double chambersPerCave = (double) chambers / Math.max(1, caves);
        // This line is added after the report was printed, so it shows only in the later failure
        // messages and in the separate println below.
        log.append(String.format(Locale.ROOT,
                "  залов на пещеру %.1f | самый широкий ход %d%n", chambersPerCave, widest));
        System.out.println("  залов на пещеру " + String.format(Locale.ROOT, "%.1f", chambersPerCave)
                + ", самый широкий ход " + widest);
        helper.m_246336_(chambers > 0, "ни одного зала на весь замер" + log);
        helper.m_246336_(chambersPerCave >= 4,
                "залов на пещеру всего " + chambersPerCave + " — тайников будет столько же" + log);
        // A width of 21 needs at least one node with a half-width of 10.
        helper.m_246336_(widest >= 21, "самый широкий ход всего " + widest + " блоков — залов как таковых нет" + log);
        helper.m_177412_();
    }

}
