/*
 * Reproduces a recruit without a specialty leaving the world with its chunk while registered as a
 * patrol resident, then checks that saving the patrol simulation into a tag does not throw. The
 * PatrolSim is taken from the level, so the test clears slot 0 of its home before and after the
 * run to keep one run's resident out of another.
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
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Жилец без специальности, выгруженный вместе с чанком, не ломает
 * сохранение данных симуляции патрулей.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ResidentSaveGameTest {

    private static final String PLATFORM = "gametest_platform";
    private static final String HOME = "gametest_home";
    private static final int SLOT = 0;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void worldSavesAfterRecruitBecomesResident(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        PatrolSim sim = PatrolSim.get(level);
        // Clearing first means the resident lookup further down can only find an entry recorded
        // during this run.
        sim.forgetResident(HOME, SLOT);

        KenshiMobBase mob = (KenshiMobBase) ((EntityType<?>) KenshiEntities.RECRUIT_HUMAN.get())
                .m_20615_(level);
        if (mob == null) {
            helper.m_177284_("рекрут не создался");
            return;
        }
        // The scenario needs a recruit with no specialty; if one appears, the test fails instead
        // of passing on a different case.
        if (MobTypes.specOf(mob) != null) {
            helper.m_177284_("у рекрута появилась специальность — стенд больше не воспроизводит тот случай");
            return;
        }

        // Прописываем нового жильца и удаляем из мира как выгруженного вместе с чанком —
        // это воссоздаёт случай: жилец вне зоны загрузки.
        BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
        // Adding 0.5 centres the mob on the block in x and z.
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        level.m_7967_(mob);
        mob.brain().setGuardHome(HOME);
        mob.brain().setGuardSlot(SLOT);
        mob.setSimEphemeral(true);
        // Home, slot and the ephemeral flag are set before removal so the chunk-unload removal
        // sees them; the lookup below expects that removal to have recorded the resident.
        mob.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);

        // Рекрут должен был запомниться жильцом.
        PatrolSim.Resident saved = sim.resident(HOME, SLOT);
        if (saved == null) {
            helper.m_177284_("рекрут не запомнился жильцом — цепочка оборвалась раньше");
            return;
        }

        // Сохранение данных симуляции не должно падать на таком жильце.
        try {
            // A fresh empty tag receives the save; any exception becomes a failure message, and
            // finally clears the slot even on that early return.
            sim.m_7176_(new CompoundTag());
        } catch (Exception e) {
            helper.m_177284_("сохранение мира упало на жильце без специальности: " + e);
            return;
        } finally {
            sim.forgetResident(HOME, SLOT);
        }
        helper.m_177412_();
    }
}
