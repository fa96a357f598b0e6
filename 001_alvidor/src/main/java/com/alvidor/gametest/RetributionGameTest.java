/*
 * Drives one synthetic city through the retribution cycle using the level's shared steel-ring and
 * faction data. The city goes to a random player, retribution makes the Empire hostile to that
 * player, another faction seizes the city, and the city is returned to its founding faction before
 * retribution stops. Assertions after each step check queues, ownership, the return counter and
 * the reputations, and a finally block reverts the shared data.
 */
package com.alvidor.gametest;

import com.alvidor.city.CityCapture;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.steelring.Retribution;
import com.alvidor.steelring.SteelRingData;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Возмездие: город, взятый у абузера, возвращается исконной фракции, а вражда Империи снимается вместе с возмездием. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class RetributionGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** Город абузера уходит в очередь на возврат после взятия и затем отдаётся исконной фракции. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void seizedAbuserCityGoesBackToOriginalFaction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos mid = helper.m_177449_(new BlockPos(2, 1, 2));
        // Adding game time to the name gives runs started on different ticks different city keys.
        // Coordinates are passed as x, z, then y.
        CitySites.City city = new CitySites.City("GT_Retribution_" + level.m_46467_(),
                mid.m_123341_(), mid.m_123343_(), mid.m_123342_(), 12, 1, true, WorldFaction.HOLY_NATION);
        String key = PatrolSim.key(city);

        // The abuser is the punished player. The bystander is a control whose Empire reputation
        // must not change.
        UUID abuser = UUID.randomUUID();
        UUID bystander = UUID.randomUUID();

        SteelRingData ring = SteelRingData.get(level);
        // Snapshot of the return counter, used to expect exactly one increment and to restore the
        // value in finally.
        int pendingBefore = ring.returned;
        FactionManager fm = FactionManager.get(level);
        try {
            CityCapture.transfer(level, city, CityOwnership.Holder.ofPlayer(abuser));
            // Preconditions: the player holds the city and no steel ring is active. If either
            // fails, the setup is wrong rather than the retribution logic.
            helper.m_246336_(abuser.equals(CityOwnership.playerHolderOf(level, city)),
                    "город не отдан абузеру — стенд не про то");
            helper.m_277053_(ring.active(), "идёт «Стальной звон» — стенд возмездия не про то");

            // Снимаем внешнюю войну Империи.
            fm.setEmpireAtWar(false);
            helper.m_277053_(ring.active(), "идёт «Стальной звон» — стенд возмездия не про то");
            fm.setEmpireAtWar(false);
            // Both players start at 50, so any change for either one is visible.
            fm.setPlayerReputation(abuser, FactionId.SECOND_EMPIRE, 50);
            fm.setPlayerReputation(bystander, FactionId.SECOND_EMPIRE, 50);
            int before = fm.getPlayerReputation(bystander, FactionId.SECOND_EMPIRE);
            helper.m_246336_(before == 50, "исходное отношение не выставилось: " + before);
            helper.m_246336_(before == 50, "исходное отношение не выставилось: " + before);

            // A null result from start counts as a successful declaration. Start must put the
            // abuser at -100 with the Empire and leave the bystander at 50.
            helper.m_246336_(Retribution.start(level, abuser, true) == null, "возмездие не объявилось");
            helper.m_246336_(fm.getPlayerReputation(abuser, FactionId.SECOND_EMPIRE) == -100,
                    "Империя не враг абузеру: " + fm.getPlayerReputation(abuser, FactionId.SECOND_EMPIRE));
            helper.m_246336_(fm.getPlayerReputation(bystander, FactionId.SECOND_EMPIRE) == before,
                    "возмездие сдвинуло отношение Империи к постороннему игроку");

            // Город — цель похода; после взятия цель должна сняться.
            ring.punishTargets.add(city.name());
            // The city is registered as a punish target first, so this capture shows both that it
            // queues the city for return and that it clears the target.
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.CAT_LON));
            helper.m_246336_(ring.pendingReturn.contains(city.name()),
                    "взятый город не встал в очередь на возврат");
            helper.m_277053_(ring.punishTargets.contains(city.name()),
                    "цель похода не снята после взятия");

            // The return must give the city to the founding faction set in the constructor, clear
            // the player holder and raise the counter by one, for example from 3 to 4.
            Retribution.returnCity(level, city);
            helper.m_246336_(CityOwnership.currentFaction(level, city) == WorldFaction.HOLY_NATION,
                    "город ушёл не исконной фракции, а " + CityOwnership.currentFaction(level, city));
            helper.m_246336_(CityOwnership.playerHolderOf(level, city) == null,
                    "город остался за игроком");
            helper.m_246336_(ring.returned == pendingBefore + 1, "возврат не посчитан");

            // Stop must restore the 50 set before retribution. The failure message also dumps the
            // punished list, the ring state and the bystander's value.
            int heavyBefore = 50;
            Retribution.stop(level, abuser, "stopped");
            helper.m_246336_(fm.getPlayerReputation(abuser, FactionId.SECOND_EMPIRE) == heavyBefore,
                    "возмездие снято, а вражда осталась: " + fm.getPlayerReputation(abuser, FactionId.SECOND_EMPIRE)
                            + " [в списке=" + ring.punished.contains(abuser) + " звон=" + ring.active()
                            + " посторонний=" + fm.getPlayerReputation(bystander, FactionId.SECOND_EMPIRE) + "]");

            helper.m_177412_();
        } finally {
            // Убираем следы теста из общих данных.
            Retribution.stop(level, abuser, "stopped");
            // Steel-ring data is shared by the level, so the test's entries and counter change are
            // reverted and then marked dirty.
            ring.pendingReturn.remove(city.name());
            ring.punishTargets.remove(city.name());
            ring.returned = pendingBefore;
            ring.m_77762_();
            // Releases ownership under the key computed before any transfer.
            CityOwnership.get(level).release(key);
        }
    }

}
