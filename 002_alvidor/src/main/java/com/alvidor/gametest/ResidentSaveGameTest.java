/*
 * Regression game test that saves PatrolSim state while it holds a resident made from a recruit
 * without a specialty, and fails if saving throws. It clears slot 0 of the test home, then spawns
 * a MADNESS recruit. It assigns the recruit to that home and slot, marks it sim-ephemeral, and
 * removes it with the unload-to-chunk reason, the path expected to record a resident. Each early
 * failure names the step where the chain broke.
 */
package com.alvidor.gametest;

import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Регрессия: сохранение {@link PatrolSim} не должно падать на жильце без специальности.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ResidentSaveGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * HOME and SLOT together identify the resident entry; the same pair is used for forgetting,
     * guard assignment and lookup.
     */
    private static final String HOME = "gametest_home";
    private static final int SLOT = 0;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void worldSavesAfterRecruitBecomesResident(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        PatrolSim sim = PatrolSim.get(level);

        // Затереть всё, что этот дом мог наскрести в мире до теста.
        sim.forgetResident(HOME, SLOT);

        KenshiMobBase mob = KenshiEntities.MADNESS.get().m_20615_(level);
        if (mob == null) {
            helper.m_177284_("рекрут не создался");
            return;
        }
        // Тест проверяет только жильца без специальности.
        if (MobTypes.specOf(mob) != null) {
            helper.m_177284_("у рекрута появилась специальность — стенд больше не воспроизводит тот случай");
            return;
        }
        BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
        // The 0.5 offsets centre the recruit on the block.
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        level.m_7967_(mob);

        mob.brain().setGuardHome(HOME);
        mob.brain().setGuardSlot(SLOT);
        // Guard home, slot and the ephemeral flag must all be set before removal for the recruit
        // to be recorded as a resident.
        mob.setSimEphemeral(true);
        mob.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);

        PatrolSim.Resident ownResident = sim.resident(HOME, SLOT);
        if (ownResident == null) {
            helper.m_177284_("рекрут не запомнился жильцом — цепочка оборвалась раньше");
            return;
        }

        try {
            // Only whether saving throws is checked; the written tag is discarded.
            sim.m_7176_(new CompoundTag());
        } catch (Exception e) {
            helper.m_177284_(
                    "сохранение мира упало на жильце без специальности: " + e);
            return;
        } finally {
            sim.forgetResident(HOME, SLOT); // убрать жильца за собой
        }

        helper.m_177412_();
    }
}
