/*
 * Compares the city index with real world blocks and logs a census of indexed cities. The first
 * test finds the town nearest the test structure, loads the chunk of each indexed point in the
 * first four buildings that have points, and requires at least 95% of points to hold a block whose
 * kind matches the index. The second test walks the named sites, indexes the first eight towns and
 * only writes counts of houses, guard posts, stations, beds, cages and the settlement's guard
 * maximum to the log.
 */
package com.alvidor.gametest;

import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Указатель города против мира: каждое место, которое индекс отнёс к какому-то
 * виду, в мире и правда блок этого вида.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityIndexGameTest {

    /** Ближайший к стенду город: места первых построек совпадают с блоками мира. */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 2400)
    public static void cityIndexMatchesWorld(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        h.m_246336_(bs != null, "мир без генерации Kenshi");
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Absolute world position of the test structure's origin, used as the reference for
        // choosing the nearest town.
        BlockPos at = h.m_177449_(BlockPos.f_121853_);
        CitySites.City city = null;
        double best = Double.MAX_VALUE;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town()) continue;
            // Distance is horizontal only; height plays no part in the choice.
            double d = Math.hypot(c.cx() - at.m_123341_(), c.cz() - at.m_123343_());
            if (d < best) { best = d; city = c; }
        }
        h.m_246336_(city != null, "в мире нет городов");

        // Building an index for a town with no buildings fails the next assertion instead of
        // passing with nothing checked.
        var idx = CityIndex.of(level, city);
        h.m_246336_(!idx.buildings().isEmpty(), city.name() + ": в указателе нет построек");

        int checked = 0, ok = 0, buildings = 0;
        StringBuilder miss = new StringBuilder();
        for (var b : idx.buildings()) {
            if (b.points().isEmpty()) continue;
            // The post-increment counts a building before the test, so buildings 0 to 3 with
            // points are checked and the fifth one stops the loop.
            if (buildings++ >= 4) break; // хватит первых четырёх построек с местами
            for (var e : b.points().entrySet()) {
                for (BlockPos p : e.getValue()) {
                    // точка может лежать в незагруженном чанке — грузим сами
                    level.m_7726_().m_7587_(p.m_123341_() >> 4, p.m_123343_() >> 4, ChunkStatus.f_62326_, true);
                    var got = CityIndex.kindOf(level.m_8055_(p));
                    checked++;
                    // Kinds are compared by identity; any mismatch is added to the failure text.
                    if (got == e.getKey()) ok++;
                    else if (miss.length() < 400) miss.append(' ').append(e.getKey())
                            .append('@').append(p.m_123344_()).append('=')
                            .append(level.m_8055_(p).m_60734_().m_49954_().getString());
                }
            }
        }
        // Without this, zero checked points would satisfy the ratio test below as 0 >= 0.
        h.m_246336_(checked > 0, city.name() + ": у построек нет мест");
        // допускаем до 5% расхождений
        h.m_246336_(ok >= checked * 0.95, city.name() + ": совпало " + ok + " из " + checked + ":" + miss);

        // For example 40 checked points need at least 38 matches.
        h.m_177412_();
    }

    /**
     * Перепись первых восьми городов: дома, посты охраны в домах и прочих
     * постройках, станки, кровати, клетки и предел стражи. Только пишет в лог.
     */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 200)
    public static void cityIndexCensus(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Settlement data from the world simulation supplies the guard maximum logged for each
        // city.
        com.alvidor.alife.WorldSim sim = com.alvidor.alife.WorldSim.get(level);
        int n = 0;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // Non-towns skip before the counter increments, so n counts towns only; continue keeps
            // iterating but logs nothing past the eighth town.
            if (!c.town() || n++ >= 8) continue;
            var idx = CityIndex.of(level, c);
            int housePosts = 0, otherPosts = 0, houses = 0;
            for (var b : idx.buildings()) {
                int p = b.of(CityIndex.Kind.GUARD_POST).size();
                // A lot without a building counts as a house, and its guard posts go to the house
                // total.
                if (b.lot().building() == null) { housePosts += p; houses++; }
                else otherPosts += p;
            }
            com.alvidor.AlviDor.LOGGER.warn(
                    "[census] {} r={} домов {} постов в домах {} в прочих {} станков {} кроватей {} клеток {} | стража max {}",
                    c.name(), c.radius(), houses, housePosts, otherPosts,
                    idx.all(CityIndex.Kind.STATION).size(),
                    idx.all(CityIndex.Kind.BED).size(),
                    idx.all(CityIndex.Kind.CAGE).size(),
                    sim.settlement(c).guardMax);
        }
        // Always succeeds; the census is informational only.
        h.m_177412_();
    }

}
