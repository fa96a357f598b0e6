/*
 * Game tests for how a mob's set of AI-suspension reasons and its NoAI flag behave across save and
 * load, and when several owners hold reasons at once. Each test spawns a human mob with human()
 * and gives it a reason in one of three ways: directly, by dropping its blood with knockOut(), or
 * by assigning it a med bed. It then asserts on NoAI and on aiSuspension(). Save and load are
 * simulated by writing one mob into a CompoundTag and loading that tag into a second, freshly
 * spawned mob. Checks that need the mob to tick first run in delayed callbacks at tick counts, and
 * each test has to finish within its timeout.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MedBedBlock;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Проверяет, что причины приостановки ИИ правильно переживают сохранение и загрузку
 * и что каждый владелец снимает только свою причину.
 *
 * <p>Сохранение проверяется через NBT: данные одного бойца загружаются в свежий
 * экземпляр, и у него проверяются флаг {@code NoAI} и набор причин.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class AiSuspensionGameTest {

    /**
     * Structure template name shared by every test; each mob and block position is given relative
     * to it.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Spawns a fully initialised human mob at the relative cell (x, y, z). The cell is converted
     * to an absolute position, and the +0.5 offsets centre the mob on the block with zero yaw and
     * pitch.
     */
    private static KenshiMobBase human(GameTestHelper helper, int x, int y, int z) {
        ServerLevel level = helper.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        // The assertion fails the test here, before the mob is dereferenced, if creating the
        // entity returned null.
        helper.m_246336_(mob != null, "не удалось создать бойца — стенд не собрался");
        BlockPos abs = helper.m_177449_(new BlockPos(x, y, z));
        mob.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0f, 0f);
        // Spawn initialisation runs with the COMMAND spawn type and the local difficulty of the
        // spawn block, before the mob is added to the level.
        mob.m_6518_(level, level.m_6436_(abs), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        return mob;
    }

    /** Роняет бойца в нокаут: кровь опускается ниже порога отключки. */
    private static void knockOut(KenshiMobBase mob) {
        LimbHealthData l = mob.getLimbs();
        // Blood is set 30 below the knock-out threshold, not exactly at it, so the mob is clearly
        // under it; with a threshold of 50, blood becomes 20.
        l.setBlood(l.bloodKoThreshold() - 30f);
        // The edited limb data is written back through setLimbs instead of relying only on the
        // mutated object.
        mob.setLimbs(l);
    }

    /**
     * Sets blood to its maximum so the mob can leave the knocked-out state; the tests then wait
     * for it to wake on its own.
     */
    private static void healUp(KenshiMobBase mob) {
        LimbHealthData l = mob.getLimbs();
        l.setBlood(l.getMaxBlood());
        mob.setLimbs(l);
    }

    /**
     * Транзиентная причина не должна пережить сохранение: свежий экземпляр,
     * загруженный из NBT, обязан быть с ИИ и без причин.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void aiComesBackAfterSaveAndLoad(GameTestHelper helper) {
        KenshiMobBase worker = human(helper, 2, 1, 2);
        // SIM_WANDER is the reason this test expects not to be persisted.
        worker.suspendAi(AiSuspension.Reason.SIM_WANDER);
        helper.m_246336_(worker.m_21525_(),
                "ПРЕДУСЛОВИЕ: ИИ обязан был выключиться");

        CompoundTag tag = new CompoundTag();
        worker.m_20223_(tag);

        // A second mob, spawned on another cell, acts as the fresh instance that receives the
        // saved tag.
        KenshiMobBase reloaded = human(helper, 3, 1, 3);
        reloaded.m_20258_(tag);

        // Both must be clear. If NoAI were restored from the tag without the reason that set it,
        // no owner would ever remove the flag.
        helper.m_277053_(reloaded.m_21525_(),
                "боец приехал из сейва истуканом — снять NoAI некому: "
                        + reloaded.aiSuspension());
        helper.m_277053_(reloaded.aiSuspension().isSuspended(),
                "причины транзиентны и не должны воскресать: "
                        + reloaded.aiSuspension());
        helper.m_177412_();
    }

    /** Причина витрины сохраняется: манекен остаётся замороженным после загрузки. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void showcaseStaysFrozenAfterLoad(GameTestHelper helper) {
        KenshiMobBase dummy = human(helper, 2, 1, 2);
        // Unlike SIM_WANDER, SHOWCASE is expected to survive the round trip, so NoAI must stay set
        // after loading.
        dummy.suspendAi(AiSuspension.Reason.SHOWCASE);
        helper.m_246336_(dummy.m_21525_(),
                "ПРЕДУСЛОВИЕ: витрина выключает ИИ");

        CompoundTag tag = new CompoundTag();
        dummy.m_20223_(tag);

        KenshiMobBase reloaded = human(helper, 3, 1, 3);
        reloaded.m_20258_(tag);

        helper.m_246336_(reloaded.aiSuspension().has(AiSuspension.Reason.SHOWCASE),
                "причина витрины обязана пережить перезаход: "
                        + reloaded.aiSuspension());
        helper.m_246336_(reloaded.m_21525_(),
                "манекен ожил после загрузки");
        helper.m_177412_();
    }

    /**
     * Нокаут восстанавливается из состояния тела: после загрузки боец остаётся
     * без ИИ и с причиной отключки.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 300)
    public static void knockedOutStaysDownAfterLoad(GameTestHelper helper) {
        KenshiMobBase victim = human(helper, 2, 1, 2);
        knockOut(victim);
        // Ждём, пока состояние тела успеет выключить ИИ.
        helper.m_177306_(20L, () -> {
        helper.m_246336_(victim.m_21525_(),
                "ПРЕДУСЛОВИЕ: отключка выключает ИИ");

        // The tag is written only inside the 20-tick callback, after the knock-out has switched
        // the AI off.
        CompoundTag tag = new CompoundTag();
        victim.m_20223_(tag);

        KenshiMobBase reloaded = human(helper, 3, 1, 3);
        // The loaded mob should regain KNOCKED_OUT from its saved blood and limb state, not from a
        // stored list of reasons.
        reloaded.m_20258_(tag);

        helper.m_246336_(reloaded.m_21525_(),
                "бессознательный встал после загрузки — состояние тела обязано держать ИИ");
        helper.m_246336_(reloaded.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT),
                "причина отключки обязана восстановиться из состояния тела: "
                        + reloaded.aiSuspension());
        helper.m_177412_();
        });
    }

    /**
     * Сторож осады снимает с бессознательного наводчика только свою причину
     * и не поднимает его на ноги.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void gunnerWatchdogReleasesItsOwnReason(GameTestHelper helper) {
        // The mob is flagged as a gunner, given the matching reason and then knocked out, so two
        // reasons hold it at the same time.
        KenshiMobBase gun = human(helper, 2, 1, 2);
        gun.siege().gunner(true);
        gun.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
        knockOut(gun);

        // Даём сторожу время сработать.
        helper.m_177306_(40L, () -> {
        // By tick 40 the watchdog should have cleared the gunner flag. The checks below verify
        // that it dropped only SIEGE_GUNNER, while KNOCKED_OUT still keeps NoAI set.
        helper.m_277053_(gun.siege().gunner(),
                "ПРЕДУСЛОВИЕ: сторож обязан был снять признак наводчика");
        helper.m_246336_(gun.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT),
                "ПРЕДУСЛОВИЕ: отключка обязана держать");

        helper.m_246336_(gun.m_21525_(),
                "сторож поднял бессознательного на ноги: " + gun.aiSuspension());
        helper.m_277053_(gun.aiSuspension().has(AiSuspension.Reason.SIEGE_GUNNER),
                "сторож не снял причину осады — она повиснет навсегда: "
                        + gun.aiSuspension());
        // Healing starts at tick 40, which leaves 380 ticks before the check at tick 420 for the
        // mob to wake up.
        healUp(gun);
        });

        // После лечения боец обязан очнуться, и держателей не должно остаться.
        helper.m_177306_(420L, () -> {
            // Once awake, the mob must have AI and no remaining reasons; a leftover SIEGE_GUNNER
            // would keep it frozen.
            helper.m_277053_(gun.m_21525_(),
                    "боец очнулся, но остался истуканом — держит "
                            + gun.aiSuspension());
            helper.m_277053_(gun.aiSuspension().isSuspended(),
                    "держателей не должно остаться: " + gun.aiSuspension());
            helper.m_177412_();
        });
    }

    /**
     * Койка лазарета ставит свою причину и снимает только её, когда отпускает
     * бойца, не поднимая бессознательного на ноги.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 700)
    public static void medBedReleasesItsOwnReason(GameTestHelper helper) {
        // The bed's foot and the mob share relative cell (4, 1, 4), and medRestBed is set by hand
        // to the absolute foot position.
        BlockPos foot = helper.m_177449_(new BlockPos(4, 1, 4));
        placeMedBed(helper, foot);
        KenshiMobBase med = human(helper, 4, 1, 4);
        LimbHealthData l = med.getLimbs();
        // Half of maximum blood leaves the mob hurt but conscious; with a maximum of 100, blood
        // becomes 50.
        l.setBlood(l.getMaxBlood() * 0.5f);
        med.setLimbs(l);
        med.medRestBed = foot;

        // At tick 60 the bed should already hold the mob through MED_REST. The mob is then knocked
        // out on top of that, so two reasons overlap.
        helper.m_177306_(60L, () -> {
            helper.m_246336_(med.aiSuspension().has(AiSuspension.Reason.MED_REST),
                    "ПРЕДУСЛОВИЕ: койка обязана поставить свою причину, а не гасить ИИ втихую");
            helper.m_246336_(med.m_21525_(),
                    "ПРЕДУСЛОВИЕ: лежачий не должен ходить");
            // Нокаут поверх лечения на койке.
            knockOut(med);
        });

        // Урон обязан заставить койку отпустить бойца.
        helper.m_177306_(100L, () -> {
            helper.m_246336_(med.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT),
                    "ПРЕДУСЛОВИЕ: отключка обязана добавить своего держателя");
            // Two points of generic damage are dealt after the knock-out so the bed has a reason
            // to release the mob.
            med.m_6469_(med.m_269291_().m_269264_(), 2.0f);
        });

        helper.m_177306_(140L, () -> {
        // By tick 140 the bed must have cleared medRestBed and removed only MED_REST, while
        // KNOCKED_OUT keeps NoAI set.
        helper.m_246336_(med.medRestBed == null,
                "койка обязана была отпустить");
        helper.m_277053_(med.aiSuspension().has(AiSuspension.Reason.MED_REST),
                "лазарет не снял свою причину — она повиснет навсегда: "
                        + med.aiSuspension());
        helper.m_246336_(med.m_21525_(),
                "лазарет поднял бессознательного на ноги: "
                        + med.aiSuspension());
        healUp(med);
        });

        // После лечения боец обязан очнуться с ИИ.
        helper.m_177306_(520L, () -> {
            // The check at tick 520 comes 380 ticks after healing at tick 140.
            helper.m_277053_(med.m_21525_(),
                    "боец очнулся, но остался истуканом — держит "
                            + med.aiSuspension());
            helper.m_177412_();
        });
    }

    /**
     * Builds a two-block med bed facing north, with the foot at the given position and the head
     * one block north of it. Both blocks are set with flag 3, which triggers a block update and
     * sends the change to clients.
     */
    private static void placeMedBed(GameTestHelper helper, BlockPos foot) {
        MedBedBlock block = KenshiBlocks.MED_BED.get();
        ServerLevel level = helper.m_177100_();
        level.m_7731_(foot, block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH)
                .m_61124_(MedBedBlock.PART, BedPart.FOOT), 3);
        level.m_7731_(foot.m_121945_(Direction.NORTH), block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH)
                .m_61124_(MedBedBlock.PART, BedPart.HEAD), 3);
    }
}
