/*
 * Game tests for how far a Holy Nation human fighter finds and keeps a husk target, depending on
 * the weapon it holds. With a sword it should pick up a dummy 12 blocks away and keep chasing it
 * once the dummy is moved to 34 blocks, but it should not pick up a dummy that starts at 34 blocks
 * even with clear sight. With a bow it should pick up the dummy at 34 blocks. Each test clears an
 * air corridor, spawns the fighter at z=1 and the dummy further along Z, and drives the
 * KenshiTargetGoal instances by hand instead of waiting for AI ticks. The finally block discards
 * both entities and puts back the original blocks.
 */
package com.alvidor.gametest;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiTargetGoal;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TargetRangeGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Far distance in blocks: the dummy stands at relative z=1+34=35, which is still inside the
     * corridor that reaches z=FAR+2=36.
     */
    private static final int FAR = 34;

    /** Расчищает воздухом коридор вдоль оси Z и запоминает прежние блоки. */
    private static Map<BlockPos, BlockState> corridor(GameTestHelper helper) {
        // Insertion order is kept, so restore writes the blocks back in the same order they were
        // cleared.
        Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        for (int z = 0; z <= FAR + 2; z++) {
            for (int y = 2; y <= 3; y++) {
                BlockPos abs = helper.m_177449_(new BlockPos(2, y, z));
                was.put(abs, helper.m_177100_().m_8055_(abs));
                // Flag 2 sends the change to clients without triggering neighbour block updates;
                // clearing y=2..3 gives a two-block-high clear path along x=2.
                helper.m_177100_().m_7731_(abs, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        return was;
    }

    private static void restore(GameTestHelper helper, Map<BlockPos, BlockState> was) {
        // Each saved state is written back with the same flag used to clear it.
        was.forEach((pos, state) -> helper.m_177100_().m_7731_(pos, state, 2));
    }

    private static KenshiMobBase fighter(GameTestHelper helper, ItemStack weapon) {
        ServerLevel level = helper.m_177100_();
        KenshiMobBase mob = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(level);
        helper.m_246336_(mob != null, "не удалось создать бойца");
        // Relative (2, 2, 1) is the start of the corridor, and every dummy distance is measured
        // from this point.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 1));
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        // Faction and weapon are set after the mob is added to the level, so the target goals see
        // the weapon it will actually fight with.
        mob.setFactionId(FactionId.HOLY_NATION);
        mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
        return mob;
    }

    private static ItemStack sword(GameTestHelper helper) {
        return KenshiCommand.factionMeleeWeapon(
                FactionId.HOLY_NATION, helper.m_177100_().m_213780_());
    }

    /** @param z сколько блоков от бойца */
    private static Husk dummy(GameTestHelper helper, int z) {
        Husk dummy = EntityType.f_20458_.m_20615_(helper.m_177100_());
        helper.m_246336_(dummy != null, "не удалось создать кадавра");
        place(helper, dummy, z);
        // Marks the husk persistent so it is not despawned while the test runs.
        dummy.m_21530_();
        helper.m_177100_().m_7967_(dummy);
        return dummy;
    }

    private static void place(GameTestHelper helper, Husk dummy, int z) {
        // The dummy is placed at relative z=1+z, so it sits exactly z blocks along Z from the
        // fighter; for example, z=12 puts it at relative z=13.
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 1 + z));
        // лицом к воину
        dummy.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 180f, 0f);
    }

    private static void cleanup(GameTestHelper helper, KenshiMobBase mob,
                                Husk dummy, Map<BlockPos, BlockState> was) {
        // Both entities are discarded before the corridor blocks are restored.
        mob.m_146870_();
        dummy.m_146870_();
        restore(helper, was);
    }

    /** Сводка состояния бойца для сообщения об ошибке. */
    private static String why(KenshiMobBase mob, Husk dummy) {
        // Reports the number of KenshiTargetGoal instances against all target-selector goals, plus
        // the role, faction, distance, sight and current target, so a failure shows why targeting
        // did not happen.
        return "целей поиска " + targetGoals(mob).size() + " из "
                + mob.f_21346_.m_148105_().size()
                + ", роль " + mob.brain().role()
                + ", фракция " + mob.getFactionId()
                + ", дистанция " + (int) mob.m_20270_(dummy)
                + ", видит " + mob.m_142582_(dummy)
                + ", canAttack " + mob.m_6779_(dummy)
                + ", seenAsEnemy " + dummy.m_142066_()
                + ", цель сейчас " + mob.m_5448_()
                + ", NoAi " + mob.m_21525_()
                + ", приостановки " + mob.aiSuspension();
    }

    private static List<KenshiTargetGoal<?>> targetGoals(KenshiMobBase mob) {
        List<KenshiTargetGoal<?>> out = new ArrayList<>();
        // Only goals whose wrapped goal is a KenshiTargetGoal are collected; any other target
        // goals are ignored.
        for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
            if (wrapped.m_26015_() instanceof KenshiTargetGoal<?> goal) out.add(goal);
        }
        return out;
    }

    /** Пробует target-цели, пока одна не сработает; запускает её и возвращает. */
    private static KenshiTargetGoal<?> acquire(KenshiMobBase mob) {
        // The goal list is re-scanned up to 400 times, so a check that fails on some calls still
        // gets many chances. Within each pass the first goal in list order whose check passes
        // wins, and null is returned if none ever passes.
        for (int i = 0; i < 400; i++) {
            for (KenshiTargetGoal<?> goal : targetGoals(mob)) {
                if (goal.m_8036_()) {
                    // The goal is started here so that the test can then read its effect on the
                    // mob's current target.
                    goal.m_8056_();
                    return goal;
                }
            }
        }
        return null;
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "target_range_chase",
            m_177042_ = 20)
    public static void meleeKeepsChasingPastSearchRange(GameTestHelper helper) {
        Map<BlockPos, BlockState> was = corridor(helper);
        KenshiMobBase mob = fighter(helper, sword(helper));
        Husk dummy = dummy(helper, 12);
        try {
            KenshiTargetGoal<?> goal = acquire(mob);
            // Control: the chase check only means something if the goal picked up the dummy at 12
            // blocks first.
            helper.m_246336_(goal != null && mob.m_5448_() == dummy,
                    "контроль: мечник не заметил врага в 12 блоках — стенд не мерит; "
                            + why(mob, dummy));

            // The dummy is moved to 34 blocks without acquiring again, so the continue check runs
            // on the same, already running goal. The failure message includes the mob's
            // follow-range attribute for comparison.
            place(helper, dummy, FAR);
            helper.m_246336_(goal.m_8045_(),
                    "мечник бросает цель в " + FAR + " блоках (дальность внимания "
                            + (int) mob.m_21133_(Attributes.f_22277_)
                            + ") — погоню режет узкий поиск");
            helper.m_177412_();
        } finally {
            cleanup(helper, mob, dummy, was);
        }
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "target_range_archer",
            m_177042_ = 20)
    public static void archerSpotsPastMeleeRange(GameTestHelper helper) {
        Map<BlockPos, BlockState> was = corridor(helper);
        KenshiMobBase mob = fighter(helper, new ItemStack(Items.f_42411_));
        Husk dummy = dummy(helper, FAR);
        try {
            // The returned goal is ignored; only the resulting target matters for the bow case.
            acquire(mob);
            helper.m_246336_(mob.m_5448_() == dummy,
                    "лучник не заметил врага в " + FAR
                            + " блоках — у него дальность мечника; " + why(mob, dummy));
            helper.m_177412_();
        } finally {
            cleanup(helper, mob, dummy, was);
        }
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "target_range_melee",
            m_177042_ = 20)
    public static void meleeDoesNotScanPastSearchRange(GameTestHelper helper) {
        Map<BlockPos, BlockState> was = corridor(helper);
        KenshiMobBase mob = fighter(helper, sword(helper));
        Husk dummy = dummy(helper, FAR);
        try {
            // Control: the dummy must be visible at 34 blocks, so a missing target shows that the
            // search range limited it rather than a blocked view.
            helper.m_246336_(mob.m_142582_(dummy),
                    "контроль: мечник не видит кадавра — стенд не мерит");
            acquire(mob);
            // Success means no goal set a target even after all 400 passes of acquire.
            helper.m_246336_(mob.m_5448_() == null,
                    "мечник нашёл врага в " + FAR + " блоках — узкий поиск среди толпы "
                            + "больше не работает");
            helper.m_177412_();
        } finally {
            cleanup(helper, mob, dummy, was);
        }
    }
}
