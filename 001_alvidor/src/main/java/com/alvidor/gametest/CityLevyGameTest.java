/*
 * Game test that finds a town with no levy out and an uncontested neighbour within 3000 blocks,
 * gives it to a fresh player UUID, fills its guard reserve and sends a levy march at the
 * neighbour. It checks that the garrison drops by exactly the troops sent and stays at or above
 * the Levy.keep floor, and that a march owned by that player toward the target appears in
 * PatrolSim. It also checks that the same city and a different player are each refused a second
 * levy. If there are no towns, no suitable pair or no free troops, the test fails with a message
 * before dispatching.
 */
package com.alvidor.gametest;

import com.alvidor.city.Levy;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionRaidMarch;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.network.CityScreenOpenPacket;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityLevyGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Rebuilds the terrain density function from the active biome source's seed offset and island
     * scale, so CitySites can regenerate the named cities for this world seed. Only entries marked
     * as towns are kept, and an empty list comes back when no biome source is active.
     */
    private static List<CitySites.City> towns(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return List.of();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        return CitySites.named(level.m_7328_(), tdf).stream()
                .filter(CitySites.City::town).toList();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void cityUnderPlayerCanMarchOnANeighbour(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CitySites.City> all = towns(level);
        if (all.isEmpty()) {
            helper.m_177284_("мир не отдал ни одного города — проверять нечего");
            return;
        }
        PatrolSim sim = PatrolSim.get(level);
        UUID leader = UUID.randomUUID();

        CitySites.City origin = null, targetCity = null;
        for (CitySites.City c : all) {
            // A city whose levy is already out cannot be an origin, so it is skipped before its
            // neighbours are scanned.
            if (FactionWarEngine.levyOut(level, sim, PatrolSim.key(c))) continue;
            for (CitySites.City other : all) {
                if (other == c) continue;
                double dx = other.cx() - c.cx(), dz = other.cz() - c.cz();
                // Compares squared distances to avoid a square root: dx 2000 and dz 2500 give
                // 10,250,000, which is above 9,000,000, so that pair is skipped.
                if (dx * dx + dz * dz > 3000.0 * 3000.0) continue;
                if (FactionWarEngine.targetContested(level, other)) continue;
                // This break leaves only the inner loop, and the check below ends the outer one.
                origin = c; targetCity = other; break;
            }
            if (origin != null) break;
        }
        if (origin == null) {
            helper.m_177284_("нет ни одного города со свободным соседом ближе 3000");
            return;
        }
        // Ownership by the leader is set before the reserve is topped up and before gather and
        // dispatch are called for that leader.
        CityOwnership.get(level).captureByPlayer(PatrolSim.key(origin), leader);
        PatrolSim.CityReserve res = sim.reserve(origin);
        // Credits exactly the missing guards, so the reserve stands at guardMax and troops above
        // the floor are available.
        sim.creditGuardReserve(PatrolSim.key(origin), true,
                res.guardMax - res.guard);

        CityScreenOpenPacket snap = CityScreenOpenPacket.gather(level, origin, leader);
        if (snap.available <= 0) {
            helper.m_177284_("город не даёт ни одного бойца: " + snap.garrison + "/" + snap.guardMax);
            return;
        }
        int before = sim.reserve(origin).guard;
        // Sends every troop the city screen offers, so the floor check below is tested at its
        // limit.
        int troops = snap.available;

        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchLevy(
                level, origin, targetCity, troops, leader);
        if (d.result != FactionWarEngine.DispatchResult.OK) {
            helper.m_177284_("поход не ушёл: " + d.result);
            return;
        }
        int after = sim.reserve(origin).guard;
        // Accounting must be exact: with before 20 and troops 14, after must be 6.
        if (after != before - troops)
            helper.m_177284_("гарнизон списан неверно: было " + before
                    + ", ушло " + troops + ", стало " + after);
        if (after < Levy.keep(sim.reserve(origin).guardMax))
            helper.m_177284_("город оголён ниже пола: " + after);

        boolean found = false;
        for (FactionRaidMarch m : sim.raidMarches())
            if (leader.equals(m.ownerPlayer) && m.targetName.equals(targetCity.name()))
                found = true;
        if (!found) helper.m_177284_("марш игрока не появился в симуляции");

        // Even one troop must be refused while the origin's army is away.
        FactionWarEngine.Dispatch again = FactionWarEngine.dispatchLevy(
                level, origin, targetCity, 1, leader);
        if (again.result == FactionWarEngine.DispatchResult.OK)
            helper.m_177284_("из города с ушедшей армией собрали второй поход");

        // A random UUID does not own the origin, so this dispatch must not return OK.
        FactionWarEngine.Dispatch stranger = FactionWarEngine.dispatchLevy(
                level, origin, targetCity, 1, UUID.randomUUID());
        if (stranger.result == FactionWarEngine.DispatchResult.OK)
            helper.m_177284_("посторонний увёл гарнизон чужого города");

        helper.m_177412_();
    }
}
