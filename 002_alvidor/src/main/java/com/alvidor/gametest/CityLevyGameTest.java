/*
 * A game test for raising a levy from a town the player holds. The helper towns builds the list of
 * towns from the active biome source. The test then picks an origin town whose levy is not already
 * out and a neighbour within 3000 that is not contested, hands the origin to a random leader and
 * fills its garrison. It dispatches as many troops as the city screen snapshot offers and checks
 * the garrison accounting, the floor kept by Levy.keep and the recorded campaign. It then expects
 * a second dispatch by the same leader, and one by an unrelated UUID, not to return OK. When setup
 * cannot proceed, it reports a message through m_177284_ and returns early.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.Levy;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.network.CityScreenOpenPacket;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Созвать войско из города под игроком можно — и только оно. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityLevyGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Builds a terrain density function from the biome source's seed offset and island scale, asks
     * CitySites for named sites, and keeps only entries whose town flag is set.
     */
    private static java.util.List<CitySites.City> towns(net.minecraft.server.level.ServerLevel level) {
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        // With no active biome source there is nothing to build from, so the caller receives an
        // empty list and stops at its isEmpty check.
        if (biomeSource == null) return java.util.List.of();
        KenshiTerrainDensityFunction densityFunction =
                new KenshiTerrainDensityFunction(biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        return CitySites.named(level.m_7328_(), densityFunction).stream()
                .filter(CitySites.City::town).toList();
    }

    /**
     * Есть город под игроком и сосед ближе 3000 — из него можно созвать ополчение,
     * второй поход оттуда же и поход от постороннего не собираются.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void cityUnderPlayerCanMarchOnANeighbour(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        java.util.List<CitySites.City> all = towns(level);
        if (all.isEmpty()) {
            helper.m_177284_("мир не отдал ни одного города — проверять нечего");
            return;
        }

        WorldSim sim = WorldSim.get(level);
        UUID leader = UUID.randomUUID();

        // Берём город, из которого ополчение ещё не ушло, и соседа ближе 3000,
        // за которого сейчас никто не воюет.
        CitySites.City origin = null, targetCity = null;
        // Takes the first town whose levy is not out and pairs it with the first other town that
        // passes both neighbour checks.
        for (CitySites.City city : all) {
            if (FactionWarEngine.levyOut(level, Settlement.key(city))) continue;
            for (CitySites.City other : all) {
                // Identity comparison skips pairing a town with itself.
                if (other == city) continue;
                double dx = other.cx() - city.cx(), dz = other.cz() - city.cz();
                // Squared distances avoid a square root; for example dx 2000 and dz 2500 give
                // 10,250,000, which exceeds 9,000,000, so that pair is skipped.
                if (dx * dx + dz * dz > 3000L * 3000L) continue;
                if (FactionWarEngine.targetContested(level, other)) continue;
                origin = city;
                targetCity = other;
                break;
            }
            // Leaves the outer loop once the inner loop has found a pair.
            if (origin != null) break;
        }
        if (origin == null) {
            helper.m_177284_("нет ни одного города со свободным соседом ближе 3000");
            return;
        }

        // 1) Под игроком, гарнизон доведён до полного.
        CityOwnership.get(level).captureByPlayer(Settlement.key(origin), leader);
        Settlement res = sim.settlement(origin);
        // Credits the gap to guardMax: with guard 12 and guardMax 40 it credits 28.
        sim.creditGuard(Settlement.key(origin), res.guardMax - res.guard);

        // То, что видит экран города.
        CityScreenOpenPacket snap = CityScreenOpenPacket.gather(level, origin, leader);
        // The snapshot's available count is what the levy sends, so a value of zero or less leaves
        // nothing to dispatch.
        if (snap.available <= 0) {
            helper.m_177284_("город не даёт ни одного бойца: " + snap.garrison + "/" + snap.guardMax);
            return;
        }

        // 2) Ополчение выходит в поход: гарнизон списывается, но не ниже пола.
        int before = sim.settlement(origin).guard;
        int troops = snap.available;
        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchLevy(level, origin, targetCity, troops, leader);
        if (d.result != FactionWarEngine.DispatchResult.OK) {
            helper.m_177284_("поход не ушёл: " + d.result);
            return;
        }
        int after = sim.settlement(origin).guard;
        // The garrison must drop by exactly the troops sent: 40 before and 30 sent must leave 10.
        if (after != before - troops) {
            helper.m_177284_("гарнизон списан неверно: было " + before + ", ушло " + troops + ", стало " + after);
        }
        if (after < Levy.keep(sim.settlement(origin).guardMax)) {
            helper.m_177284_("город оголён ниже пола: " + after);
        }
        boolean found = false;
        for (Campaign c : CampaignData.get(level).all()) {
            // Matches on the owner, the levy flag and the target's name rather than the target
            // object itself.
            if (leader.equals(c.owner) && c.levy && c.target.name().equals(targetCity.name())) found = true;
        }
        if (!found) {
            helper.m_177284_("поход ополчения не вышел");
        }

        // 3) Второй поход из того же города не собирается.
        FactionWarEngine.Dispatch again =
                FactionWarEngine.dispatchLevy(level, origin, targetCity, 1, leader);
        if (again.result == FactionWarEngine.DispatchResult.OK) {
            helper.m_177284_("из города с ушедшей армией собрали второй поход");
        }

        // 4) Посторонний не может увести гарнизон чужого города.
        FactionWarEngine.Dispatch stranger =
                FactionWarEngine.dispatchLevy(level, origin, targetCity, 1, UUID.randomUUID());
        if (stranger.result == FactionWarEngine.DispatchResult.OK) {
            helper.m_177284_("посторонний увёл гарнизон чужого города");
        }

        helper.m_177412_();
    }
}
