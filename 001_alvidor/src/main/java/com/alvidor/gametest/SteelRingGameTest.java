/*
 * Game test that hands a Holy Nation city to Cat-Lon during the Steel Ring war and checks what
 * happens to the residents who guard it. A human resident should lose its home and faction. A
 * skeleton resident should join the Second Empire legion with raised skills, and the city should
 * be recorded as seized. Once the event is set back to dormant, loading the legionary should
 * remove it. SteelRingData is shared world state, so the test snapshots its fields first and
 * restores them in the finally block whether the assertions pass or fail.
 */
package com.alvidor.gametest;

import com.alvidor.city.CityCapture;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.steelring.SteelRing;
import com.alvidor.steelring.SteelRingData;
import com.alvidor.steelring.SteelRingLegion;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SteelRingGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void seizedCityKeepsOnlyMachines(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(2, 1, 2));
        // Appending the level's game time gives each run its own city name, and that name is what
        // the finally block later removes from the seized set.
        CitySites.City city = new CitySites.City("GT_Steel_" + level.m_46467_(),
                center.m_123341_(), center.m_123343_(), center.m_123342_(), 12, 1, true,
                WorldFaction.HOLY_NATION);
        String key = PatrolSim.key(city);
        CityOwnership ownership = CityOwnership.get(level);

        KenshiMobBase human = resident(helper,
                KenshiEntities.HUMAN.get().m_20615_(level), center.m_7918_(1, 0, 0), key, 301);
        KenshiMobBase skel = resident(helper,
                KenshiEntities.SKELETON_KENSHI.get().m_20615_(level), center.m_7918_(-1, 0, 0), key, 5);
        // Precondition: if MobTypes does not classify this entity as "sk", the checks below would
        // not be exercising the skeleton case.
        helper.m_246336_("sk".equals(MobTypes.specOf(skel)),
                "скелет не узнаётся скелетом: " + MobTypes.specOf(skel));
        // Every skill starts at 20, so the later check for at least 58 can only pass if the
        // capture raised the skeleton's skills.
        for (KenshiSkill sk : KenshiSkill.values()) skel.setSkillLevel(sk, 20);

        // The three fields are saved before being overwritten so the finally block can put the
        // shared event state back exactly.
        SteelRingData data = SteelRingData.get(level);
        boolean wasAwake = data.awakened;
        SteelRingData.Phase wasPhase = data.phase;
        UUID wasOffender = data.offender;
        try {
            // Control check: if the skeleton were already in the legion before the transfer, the
            // positive legion assertion below would prove nothing.
            helper.m_277053_(SteelRingLegion.isLegion(skel),
                    "контроль: до события скелет уже легионер");

            // Simulates an active war with a fresh random offender before the city changes hands.
            data.awakened = true;
            data.phase = SteelRingData.Phase.WAR;
            data.offender = UUID.randomUUID();
            CityCapture.transfer(level, city, CityOwnership.Holder.of(WorldFaction.CAT_LON));

            helper.m_246336_(CityOwnership.currentFaction(level, city) == WorldFaction.CAT_LON,
                    "город не перешёл Империи");
            helper.m_246336_(human.brain().guardHome().isEmpty()
                            && human.getFactionId() == FactionId.NONE,
                    "человек остался жить в имперском городе");
            helper.m_246336_(skel.getFactionId() == FactionId.SECOND_EMPIRE,
                    "скелет не перешёл Империи: " + skel.getFactionId());
            helper.m_246336_(SteelRingLegion.isLegion(skel),
                    "скелет не встал в легион");
            // Only the first skill in declaration order is sampled as evidence that the legion
            // promotion took effect.
            helper.m_246336_(skel.getSkillLevel(KenshiSkill.values()[0]) >= 58,
                    "у легионера навыки рядового: "
                            + skel.getSkillLevel(KenshiSkill.values()[0]));
            helper.m_246336_(data.seized.contains(city.name()),
                    "город не отмечен взятым (карта не исказит имя)");

            // событие кончилось — при загрузке легионер должен исчезнуть из города
            data.phase = SteelRingData.Phase.DORMANT;
            // Simulates the mob being loaded after the event has ended, which should remove it.
            SteelRing.onMobLoaded(level, skel);
            helper.m_246336_(skel.m_213877_(),
                    "легионер остался в городе после конца события");
            // Success is only reached if every assertion passes, because a failed assertion throws
            // straight into the finally block.
            helper.m_177412_();
        } finally {
            data.seized.remove(city.name());
            // The counter is clamped at zero, so undoing this run's capture can never make it
            // negative.
            data.taken = Math.max(0, data.taken - 1);
            data.awakened = wasAwake;
            data.phase = wasPhase;
            data.offender = wasOffender;
            // Marks the data as changed so that the restored values are also the ones that get
            // saved.
            data.m_77762_();
            ownership.release(key);
            human.m_146870_();
            // The skeleton may already have been removed by the onMobLoaded step, so it is
            // discarded only if it is still present.
            if (!skel.m_213877_()) skel.m_146870_();
        }
    }

    /**
     * Places a fresh mob at the centre of the given block and finishes its spawn as a command
     * spawn. It then makes the mob a Holy Nation guard bound to the city key and slot, and only
     * after that adds it to the level. The non-null assertion throws before the mob is used, so a
     * failed create ends the test.
     */
    private static KenshiMobBase resident(GameTestHelper helper,
                                          KenshiMobBase mob, BlockPos spot, String key, int slot) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(mob != null, "не удалось создать жителя");
        mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
        mob.m_6518_(level, level.m_6436_(spot), MobSpawnType.COMMAND, null, null);
        mob.setFactionId(FactionId.HOLY_NATION);
        mob.brain().setGuardHome(key);
        mob.brain().setGuardSlot(slot);
        level.m_7967_(mob);
        return mob;
    }
}
