/*
 * One game test checks that wall height follows city size. Among town-layout cities ordered
 * farthest from the origin first, it picks the first whose plan has wall height 8 and the first
 * with 11, skipping any whose first gate has a loaded or saved chunk nearby. It forces the chunks
 * within 24 blocks of each first gate and waits for them to become ready. It then builds a
 * histogram of the top solid block in each wall column and compares the most common top against
 * each plan's wallH, releasing the chunks first.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Высота стен от размера города: у ворот малого города (wallH 8) и
 * столицы (wallH 11) считается самая частая верхняя высота кладки.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityWallHeightGameTest {

    /** Окрестность ворот, в блоках. */
    private static final int AREA = 24;

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 12000)
    public static void wallHeightFollowsCitySize(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Cities are derived from the active biome source's terrain, so without one the test
        // fails.
        if (bs == null) { helper.m_177284_("мир не кенши"); return; }
        KenshiTerrainDensityFunction tdf =
            new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        List<CitySites.City> towns = new ArrayList<>();
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf))
            if (CityLook.townLayout(c)) towns.add(c);
        // Squared distance is computed in double because a coordinate such as 50000 squares to
        // 2.5e9, past int range; reversed puts the farthest cities first.
        towns.sort(Comparator.comparingDouble(
            (CitySites.City c1) -> (double) c1.cx() * c1.cx() + (double) c1.cz() * c1.cz()).reversed());
        CitySites.City small = null, big = null;
        for (CitySites.City c : towns) {
            CityPlan plan = CityPlan.of(c, level.m_7328_());
            // Only the first gate is used; cities without gates, or with any chunk near the gate
            // loaded or saved, are skipped, so the measured walls are generated during this test.
            if (plan.gates.isEmpty() || onDisk(level, plan.gates.get(0))) continue;
            if (small == null && plan.wallH == 8) small = c;
            if (big == null && plan.wallH == 11) big = c;
            if (small != null && big != null) break;
        }
        if (small == null || big == null) {
            helper.m_177284_("нет пары несгенерированных городов (малый/столица)"); return;
        }
        List<CitySites.City> picked = List.of(small, big);

        // Форсим чанки вокруг ворот обоих городов.
        List<ChunkPos> forced = new ArrayList<>();
        for (CitySites.City c : picked) {
            CityPlan.Gate g = CityPlan.of(c, level.m_7328_()).gates.get(0);
            // With AREA 24, a gate at x 100 spans blocks 76 to 124, which is chunks 4 to 7, so
            // each gate forces up to 4×4 chunks.
            for (int cx = (g.x() - AREA) >> 4; cx <= (g.x() + AREA) >> 4; cx++)
            for (int cz = (g.z() - AREA) >> 4; cz <= (g.z() + AREA) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new ChunkPos(cx, cz));
            }
        }
        // чанки так и не начали тикать — отпускаем их перед таймаутом
        helper.m_177306_(11990L, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false)));
        // Ждём не меньше 100 тиков и пока все форсированные чанки не начнут тикать.
        long start = level.m_46467_();
        final boolean[] done = {false};
        helper.m_177423_(() -> {
            // Measuring starts no earlier than 100 ticks in, and only once every forced chunk
            // passes the level's check.
            if (done[0] || level.m_46467_() - start < 100) return;
            for (ChunkPos cp : forced)
                if (!level.m_183438_(cp.m_45588_())) return;
            done[0] = true;
            StringBuilder log = new StringBuilder("\n[высота стен]\n");
            int[] mode = new int[2];
            for (int k = 0; k < 2; k++) {
                CitySites.City c = picked.get(k);
                CityPlan plan = CityPlan.of(c, level.m_7328_());
                CityPlan.Gate g = plan.gates.get(0);
                Map<Integer, Integer> hist = new TreeMap<>();
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                for (int x = g.x() - AREA; x <= g.x() + AREA; x++)
                for (int z = g.z() - AREA; z <= g.z() + AREA; z++) {
                    // Only columns the plan marks as wall are sampled; gate openings and other
                    // zones nearby are ignored.
                    if (plan.zoneAt(x, z) != CityPlan.Zone.WALL) continue;
                    int top = -1;
                    // Верхний твёрдый блок колонки над flatY.
                    for (int dy = 0; dy <= 17; dy++) {
                        p.m_122178_(x, c.flatY() + dy, z);
                        // dy runs to 17 and keeps the highest solid offset, so gaps below the top
                        // do not matter; a column with nothing solid adds no entry.
                        if (level.m_8055_(p).m_280296_()) top = dy;
                    }
                    if (top >= 0) hist.merge(top, 1, Integer::sum);
                }
                int best = -1, bestN = 0;
                // Strict > over the TreeMap's ascending keys sends ties to the lower height, so
                // {9:10, 10:10} gives 9; an empty histogram leaves -1, which fails the range
                // checks.
                for (var e : hist.entrySet()) if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
                mode[k] = best;
                log.append(String.format("  %s (ранг %d): wallH=%d, верх кладки по колонкам %s, мода %d%n",
                    c.name(), c.rank(), plan.wallH, hist, best));
            }
            for (ChunkPos cp : forced) level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            System.out.println(log);
            // hs is read from the plan again and is 8 for the chosen small city; each mode may
            // exceed its wallH by up to 2, and the capital's mode must come out strictly higher.
            int hs = CityPlan.of(picked.get(0), level.m_7328_()).wallH, hb = 11;
            if (mode[0] < hs || mode[0] > hs + 2) { helper.m_177284_("стена малого города не своей высоты" + log); return; }
            if (mode[1] < hb || mode[1] > hb + 2) { helper.m_177284_("стена столицы не своей высоты" + log); return; }
            if (mode[1] <= mode[0]) { helper.m_177284_("столица не выше малого города" + log); return; }
            helper.m_177412_();
        });
    }

    /** Загружен ли или сохранён на диске хоть один чанк у ворот. */
    private static boolean onDisk(ServerLevel level, CityPlan.Gate g) {
        // Returns true on the first chunk found loaded or with saved data; join blocks until the
        // lookup's future completes.
        for (int cx = (g.x() - AREA) >> 4; cx <= (g.x() + AREA) >> 4; cx++)
        for (int cz = (g.z() - AREA) >> 4; cz <= (g.z() + AREA) >> 4; cz++) {
            if (level.m_7232_(cx, cz)) return true;
            if (level.m_7726_().f_8325_.m_223454_(new ChunkPos(cx, cz)).join().isPresent()) return true;
        }
        return false;
    }
}
