/*
 * Reads the exported map image and its JSON placement, samples loaded world columns around the
 * player as water or land, and finds the map shift that makes the image agree best with those
 * samples; terrain instead compares a computed surface height with the real ocean-floor heightmap.
 * run fills two parallel grids, real for the water flag and known for whether the column was
 * loaded, and repeats the same x/z loops in search and in the mismatch tally so that index (i, j)
 * always refers to the same world column. search is called three times in order: at zero shift,
 * over a coarse window, then finely around the coarse winner. All results go back to the player as
 * chat messages.
 */
package com.alvidor.worldgen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.util.LoadedChunks;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Сверка мира с картинкой {@code kenshi_map.png}: вокруг игрока по колонкам
 * мира берутся пробы «вода/суша» и сравниваются с цветом карты, ищется сдвиг
 * карты с лучшим совпадением. Плюс сверка расчётного рельефа с настоящим.
 */
public final class MapCheck {

    /** Окно грубого поиска смещения, ±блоков. */
    private static final int SEARCH = 160;
    /** Шаг грубого поиска смещения, блоков. */
    private static final int COARSE = 8;

    private MapCheck() {}

    public static void run(ServerPlayer player, int radius) {
        ServerLevel level = player.m_284548_();
        File dir = level.m_7654_().m_129843_(LevelResource.f_78182_).toFile();
        File png = new File(dir, "kenshi_map.png");
        File json = new File(dir, "kenshi_map.json");
        // Both files are required because the image gives the pixels while the JSON gives ox, oz
        // and size, the world origin and block span of the image; without either the pixel lookup
        // cannot be built.
        if (!png.exists() || !json.exists()) {
            msg(player, "§cКарта ещё не построена — сначала /kenshi map");
            return;
        }

        BufferedImage img;
        int ox, oz, span;
        try {
            img = ImageIO.read(png);
            JsonObject root = JsonParser.parseString(Files.readString(json.toPath())).getAsJsonObject();
            ox = root.get("ox").getAsInt();
            oz = root.get("oz").getAsInt();
            span = root.get("size").getAsInt();
        } catch (Exception e) {
            msg(player, "§cНе удалось прочитать карту: " + e.getMessage());
            return;
        }
        // Only the width is used as the resolution, so the image is treated as square; for example
        // size 4096 over 1024 px gives bpp 4 blocks per pixel.
        int res = img.getWidth();
        double bpp = (double) span / res; // блоков на пиксель

        int px = player.m_146903_(), pz = player.m_146907_();
        // For radius 96, step is max(2, 4) = 4, giving 49 samples per row; however small the
        // radius, step never drops below 2.
        int step = Math.max(2, radius / 24); // около 48 проб на сторону
        int n = 0, water = 0;
        // Проба учитывается, только если её колонка прогружена.
        int side = 2 * radius / step + 1;
        // side equals the number of x values the loop visits, floor(2*radius/step)+1, so i and j
        // always stay inside both arrays.
        boolean[][] real = new boolean[side][side];
        boolean[][] known = new boolean[side][side];
        int i = 0;
        for (int x = px - radius; x <= px + radius; x += step, i++) {
            int j = 0;
            for (int z = pz - radius; z <= pz + radius && j < side; z += step, j++) {
                if (!LoadedChunks.column(level, x, z)) continue;
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // A sample counts as water when the fluid test holds for either the block at the
                // heightmap top or the one just below it.
                boolean isWater = level.m_8055_(new BlockPos(x, top - 1, z)).m_60819_().m_76170_()
                        || level.m_8055_(new BlockPos(x, top, z)).m_60819_().m_76170_();
                real[i][j] = isWater;
                known[i][j] = true;
                if (isWater) water++;
                n++;
            }
        }
        // Fewer than 40 loaded samples gives too weak a match ratio to compare shifts, so the
        // command stops.
        if (n < 40) {
            msg(player, "§cСлишком мало прогруженной местности вокруг — отойди дальше или уменьши радиус");
            return;
        }
        // Integer percentage: 1 water sample out of 40 gives 2 and aborts, while 2 out of 40 gives
        // 5 and continues; on nearly all-land ground every shift matches about equally, so none
        // can be told apart.
        if (water * 100 / n < 3) {
            msg(player, "§eВоды вокруг почти нет (§f" + water + "§e из §f" + n
                    + "§e проб) — сдвиг так не измерить.");
            msg(player, "§eВстань у реки или берега, где вода занимает заметную часть вида.");
            return;
        }

        // Сдвиг карты относительно мира: без сдвига, грубо в ±SEARCH с шагом
        // COARSE, затем точно в ±8 около лучшего грубого.
        int[] zero = search(img, real, known, radius, step, px, pz, ox, oz, bpp, res, 0, 1);
        // The coarse window ±160 with step 8 scores 41×41 = 1681 shifts, and the fine pass then
        // scores 17×17 = 289 shifts around that winner, so the final shift can reach 168 from
        // zero.
        int[] b1 = search(img, real, known, radius, step, px, pz, ox, oz, bpp, res, SEARCH, COARSE);
        int[] b2 = search(img, real, known, radius, step, px, pz, ox, oz, bpp, res, 8, 1, b1[0], b1[1]);

        msg(player, "§6[Карта]§r сверка местности вокруг тебя с картинкой карты:");
        msg(player, "  §7проб §f" + n + "§7, из них вода §9" + water
                + "§7 | карта §f" + res + "px§7, охват §f" + span
                + "§7 (" + String.format("%.1f", bpp) + " бл/px)");
        if (water == 0) msg(player, "  §eРядом нет воды — встань у реки или берега, по суше сдвиг не определить");

        // Расхождения карты и мира без сдвига, по видам.
        int sx = b2[0], sz = b2[1];
        // The zero guard covers the case where no sample maps inside the image; otherwise, for
        // example, 45 matches out of 60 gives 75.
        int zeroPct = zero[3] == 0 ? 0 : zero[2] * 100 / zero[3];
        int bestPct = b2[3] == 0 ? 0 : b2[2] * 100 / b2[3];
        int mapWaterWorldLand = 0, mapLandWorldWater = 0;
        i = 0;
        for (int x = px - radius; x <= px + radius; x += step, i++) {
            int j = 0;
            for (int z = pz - radius; z <= pz + radius && j < real.length; z += step, j++) {
                if (!known[i][j]) continue;
                // This uses the same pixel mapping as search with no shift, so the two counts
                // describe the unshifted map; for example ox = -2048, bpp 4 and x = 100 give ix =
                // 537.
                int ix = (int) ((x - ox) / bpp), iz = (int) ((z - oz) / bpp);
                if (ix < 0 || iz < 0 || ix >= res || iz >= res) continue;
                int rgb = img.getRGB(ix, iz);
                // вода на карте — зелёный канал больше красного
                boolean mapWater = ((rgb >> 8) & 0xFF) > ((rgb >> 16) & 0xFF);
                // Only disagreeing samples are counted here, split by which of the two sources
                // says water.
                if (mapWater && !real[i][j]) mapWaterWorldLand++;
                if (!mapWater && real[i][j]) mapLandWorldWater++;
            }
        }

        msg(player, "  §7без сдвига совпадает §f" + zeroPct + "%§7, лучшее совпадение §f" + bestPct + "%");
        msg(player, "  §7на карте вода, в мире суша: §f" + mapWaterWorldLand
                + "§7 | на карте суша, в мире вода: §f" + mapLandWorldWater);
        // A best shift on the window edge may have a better match lying outside the window.
        if (Math.abs(sx) >= SEARCH || Math.abs(sz) >= SEARCH) {
            msg(player, "  §eПоиск упёрся в предел (§f±160§e) — замер недостоверен, данных мало");
        } else if (sx == 0 && sz == 0 || bestPct - zeroPct < 3) {
            // && binds tighter than ||, so the map is reported in place when the best shift is
            // zero or when it gains less than 3 points over zero; for example 80% against 82% is
            // treated as noise.
            msg(player, "  §aКарта на месте§7 (лучший сдвиг " + sx + "," + sz
                    + " даёт всего +" + (bestPct - zeroPct) + "%, это шум; точность ±" + step + " бл)");
        } else {
            // search reads the pixel at x + sx, so the reported shift is how far a world point
            // must move to land on its matching pixel.
            msg(player, "  §cСДВИГ: §f" + sx + ", " + sz + "§c блока "
                    + "§7(+" + (bestPct - zeroPct) + "% к совпадению — на столько карта смещена относительно мира)");
        }
    }

    /**
     * Лучший сдвиг карты в окне ±range с шагом stride вокруг center (или 0,0):
     * {sx, sz, совпавших проб, всего проб}.
     */
    private static int[] search(BufferedImage img, boolean[][] real, boolean[][] known,
                                int radius, int step, int px, int pz, int ox, int oz,
                                double bpp, int res, int range, int stride, int... center) {
        // The varargs center lets one method scan either a window around 0,0 or a window around an
        // earlier winner; with range 0 and stride 1 it scores just the center shift.
        int cx0 = center.length > 0 ? center[0] : 0;
        int cz0 = center.length > 1 ? center[1] : 0;
        // bestScore starts at -1 and the comparison is strict, so ties keep the first shift in
        // scan order (lowest sx, then lowest sz), and if no shift has any in-image sample the
        // result stays {0, 0, 0, 0}.
        double bestScore = -1;
        int bsx = 0, bsz = 0, bestHit = 0, bestTot = 0;
        for (int sx = cx0 - range; sx <= cx0 + range; sx += stride) {
            for (int sz = cz0 - range; sz <= cz0 + range; sz += stride) {
                int hit = 0, tot = 0;
                int i = 0;
                for (int x = px - radius; x <= px + radius; x += step, i++) {
                    int j = 0;
                    for (int z = pz - radius; z <= pz + radius && j < real.length; z += step, j++) {
                        if (!known[i][j]) continue;
                        int ix = (int) ((x + sx - ox) / bpp), iz = (int) ((z + sz - oz) / bpp);
                        // Samples whose shifted position falls off the image are left out of tot,
                        // so shifts near the image edge are scored on fewer samples.
                        if (ix < 0 || iz < 0 || ix >= res || iz >= res) continue;
                        int rgb = img.getRGB(ix, iz);
                        boolean mapWater = ((rgb >> 8) & 0xFF) > ((rgb >> 16) & 0xFF);
                        tot++;
                        if (mapWater == real[i][j]) hit++;
                    }
                }
                // The score is the fraction of in-image samples whose map colour agrees with the
                // world flag, with water and land matches counting alike.
                double score = tot == 0 ? -1 : (double) hit / tot;
                if (score > bestScore) {
                    bestScore = score; bsx = sx; bsz = sz; bestHit = hit; bestTot = tot;
                }
            }
        }
        return new int[]{bsx, bsz, bestHit, bestTot};
    }

    /**
     * Сверка рельефа нашим расчётом высоты против настоящего {@code OCEAN_FLOOR}
     * из прогруженных чанков. Медиана ошибки не больше 2 и не меньше 75% проб
     * в ±3 блока — расчёт совпадает с миром.
     */
    public static void terrain(ServerPlayer player, int radius) {
        ServerLevel level = player.m_284548_();
        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        // A null here means the level is not using this generator, so there is no seed offset or
        // island scale to compute with.
        if (bs == null) {
            msg(player, "§cЭто не кенши-генерация.");
            return;
        }
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        int px = player.m_146903_(), pz = player.m_146907_();
        // Radius 128 gives step 4 and up to 65×65 samples, of which unloaded columns are skipped.
        int step = Math.max(2, radius / 32);
        List<Integer> errs = new ArrayList<>();
        int within3 = 0;
        for (int x = px - radius; x <= px + radius; x += step) {
            for (int z = pz - radius; z <= pz + radius; z += step) {
                if (!LoadedChunks.column(level, x, z)) continue;
                // The heightmap value is the first free y above the column, so subtracting 1 names
                // the top floor block itself.
                int real = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                int pred = tdf.surfaceHeightAt(x, z);
                int e = Math.abs(pred - real);
                errs.add(e);
                if (e <= 3) within3++;
            }
        }
        if (errs.size() < 40) {
            msg(player, "§cСлишком мало прогруженной местности вокруг — отойди дальше или уменьши радиус");
            return;
        }
        // After sorting, the median is the element at size/2 and p90 the one at floor(size*0.9);
        // for 100 errors these are indices 50 and 90, and the index always stays in range because
        // 0.9*size is less than size.
        Collections.sort(errs);
        int median = errs.get(errs.size() / 2);
        int p90 = errs.get((int) (errs.size() * 0.9));
        int pct = within3 * 100 / errs.size();
        msg(player, "§6[Рельеф]§r расчёт против настоящей земли вокруг тебя:");
        msg(player, "  §7проб §f" + errs.size() + "§7, масштаб §f" + bs.getIslandScale()
                + "§7 (WorldScale " + WorldScale.ISLAND_SCALE + ")");
        msg(player, "  §7медиана ошибки §f" + median + "§7 бл | в ±3 блока §f" + pct
                + "%§7 | 90-й перцентиль §f" + p90 + "§7 бл");
        // Both conditions must hold: a median error of at most 2 and at least 75% of samples
        // within 3 blocks.
        if (median <= 2 && pct >= 75) {
            msg(player, "  §aРасчёт совпадает с миром§7 (остаток — фичи, правящие рельеф: дороги, площадки городов)");
        } else {
            msg(player, "  §cРАСЧЁТ И МИР РАСХОДЯТСЯ — дороги/города планируются по несуществующему рельефу");
        }
    }

    private static void msg(ServerPlayer p, String s) {
        // Wraps the text in a chat component and sends it to this one player.
        p.m_213846_(Component.m_237113_(s));
    }
}
