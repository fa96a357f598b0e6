/*
 * Samples surface height and biome once over the whole continent on a STEP-spaced grid, then
 * computes every statistic from those two arrays. terrainSurvey runs survey only when the
 * alvidor.onlyTests system property contains "terrainsurvey". survey turns the continents mode of
 * KenshiBiomeComputer on for the whole run and restores the old value in a finally block. Its
 * steps run in order: sampling, a priority flood that gives each point its water fill level,
 * per-biome accumulation, the report table, the map and biome dump, then the optional zoom, roads
 * and landmarks sections, river and cave checks, and finally terrain_survey.txt. renderPng draws
 * both the continent map and every zoom image.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.feature.CavePath;
import com.alvidor.worldgen.feature.KenshiSurfaceFeature;
import com.alvidor.worldgen.landmark.Landmark;
import com.alvidor.worldgen.landmark.LandmarkSites;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Осмотр поверхности континента одним проходом: обход по шагу {@code STEP} берёт высоту и биом
 * в массив, дальше всё считается из массива.
 *
 * <p>Что меряется:
 * <ul>
 *   <li>по каждому биому — площадь, доли котловин глубже 4 и 12 блоков (глубина до уровня
 *       заливки от рамки и моря), максимальная глубина, доля крутых стен, диапазон высот
 *       p10–p90, доля площади под водой;</li>
 *   <li>карты terrain_continent.png и дамп биомов terrain_biomes.txt;</li>
 *   <li>по запросу {@code zoom_<биом>} — крупный план вокруг центра биома
 *       (terrain_zoom_*.png, terrain_paint_*.png);</li>
 *   <li>океан-биом на суше и суша на рамке континента;</li>
 *   <li>по запросу {@code roads} — выемки и насыпи у кромки дорог;</li>
 *   <li>по запросу {@code landmarks} — именные города и достопримечательности;</li>
 *   <li>высоты вдоль главной реки и устья пещер (terrain_cave_*.txt).</li>
 * </ul>
 * Итог пишется в terrain_survey.txt.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TerrainSurveyGameTest {
    /** Шаг обхода, блоков. */
    private static final int STEP = 8;
    /** Уровень моря. */
    private static final int SEA = 63;

    @GameTest(
            m_177046_ = "gametest_platform",
            m_177042_ = 72000
    )
    public static void terrainSurvey(GameTestHelper helper) {
        // запускается только по явному запросу в alvidor.onlyTests
        if (!System.getProperty("alvidor.onlyTests", "").toLowerCase(java.util.Locale.ROOT).contains("terrainsurvey")) {
            // When the property does not ask for the survey, the test finishes here through
            // m_177412_ without sampling anything, so ordinary test runs stay fast.
            helper.m_177412_();
            return;
        }
        try {
            // Files are written before m_177412_ is called, so a failure while writing any report
            // file takes the catch branch instead.
            survey();
            helper.m_177412_();
        } catch (Exception e) {
            // Any exception from the survey, including I/O errors from the PNG or text writers,
            // becomes a failure message that carries the exception's text.
            helper.m_177284_("обход упал: " + e);
        }
    }

    /**
     * Turns one grid of heights and biome ordinals into an image with one pixel per cell. Each
     * pixel combines a slope-based hillshade, a colour derived from the biome ordinal, a blend
     * toward pale grey with altitude, a flat blue below SEA, and darkened biome borders. step is
     * the world distance between cells and turns height differences into slopes.
     */
    private static void renderPng(File f, int w, int hgtRows, int[] hgt, byte[] bio, int step)
            throws Exception {
        BufferedImage img = new BufferedImage(w, hgtRows, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < hgtRows; j++) {
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                int h = hgt[k];
                // Neighbour indices are clamped at the image edges, so on the border the cell uses
                // its own height. The difference then spans only one step but is still divided by
                // 2*step, which halves the slope there.
                int hl = hgt[j * w + Math.max(0, i - 1)];
                int hr = hgt[j * w + Math.min(w - 1, i + 1)];
                int hu = hgt[Math.max(0, j - 1) * w + i];
                int hd = hgt[Math.min(hgtRows - 1, j + 1) * w + i];
                // Central differences give the slope per block along x and z. For example, hr - hl
                // = 16 with step 8 gives dx = 1.
                double dx = (hr - hl) / (2.0 * step);
                double dz = (hd - hu) / (2.0 * step);
                // отмывка рельефа по уклону
                double shade = 0.62 + 0.9 * (-dx * 0.7071 - dz * 0.7071) / Math.sqrt(1 + dx * dx + dz * dz);
                // Clamping keeps steep faces from going black. The upper limit of 1.25 can push
                // channels above 255, which the final clamp at setRGB handles.
                shade = Math.max(0.15, Math.min(1.25, shade));
                // The byte is masked because a stored ordinal above 127 would read back negative.
                int bt = bio[k] & 0xFF;
                // Multiplying the ordinal by a fixed 64-bit constant spreads neighbouring ordinals
                // apart. Three 0x5F-masked bit fields then add 0 to 95 to the base values 110, 100
                // and 90, so each biome keeps a stable, distinct tint.
                long hh = bt * 0x9E3779B97F4A7C15L;
                int br = 110 + (int) ((hh >>> 8) & 0x5F);
                int bg = 100 + (int) ((hh >>> 20) & 0x5F);
                int bb = 90 + (int) ((hh >>> 32) & 0x5F);
                // Altitude is mapped linearly from 50 to 350 onto 0 to 1. For example, h = 200
                // gives alt = 0.5, which places the colour halfway between the biome tint and
                // (235, 230, 225) before shading.
                double alt = Math.max(0, Math.min(1, (h - 50) / 300.0));
                int r;
                int g;
                int b;
                // Underwater cells ignore both shade and biome, so seas and lakes read as one flat
                // colour.
                if (h < SEA) {
                    r = 40;
                    g = 80;
                    b = 150;
                } else {
                    r = (int) ((br * (1 - alt) + 235 * alt) * shade);
                    g = (int) ((bg * (1 - alt) + 230 * alt) * shade);
                    b = (int) ((bb * (1 - alt) + 225 * alt) * shade);
                }
                // Only the right and lower neighbours are compared, so each biome boundary is
                // darkened on one side only, one pixel wide.
                boolean border = (i + 1 < w && bio[k + 1] != bio[k])
                        || (j + 1 < hgtRows && bio[k + w] != bio[k]);
                if (border) {
                    // Integer scaling to 60% keeps the border readable over both the shaded land
                    // and the blue water.
                    r = r * 6 / 10;
                    g = g * 6 / 10;
                    b = b * 6 / 10;
                }
                img.setRGB(i, j, (Math.max(0, Math.min(255, r)) << 16)
                        | (Math.max(0, Math.min(255, g)) << 8) | Math.max(0, Math.min(255, b)));
            }
        }
        ImageIO.write(img, "png", f);
    }

    /** Обходит континент, пишет файлы отчёта и возвращает текст отчёта. */
    private static String survey() throws Exception {
        // Saves the previous continents flag so the finally block at the end can restore it. Other
        // code reading KenshiBiomeComputer after this test then sees the setting it had before.
        boolean was = KenshiBiomeComputer.isContinents();
        KenshiBiomeComputer.setContinents(true);
        try {
            // Seed 0 and ISLAND_SCALE are also passed to every biomeAt call below, so heights and
            // biomes describe the same world.
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);
            int half = WorldScale.CONTINENT_SIZE / 2;
            // The +1 makes the grid include both the -half and the +half edges when 2*half divides
            // by STEP. For example, half = 4096 gives n = 1025.
            int n = (2 * half) / STEP + 1;
            int[] hgt = new int[n * n];
            byte[] bio = new byte[n * n];
            KenshiBiomeType[] types = KenshiBiomeType.values();
            long t0 = System.nanoTime();
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    int x = -half + i * STEP;
                    int z = -half + j * STEP;
                    // Arrays are row-major with j along z and i along x. Every later scan depends
                    // on k = j*n + i, with k % n giving x and k / n giving z.
                    hgt[j * n + i] = tdf.surfaceHeightAt(x, z);
                    bio[j * n + i] = (byte) KenshiBiomeComputer
                            .biomeAt(0L, WorldScale.ISLAND_SCALE, x, z).ordinal();
                }
            }
            // Only the sampling loop is timed, and the first report line prints this time in
            // seconds.
            long tSample = System.nanoTime() - t0;
            // уровень заливки каждой точки: вода поднимается от рамки и от моря до перевала
            int[] fill = new int[n * n];
            java.util.Arrays.fill(fill, Integer.MAX_VALUE);
            java.util.PriorityQueue<long[]> q = new java.util.PriorityQueue<>(
                    (a, b) -> Long.compare(a[0], b[0]));
            // Seeds are every frame point and every point below SEA, at the level max(height,
            // SEA). Water is therefore assumed to drain off the frame at sea level or above.
            for (int k = 0; k < n * n; k++) {
                int i = k % n;
                int j = k / n;
                boolean edge = i == 0 || j == 0 || i == n - 1 || j == n - 1;
                if (edge || hgt[k] < SEA) {
                    fill[k] = Math.max(hgt[k], SEA);
                    // Each queue entry holds the level and the grid index, and the heap keeps the
                    // lowest level first.
                    q.add(new long[]{fill[k], k});
                }
            }
            int[] di = {1, -1, 0, 0};
            int[] dj = {0, 0, 1, -1};
            // Lower levels are always expanded first, in the manner of Dijkstra's algorithm. A
            // closed basin is therefore entered first through its lowest pass. For example, a pit
            // bottom at 70 whose lowest rim point is 80 gets fill 80 and depth 10.
            while (!q.isEmpty()) {
                long[] c = q.poll();
                int k = (int) c[1];
                // A point can be queued several times as its level drops, and entries above the
                // point's current level are stale and skipped.
                if (c[0] > fill[k]) continue;
                int i = k % n;
                int j = k / n;
                for (int d = 0; d < 4; d++) {
                    int ni = i + di[d];
                    int nj = j + dj[d];
                    // Only the four orthogonal neighbours count, so water does not leak through
                    // diagonal gaps between rim points.
                    if (ni < 0 || nj < 0 || ni >= n || nj >= n) continue;
                    int nk = nj * n + ni;
                    // A neighbour's level never falls below its own ground, so fill is always at
                    // least hgt. Every grid point connects to the frame, so every point ends with
                    // a finite level.
                    int lvl = Math.max(fill[k], hgt[nk]);
                    if (lvl < fill[nk]) {
                        fill[nk] = lvl;
                        q.add(new long[]{lvl, nk});
                    }
                }
            }
            // Per-biome accumulator: cnt counts all points, under counts points below SEA, pit4,
            // pit12 and steep count dry points, and hs holds height samples for the percentiles.
            class Acc {
                long cnt;
                long pit4;
                long pit12;
                long steep;
                long under;
                int maxPit;
                List<Integer> hs = new ArrayList<>();
            }
            Map<KenshiBiomeType, Acc> acc = new EnumMap<>(KenshiBiomeType.class);
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    int k = j * n + i;
                    KenshiBiomeType b = types[bio[k]];
                    // Any biome whose name contains OCEAN is left out of the land table entirely.
                    if (b.name().contains("OCEAN")) continue;
                    Acc a = acc.computeIfAbsent(b, x -> new Acc());
                    a.cnt++;
                    // cnt is incremented first, so the 4th, 8th, 12th and later points of each
                    // biome are sampled. A biome with fewer than 4 points has an empty list.
                    if ((a.cnt & 0x3L) == 0) a.hs.add(hgt[k]); // 25% площади для перцентилей
                    // Underwater points stay in cnt, so the pit, wall and water percentages all
                    // use every point of the biome as their denominator.
                    if (hgt[k] < SEA) {
                        a.under++;
                        continue;
                    }
                    // depth is fill minus height and is never negative. A point on open ground
                    // that drains to the frame has depth 0.
                    int depth = fill[k] - hgt[k]; // глубина до уровня заливки
                    if (depth >= 4) a.pit4++;
                    if (depth >= 12) a.pit12++;
                    a.maxPit = Math.max(a.maxPit, depth);
                    // A difference of more than 8 blocks over one 8-block step means a slope
                    // steeper than 45 degrees. The else keeps a point from being counted twice
                    // when both neighbours are steep.
                    if (i + 1 < n && Math.abs(hgt[k + 1] - hgt[k]) > 8) a.steep++;
                    else if (j + 1 < n && Math.abs(hgt[k + n] - hgt[k]) > 8) a.steep++;
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(java.util.Locale.ROOT,
                    "Обход континента: %d×%d точек, шаг %d, выборка %.1f с%n%n",
                    n, n, STEP, tSample / 1e9));
            sb.append(String.format(java.util.Locale.ROOT,
                    "%-24s %8s %7s %7s %7s %6s %9s %7s%n",
                    "биом", "км²", "яма≥4", "яма≥12", "макс.я",
                    "стена", "p10-p90", "вода"));
            List<Map.Entry<KenshiBiomeType, Acc>> rows = new ArrayList<>(acc.entrySet());
            // Rows are sorted by their share of pits at least 4 deep, highest first, so the most
            // pitted biomes lead the table.
            rows.sort((a, b) -> Double.compare((double) b.getValue().pit4 / b.getValue().cnt,
                    (double) a.getValue().pit4 / a.getValue().cnt));
            long tc = 0;
            long tp4 = 0;
            long tp12 = 0;
            long ts = 0;
            for (Map.Entry<KenshiBiomeType, Acc> e : rows) {
                Acc a = e.getValue();
                a.hs.sort(Integer::compare);
                // Nearest-rank percentiles on the sorted sample. For example, 50 samples give p10
                // at index 5 and p90 at index 45.
                int p10 = a.hs.isEmpty() ? 0 : a.hs.get(a.hs.size() / 10);
                int p90 = a.hs.isEmpty() ? 0 : a.hs.get(a.hs.size() * 9 / 10);
                // Each point stands for a STEP×STEP square, 64 block² here, with one block counted
                // as one metre.
                double km2 = a.cnt * (double) STEP * STEP / 1e6;
                sb.append(String.format(java.util.Locale.ROOT,
                        "%-24s %8.1f %6.1f%% %6.1f%% %7d %5.1f%% %4d-%-4d %6.1f%%%n",
                        e.getKey().name(), km2,
                        100.0 * a.pit4 / a.cnt, 100.0 * a.pit12 / a.cnt, a.maxPit,
                        100.0 * a.steep / a.cnt, p10, p90, 100.0 * a.under / a.cnt));
                // The totals cover only land biomes, since ocean biomes never entered acc.
                tc += a.cnt;
                tp4 += a.pit4;
                tp12 += a.pit12;
                ts += a.steep;
            }
            sb.append(String.format(java.util.Locale.ROOT,
                    "%nВСЯ СУША: яма≥4 %.1f%%, яма≥12 %.1f%%, стена %.1f%%%n",
                    100.0 * tp4 / tc, 100.0 * tp12 / tc, 100.0 * ts / tc));

            // карта и дамп биомов: заголовок «x0 z0 шаг n», имена биомов, затем n строк ординалов
            renderPng(new File("terrain_continent.png"), n, n, hgt, bio, STEP);
            try (PrintWriter w = new PrintWriter(new File("terrain_biomes.txt"), "UTF-8")) {
                w.println(-half + " " + (-half) + " " + STEP + " " + n);
                // Names are printed in ordinal order, so each number in the rows below indexes
                // this list.
                for (KenshiBiomeType t : types) w.print(t.name() + " ");
                w.println();
                for (int j = 0; j < n; j++) {
                    StringBuilder row = new StringBuilder(n * 3);
                    for (int i = 0; i < n; i++) {
                        // The mask prints the ordinal unsigned, matching the name list.
                        row.append(bio[j * n + i] & 0xFF).append(' ');
                    }
                    w.println(row);
                }
            }

            // зумы: «terrainsurvey,zoom_shem» — по одному или через запятую
            for (String part : System.getProperty("alvidor.onlyTests", "")
                    .toLowerCase(java.util.Locale.ROOT).split(",")) {
                part = part.trim();
                if (part.startsWith("zoom_")) {
                    // The text after "zoom_" is upper-cased to match the enum constant names.
                    String name = part.substring(5).toUpperCase(java.util.Locale.ROOT);
                    KenshiBiomeType b;
                    try {
                        // valueOf throws for an unknown name, which is noted in the report and
                        // skipped.
                        b = KenshiBiomeType.valueOf(name);
                    } catch (Exception e) {
                        sb.append("нет биома ").append(name).append('\n');
                        continue;
                    }
                    long sx = 0;
                    long sz = 0;
                    long c = 0;
                    // Sums grid coordinates of every sample of the biome to find its centroid.
                    for (int k = 0; k < n * n; k++) {
                        if (bio[k] == b.ordinal()) {
                            sx += k % n;
                            sz += k / n;
                            c++;
                        }
                    }
                    if (c == 0) {
                        sb.append("биом ").append(name)
                                .append(" не найден на континенте\n");
                        continue;
                    }
                    // центроид, потом к ближайшей точке этого биома — якорь попадает под имя
                    double ax = (double) sx / c;
                    double az = (double) sz / c;
                    int best = 0;
                    double bd = Double.MAX_VALUE;
                    for (int k = 0; k < n * n; k++) {
                        if (bio[k] != b.ordinal()) continue;
                        double d = (k % n - ax) * (k % n - ax) + (k / n - az) * (k / n - az);
                        if (d < bd) {
                            bd = d;
                            best = k;
                        }
                    }
                    // Converts the anchor from grid indices back to world coordinates.
                    int cx = -half + (best % n) * STEP;
                    int cz = -half + (best / n) * STEP;
                    // 768 samples at 2 blocks span 1536 blocks, from 768 blocks before the anchor
                    // to 766 blocks after it on each axis.
                    int zn = 768; // 1536 блоков на сторону
                    int zs = 2;
                    int[] zh = new int[zn * zn];
                    byte[] zb = new byte[zn * zn];
                    for (int j = 0; j < zn; j++) {
                        for (int i = 0; i < zn; i++) {
                            int x = cx + (i - zn / 2) * zs;
                            int z = cz + (j - zn / 2) * zs;
                            zh[j * zn + i] = tdf.surfaceHeightAt(x, z);
                            zb[j * zn + i] = (byte) KenshiBiomeComputer
                                    .biomeAt(0L, WorldScale.ISLAND_SCALE, x, z).ordinal();
                        }
                    }
                    renderPng(new File("terrain_zoom_" + name.toLowerCase(java.util.Locale.ROOT)
                            + ".png"), zn, zn, zh, zb, zs);
                    // For SHEM only, counts columns where shemLakeDepth reaches at least 1, how
                    // many of them lie below SEA, and how many water blocks fill them. For
                    // example, h = 58 adds 5 blocks.
                    if (b == KenshiBiomeType.SHEM) {
                        int lakeCols = 0;
                        int fillCols = 0;
                        long fillBlocks = 0;
                        for (int j = 0; j < zn; j++) {
                            for (int i = 0; i < zn; i++) {
                                int x = cx + (i - zn / 2) * zs;
                                int z = cz + (j - zn / 2) * zs;
                                double carve = KenshiTerrainDensityFunction
                                        .shemLakeDepth(0L, WorldScale.ISLAND_SCALE, x, z);
                                if (carve < 1.0) continue; // вне котловины
                                lakeCols++;
                                int h = tdf.surfaceHeightAt(x, z);
                                if (h < SEA) {
                                    fillCols++;
                                    fillBlocks += SEA - h;
                                }
                            }
                        }
                        sb.append(String.format(java.util.Locale.ROOT,
                                "   ШЕМ: колонок котловин %d, с водой %d, блоков воды %d%n",
                                lakeCols, fillCols, fillBlocks));
                    }
                    // та же область на плоском фоне, раскраска через effectiveBiome
                    byte[] pb = new byte[zn * zn];
                    int[] flat = new int[zn * zn];
                    java.util.Arrays.fill(flat, 100);
                    for (int j = 0; j < zn; j++) {
                        for (int i = 0; i < zn; i++) {
                            pb[j * zn + i] = (byte) KenshiSurfaceFeature.effectiveBiome(
                                    cx + (i - zn / 2) * zs, cz + (j - zn / 2) * zs).ordinal();
                        }
                    }
                    renderPng(new File("terrain_paint_" + name.toLowerCase(java.util.Locale.ROOT)
                            + ".png"), zn, zn, flat, pb, zs);
                    // Counts zoom samples per biome ordinal. Biomes above zn*zn/200 = 2949
                    // samples, that is more than 0.5% of the area, are listed.
                    int[] cnt = new int[256];
                    for (byte bb : zb) cnt[bb & 0xFF]++;
                    for (int o = 0; o < 256; o++) {
                        if (cnt[o] > zn * zn / 200) {
                            // Repeats renderPng's base tint formula, so each report line can be
                            // matched to its colour on the zoom maps.
                            long hh = o * 0x9E3779B97F4A7C15L;
                            sb.append(String.format(java.util.Locale.ROOT,
                                    "   %s: %.0f%% цвет #%02x%02x%02x%n", types[o].name(),
                                    100.0 * cnt[o] / (zn * zn),
                                    110 + (int) ((hh >>> 8) & 0x5F), 100 + (int) ((hh >>> 20) & 0x5F),
                                    90 + (int) ((hh >>> 32) & 0x5F)));
                        }
                    }
                    // The anchor coordinates are logged so the zoom images can be located in the
                    // world.
                    sb.append("крупный план ").append(name)
                            .append(" вокруг ").append(cx).append(',').append(cz).append('\n');
                }
            }

            // океан-биом на суше и суша на рамке континента
            int oceanOrd = KenshiBiomeType.OCEAN.ordinal();
            int cnt = 0;
            int landCnt = 0;
            int edgeLand = 0;
            int inner = 0;
            for (int k = 0; k < n * n; k++) {
                int i = k % n;
                int j = k / n;
                // Counts frame points at or above SEA. The frame has 4n - 4 points in total,
                // because the four corners are shared.
                if ((i == 0 || j == 0 || i == n - 1 || j == n - 1) && hgt[k] >= SEA) edgeLand++;
            }
            StringBuilder ex = new StringBuilder();
            for (int k = 0; k < n * n; k++) {
                if (hgt[k] >= SEA) landCnt++;
                // OCEAN points count as on land only at SEA + 2 or higher, so shoreline samples a
                // block above water are ignored.
                if (bio[k] != oceanOrd || hgt[k] < SEA + 2) continue;
                cnt++;
                int ii = k % n;
                int jj = k / n;
                // Distance to the nearest side is taken in grid cells times STEP. Only points at
                // least 400 blocks inside the frame count as inner, and the first 12 are listed as
                // x,z@height.
                if (Math.min(Math.min(ii, jj), Math.min(n - 1 - ii, n - 1 - jj)) * STEP >= 400) {
                    inner++;
                    if (inner <= 12) ex.append(-half + (k % n) * STEP).append(',')
                            .append(-half + (k / n) * STEP).append('@').append(hgt[k]).append(' ');
                }
            }
            sb.append(String.format(java.util.Locale.ROOT,
                    "%nОКЕАН НА СУШЕ: %d точек сетки из %d сухих (%.2f%%), из них дальше 400 от рамки %d: %s%n"
                            + "СУША НА РАМКЕ КОНТИНЕНТА: %d точек края из %d%n",
                    cnt, landCnt, 100.0 * cnt / Math.max(1, landCnt), inner, ex, edgeLand, 4 * n - 4));

            if (System.getProperty("alvidor.onlyTests", "")
                    .toLowerCase(java.util.Locale.ROOT).contains("roads")) {
                // Roads, city sites and landmarks use seed 12345 while being measured against the
                // seed-0 terrain in tdf.
                List<com.alvidor.worldgen.city.RoadNetwork.Seg> segs =
                        com.alvidor.worldgen.city.RoadNetwork
                        .segments(12345L, tdf);
                String[] names = {"главные", "к аванпостам", "заброшенные"};
                String[] where = new String[3];
                String[] whereCut = new String[3];
                long[] len = new long[3];
                long[] cut3 = new long[3];
                long[] fill3 = new long[3];
                long[] cut6 = new long[3];
                long[] fill6 = new long[3];
                for (com.alvidor.worldgen.city.RoadNetwork.Seg sg : segs) {
                    // Abandoned segments form class 2. Otherwise, segments whose end widths are
                    // both at most 2.51 form class 1, outpost roads, and all others form class 0,
                    // main roads.
                    int cls = sg.abandoned() ? 2
                            : Math.max(sg.w1(), sg.w2()) <= 2.51 ? 1 : 0;
                    double dx = sg.x2() - sg.x1();
                    double dz = sg.z2() - sg.z1();
                    double L = Math.hypot(dx, dz);
                    // Segments shorter than one block are skipped, since their normal would divide
                    // by a near-zero length.
                    if (L < 1) continue;
                    // нормаль к оси дороги в плане
                    double nx = -dz / L;
                    double nz = dx / L;
                    // The axis is sampled every 4 blocks, and each measured sample adds 4 blocks
                    // to its class length and to any cut or fill tally.
                    for (double t = 0; t <= L; t += 4) {
                        double f = t / L;
                        double cx = sg.x1() + dx * f;
                        double cz = sg.z1() + dz * f;
                        // Road height and width are interpolated linearly between the ends. The
                        // edge offset is the interpolated w plus 1.5, so terrain is probed just
                        // outside the paving.
                        double y = sg.y1() + (sg.y2() - sg.y1()) * f;
                        double w = sg.w1() + (sg.w2() - sg.w1()) * f + 1.5;
                        // Samples at or below y = 64 are dropped from both length and counts, so
                        // low stretches near sea level do not affect the shares.
                        if (y <= 64) continue;
                        len[cls] += 4;
                        double worstCut = 0;
                        double worstFill = 0;
                        for (int sd = -1; sd <= 1; sd += 2) {
                            int edgeX = (int) Math.round(cx + nx * w * sd);
                            int ez = (int) Math.round(cz + nz * w * sd);
                            // Positive d means ground above the road surface, a cut. Negative d
                            // means ground below it, a fill. The worse of the two sides is kept
                            // for each.
                            double d = tdf.surfaceHeightAt(edgeX, ez) - y;
                            worstCut = Math.max(worstCut, d);
                            worstFill = Math.max(worstFill, -d);
                        }
                        // выемка = земля выше полотна дороги, насыпь = земля ниже полотна
                        if (worstCut >= 3) cut3[cls] += 4;
                        if (worstCut >= 6) cut6[cls] += 4;
                        if (worstFill >= 3) fill3[cls] += 4;
                        if (worstFill >= 6) fill6[cls] += 4;
                        // Only the first location with a 6-block fill or cut is kept per class. A
                        // class with none prints null.
                        if (worstFill >= 6 && where[cls] == null) {
                            where[cls] = (int) cx + "," + (int) cz
                                    + " насыпь " + (int) worstFill;
                        }
                        if (worstCut >= 6 && whereCut[cls] == null) {
                            whereCut[cls] = (int) cx + "," + (int) cz
                                    + " выемка " + (int) worstCut;
                        }
                    }
                }
                sb.append("\nДОРОГИ: доля длины со стенкой у кромки"
                        + " (выемка — земля выше полотна, насыпь — ниже)\n");
                for (int c = 0; c < 3; c++) {
                    // Shares are relative to the measured length. Math.max(1, ...) avoids division
                    // by zero for a class with no samples.
                    sb.append(String.format(java.util.Locale.ROOT,
                            "   %-14s %6.1f км  выемка≥3 %5.1f%%  ≥6 %5.1f%%"
                                    + "  насыпь≥3 %5.1f%%  ≥6 %5.1f%%%n",
                            names[c], len[c] / 1000.0,
                            100.0 * cut3[c] / Math.max(1, len[c]),
                            100.0 * cut6[c] / Math.max(1, len[c]),
                            100.0 * fill3[c] / Math.max(1, len[c]),
                            100.0 * fill6[c] / Math.max(1, len[c])));
                }
                for (int c = 0; c < 3; c++) {
                    sb.append("   пример ").append(names[c]).append(": ")
                            .append(where[c]).append(" / ").append(whereCut[c]).append('\n');
                }
            }
            if (System.getProperty("alvidor.onlyTests", "")
                    .toLowerCase(java.util.Locale.ROOT).contains("landmarks")) {
                List<LandmarkSites.Site> placedSites = LandmarkSites.sites(12345L, tdf);
                List<com.alvidor.worldgen.city.CitySites.City> named =
                        com.alvidor.worldgen.city.CitySites.named(12345L, tdf);
                int nearRiver = 0;
                for (com.alvidor.worldgen.city.CitySites.City c : named) {
                    // A named city counts as near the river when the river lies within its radius
                    // plus 120 blocks of the centre.
                    if (tdf.riverDistance(c.cx(), c.cz()) < c.radius() + 120) nearRiver++;
                }
                sb.append(String.format(java.util.Locale.ROOT,
                        "%nИМЕННЫХ ГОРОДОВ: %d, у Великой реки: %d%n", named.size(), nearRiver));
                for (LandmarkSites.Site site : placedSites) {
                    sb.append(String.format(
                            java.util.Locale.ROOT,
                            "%nДОСТОПРИМЕЧАТЕЛЬНОСТЬ %s «%s» в %d %d y%d%n",
                            site.landmark().id(),
                            site.landmark().title(),
                            site.x(),
                            site.z(),
                            site.y0()
                    ));
                }
                for (Landmark lm : LandmarkSites.landmarks()) {
                    // Landmarks are matched to placed sites by identity. Every unplaced one gets
                    // the explanation from LandmarkSites.explain.
                    if (placedSites.stream().noneMatch(st -> st.landmark() == lm)) {
                        sb.append("НЕ ВСТАЛА ").append(lm.id()).append(' ')
                                .append(lm.biome()).append(": ")
                                .append(LandmarkSites.explain(lm, 12345L, tdf)).append('\n');
                    }
                }
            }
            double rlen = tdf.riverLength();
            sb.append(String.format(java.util.Locale.ROOT,
                    "%nГЛАВНАЯ РЕКА: длина %.0f, высота центра русла через 128 блоков:%n   ",
                    rlen));
            int rdry = 0;
            int rn = 0;
            double[] re = null;
            // Walks the river centreline every 128 units, up to 1.5 times riverLength, and stops
            // at the first null. re keeps the last non-null point, used as the mouth.
            for (double a = 0; a <= rlen * 1.5; a += 128) {
                double[] c = tdf.riverCenterAt(a);
                if (c == null) break;
                re = c;
                int hh = tdf.surfaceHeightAt((int) c[0], (int) c[1]);
                rn++;
                if (hh >= SEA) rdry++;
                // Points at or above SEA are bracketed with their coordinates so dry stretches of
                // the channel stand out.
                sb.append(hh >= SEA ? "[" + hh + "@" + (int) c[0] + "," + (int) c[1] + "] "
                        : (hh + " "));
            }
            double[] rs = tdf.riverCenterAt(0.0);
            sb.append(String.format(java.util.Locale.ROOT,
                    "%n   сухих %d из %d; исток %s (%s), устье %s (%s)%n",
                    rdry, rn, (int) rs[0] + "," + (int) rs[1],
                    KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, (int) rs[0], (int) rs[1]),
                    (int) re[0] + "," + (int) re[1],
                    KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, (int) re[0], (int) re[1])));

            sb.append("\nУСТЬЯ ПЕЩЕР (x z биом высота-устья узлов):\n");
            int caves = 0;
            int maxCaves = 12;
            // Cave cells are 590 blocks wide, and floorDiv maps negative coordinates to the
            // correct cell. The scan stops once 12 caves with a non-empty path have been written.
            for (int gx = Math.floorDiv(-half, 590); gx <= Math.floorDiv(half, 590)
                    && caves < maxCaves; gx++) {
                for (int gz = Math.floorDiv(-half, 590); gz <= Math.floorDiv(half, 590)
                        && caves < maxCaves; gz++) {
                    if (!CavePath.cellHasCave(gx, gz)) continue;
                    int[] m = CavePath.cellMouth(gx, gz);
                    List<CavePath.Node> path = CavePath.build(tdf, m[0], m[1]);
                    if (path.isEmpty()) continue;
                    caves++;
                    try (PrintWriter cw = new PrintWriter(
                            new File("terrain_cave_" + m[0] + "_" + m[1] + ".txt"), "UTF-8")) {
                        for (CavePath.Node nd : path) {
                            cw.println(nd.x() + " " + nd.z() + " " + nd.y() + " "
                                    + nd.halfWidth() + " " + nd.arch());
                        }
                    }
                    sb.append(String.format(java.util.Locale.ROOT, "   %d %d %s %d %d%n", m[0],
                            m[1], KenshiBiomeComputer.biomeAt(
                                    0L, WorldScale.ISLAND_SCALE, m[0], m[1]),
                            tdf.surfaceHeightAt(m[0], m[1]), path.size()));
                }
            }
            // The report goes to the working directory, and the absolute path is printed so the
            // file can be found.
            File out = new File("terrain_survey.txt");
            try (PrintWriter w = new PrintWriter(out, "UTF-8")) {
                w.print(sb);
            }
            System.out.println("TERRAIN SURVEY -> " + out.getAbsolutePath());
            return sb.toString();
        } finally {
            // Runs even when the survey throws, so a failed run does not leave continents mode on.
            KenshiBiomeComputer.setContinents(was);
        }
    }

}
