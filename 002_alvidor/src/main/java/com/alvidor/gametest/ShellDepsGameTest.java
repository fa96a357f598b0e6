/*
 * Game tests that spawn a human NPC body on a flat platform and check that ordinary world
 * mechanics reach it: fall damage, fire, a pressure plate, a speed potion, and the /kill and /tp
 * commands. Each test places the body through GameTestMobs.human at coordinates relative to the
 * test structure, sets up the stimulus, then checks the outcome. Some tests check once after a
 * fixed delay and then pass explicitly. Others pass on the first tick their condition holds, or
 * fail when the time limit runs out.
 */
package com.alvidor.gametest;

import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Падение/эффекты/огонь/нажимная плита/команды (/kill, /tp) на теле NPC.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ShellDepsGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Relative height at which bodies and blocks are placed; the fall test spawns at FLOOR + 6,
     * giving a six-block drop.
     */
    private static final int FLOOR = 2;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void fallHurts(GameTestHelper helper) {
        KenshiMobBase m = GameTestMobs.human(helper, 3.5, FLOOR + 6, 3.5);
        // Condition is sampled before the drop. The check passes on either a lower condition or
        // health below maximum, so damage counts whichever of the two it lands in.
        float before = Woundedness.condition(m);
        // Checked once at tick 60; a body still airborne then fails the test rather than being
        // polled again.
        helper.m_177306_(60L, () -> {
            helper.m_246336_(m.m_20096_(), "не приземлился");
            helper.m_246336_(Woundedness.condition(m) < before
                            || m.m_21223_() < m.m_21233_(),
                    "падение с 6 блоков не оставило урона: состояние "
                            + before + " -> " + Woundedness.condition(m));
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void fireIgnites(GameTestHelper helper) {
        KenshiMobBase m = GameTestMobs.human(helper, 3.5, FLOOR, 3.5);
        // The fire block goes into the body's own cell, converted from relative to absolute
        // coordinates.
        helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(3, FLOOR, 3)),
                Blocks.f_50083_.m_49966_(), 3);
        // Re-evaluated every tick until it holds or the 60-tick limit expires; either burning now
        // or leftover fire ticks counts.
        helper.m_177361_(() -> helper.m_246336_(
                m.m_6060_() || m.m_20094_() > 0,
                "не загорелся в огне"));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void pressurePlatePressed(GameTestHelper helper) {
        BlockPos plate = new BlockPos(3, FLOOR, 3);
        helper.m_177245_(plate, Blocks.f_50165_);
        // The body is spawned onto the plate's cell; the check then reads the plate block's
        // powered state.
        GameTestMobs.human(helper, 3.5, FLOOR, 3.5);
        helper.m_177361_(() -> helper.m_246336_(
                helper.m_177232_(plate).m_61143_(PressurePlateBlock.f_55249_),
                "плита под телом не нажата"));
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void potionSpeedApplies(GameTestHelper helper) {
        KenshiMobBase m = GameTestMobs.human(helper, 3.5, FLOOR, 3.5);
        // Base speed is read before the effect is added; the effect lasts 200 ticks, so it should
        // still be active at the tick-10 check.
        double base = m.m_21133_(Attributes.f_22279_);
        m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 1));
        helper.m_177306_(10L, () -> {
            helper.m_246336_(m.m_21023_(MobEffects.f_19596_),
                    "эффект пропал за 10 тиков");
            helper.m_246336_(m.m_21133_(Attributes.f_22279_) > base,
                    "скорость не выросла от зелья");
            helper.m_177412_();
        });
    }


    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void killCommandRemoves(GameTestHelper helper) {
        KenshiMobBase m = GameTestMobs.human(helper, 3.5, FLOOR, 3.5);
        helper.m_177306_(3L, () -> {
            // The command source is raised to permission level 4 so the command is allowed to run.
            CommandSourceStack src = helper.m_177100_().m_7654_()
                    .m_129893_().m_81324_().m_81325_(4);
            // The body is targeted by its UUID string, so only this entity is selected.
            helper.m_177100_().m_7654_().m_129892_()
                    .m_230957_(src, "kill " + m.m_20149_());
        });
        // Both delays count from test start, so the kill runs at tick 3 and the check at tick 40.
        helper.m_177306_(40L, () -> {
            helper.m_246336_(!m.m_6084_(), "/kill не убил тело");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void tpCommandMovesAndMirrors(GameTestHelper helper) {
        KenshiMobBase m = GameTestMobs.human(helper, 1.5, FLOOR, 1.5);
        // The body's own movement is switched off so it cannot drift between the teleport and the
        // position check.
        m.m_21557_(true);
        BlockPos to = helper.m_177449_(new BlockPos(4, FLOOR, 4));
        helper.m_177306_(3L, () -> {
            CommandSourceStack src = helper.m_177100_().m_7654_()
                    .m_129893_().m_81324_().m_81325_(4);
            // The target is the centre of absolute block (4, FLOOR, 4); the check compares only X,
            // within 0.01 blocks.
            helper.m_177100_().m_7654_().m_129892_()
                    .m_230957_(src, "tp " + m.m_20149_() + " " + (to.m_123341_() + 0.5)
                            + " " + to.m_123342_() + " " + (to.m_123343_() + 0.5));
        });
        helper.m_177306_(8L, () -> {
            helper.m_246336_(Math.abs(m.m_20185_() - (to.m_123341_() + 0.5)) < 0.01,
                    "/tp не перенёс тело");
            helper.m_177412_();
        });
    }

}
