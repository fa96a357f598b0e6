/*
 * Game tests that measure at what distance a Holy Nation fighter with a sword or a bow picks a
 * husk as its target and keeps it. Each test clears a one-block-wide corridor with corridor(),
 * puts the fighter at its start with fighter() and a husk further along with dummy(). After a
 * delay of 2 it finds the fighter's TargetPickGoal with pick() and polls it through acquire(). The
 * map returned by corridor() is state that each test must hand to cleanup() in a finally block, so
 * both entities are removed and the blocks restored even when an assertion fails.
 */
package com.alvidor.gametest;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.combat.TargetPickGoal;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Проверяет, на какой дистанции мечник и лучник выбирают и удерживают цель.
 *
 * <p>Участники ставятся в расчищенный коридор, у бойца берётся реальный
 * {@link TargetPickGoal} и напрямую опрашивается {@code canUse()}.
 *
 * <p>Блоки коридора запоминаются перед расчисткой и возвращаются на место
 * после теста.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TargetRangeGameTest {

    private static final String PLATFORM = "gametest_platform";
    /** Дистанция дальнего кадавра от бойца, в блоках. */
    private static final int FAR = 34;

    /**
     * Clears a strip at relative x = 2, y = 2..3, z = 0..36 (74 blocks) to air and records each
     * block's prior state by absolute position. The fighter at z = 1 and a husk at z = 1 + FAR =
     * 35 both stand inside it.
     */
    private static Map<BlockPos, BlockState> corridor(GameTestHelper h) {
        // LinkedHashMap keeps insertion order, so restore() writes the blocks back in the order
        // they were cleared.
        Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        for (int z = 0; z <= 36; z++) {
            for (int y = 2; y <= 3; y++) {
                BlockPos abs = h.m_177449_(new BlockPos(2, y, z));
                // The state is read before the block is overwritten; swapping these two steps
                // would record air, and restore() would leave the corridor empty.
                was.put(abs, h.m_177100_().m_8055_(abs));
                h.m_177100_().m_7731_(abs, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        return was;
    }

    private static void restore(GameTestHelper h, Map<BlockPos, BlockState> was) {
        was.forEach((pos, st) -> h.m_177100_().m_7731_(pos, st, 2));
    }

    /** Боец Святой нации в начале коридора с заданным оружием. */
    private static KenshiMobBase fighter(GameTestHelper h, ItemStack weapon) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        // The assertion fails the test when creation returned null, before mob is dereferenced
        // below.
        h.m_246336_(mob != null, "не удалось создать бойца");
        BlockPos p = h.m_177449_(new BlockPos(2, 2, 1));
        // Adding 0.5 to x and z centres the fighter on its block, matching place() for the husk.
        mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
        mob.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        mob.setFactionId(FactionId.HOLY_NATION);
        // Оружие задаём явно, чтобы проверять дальность именно для него.
        mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
        return mob;
    }

    private static ItemStack sword(GameTestHelper h) {
        // The weapon is chosen with the level's random source, so the exact melee item can differ
        // between runs.
        return KenshiCommand.factionMeleeWeapon(FactionId.HOLY_NATION, h.m_177100_().m_213780_());
    }

    private static Husk dummy(GameTestHelper h, int z) {
        Husk husk = EntityType.f_20458_.m_20615_(h.m_177100_());
        h.m_246336_(husk != null, "не удалось создать кадавра");
        place(h, husk, z);
        husk.m_21530_();
        h.m_177100_().m_7967_(husk);
        return husk;
    }

    /** Ставит кадавра в коридор лицом к бойцу. */
    private static void place(GameTestHelper h, Husk husk, int z) {
        // z counts from the fighter: relative z is 1 + z, so z = 12 puts the husk 12 blocks from
        // the fighter at relative z = 1. Yaw 180 turns it toward lower z, where the fighter
        // stands.
        BlockPos p = h.m_177449_(new BlockPos(2, 2, 1 + z));
        husk.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 180, 0);
    }

    private static void cleanup(GameTestHelper h, KenshiMobBase mob, Husk husk,
                                Map<BlockPos, BlockState> was) {
        // Both entities are removed before the blocks are put back.
        mob.m_146870_();
        husk.m_146870_();
        restore(h, was);
    }

    private static String why(KenshiMobBase mob, Husk husk) {
        // Builds the diagnostic tail of the assertion messages; it calls pick() again and reports
        // the fighter's target, role, faction, distance, sight and suspension state.
        return "выбор цели " + (pick(mob) != null) + ", целей " + mob.f_21346_.m_148105_().size()
                + ", роль " + mob.brain().role() + ", фракция " + mob.getFactionId()
                + ", дистанция " + (int) mob.m_20270_(husk) + ", видит " + mob.m_142582_(husk)
                + ", canAttack " + mob.m_6779_(husk) + ", seenAsEnemy " + husk.m_142066_()
                + ", цель сейчас " + mob.m_5448_() + ", NoAi " + mob.m_21525_()
                + ", приостановки " + mob.aiSuspension();
    }

    /** Находит {@link TargetPickGoal} среди целей моба. */
    private static TargetPickGoal pick(KenshiMobBase mob) {
        // acquire() returns null when this finds no TargetPickGoal among the goals in
        // mob.f_21346_.
        return TargetPickGoal.of(mob, mob.f_21346_);
    }

    /**
     * Опрашивает {@code canUse()} до 400 раз и при первом успехе запускает
     * цель; без успеха возвращает {@code null}.
     */
    private static TargetPickGoal acquire(KenshiMobBase mob) {
        TargetPickGoal g = pick(mob);
        if (g == null) return null;
        // A single poll can return false, so it retries. 400 bounds the loop, and all polls run
        // back to back with no wait between them.
        for (int i = 0; i < 400; i++) {
            if (g.m_8036_()) {
                // The callers compare the fighter's target with the husk after this start call.
                g.m_8056_();
                return g;
            }
        }
        return null;
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "target_range_chase", m_177042_ = 20)
    public static void meleeKeepsChasingPastSearchRange(GameTestHelper h) {
        Map<BlockPos, BlockState> was = corridor(h);
        KenshiMobBase mob = fighter(h, sword(h));
        Husk husk = dummy(h, 12);
        // Runs after a delay of 2. The finally block restores the corridor and removes both
        // entities whether the assertions pass or throw.
        h.m_177306_(2, () -> {
            try {
                // Контроль: в 12 блоках мечник цель берёт — стенд измеряет то, что заявлено.
                TargetPickGoal goal = acquire(mob);
                h.m_246336_(goal != null && mob.m_5448_() == husk,
                                "контроль: мечник не заметил врага в 12 блоках — стенд не меряет; " + why(mob, husk));
                // The same husk moves out to 34 blocks without restarting the goal, so the next
                // call checks keeping the target, not finding it.
                place(h, husk, FAR);
                // goal is non-null here because the assertion above fails the test otherwise. The
                // failure message adds the fighter's Attributes.f_22277_ value cast to int.
                boolean canUse = goal.m_8045_();
                h.m_246336_(canUse,
                        "мечник бросает цель в " + FAR + " блоках (дальность внимания "
                        + (int) mob.m_21133_(Attributes.f_22277_)
                        + ") — погоню режет узкий поиск");
                h.m_177412_();
            } finally {
                cleanup(h, mob, husk, was);
            }
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "target_range_archer", m_177042_ = 20)
    public static void archerSpotsPastMeleeRange(GameTestHelper h) {
        Map<BlockPos, BlockState> was = corridor(h);
        KenshiMobBase mob = fighter(h, new ItemStack(Items.f_42411_));
        Husk husk = dummy(h, FAR);
        h.m_177306_(2, () -> {
            try {
                acquire(mob);
                // Если выбрана посторонняя цель, убираем её и ищем заново, не больше трёх раз.
                for (int tries = 0; tries < 3 && mob.m_5448_() != null && mob.m_5448_() != husk; tries++) {
                    mob.m_5448_().m_146870_();
                    mob.m_6710_(null);
                    acquire(mob);
                }
                h.m_246336_(mob.m_5448_() == husk,
                        "лучник не заметил врага в " + FAR + " блоках — у него дальность мечника; " + why(mob, husk));
                h.m_177412_();
            } finally {
                cleanup(h, mob, husk, was);
            }
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "target_range_melee", m_177042_ = 20)
    public static void meleeDoesNotScanPastSearchRange(GameTestHelper h) {
        Map<BlockPos, BlockState> was = corridor(h);
        KenshiMobBase mob = fighter(h, sword(h));
        Husk husk = dummy(h, FAR);
        h.m_177306_(2, () -> {
            try {
                // Контроль, что мечник видит кадавра — без него «не нашёл»
                // ничего не доказывает.
                h.m_246336_(mob.m_142582_(husk),
                        "контроль: мечник не видит кадавра — стенд не меряет");
                acquire(mob);
                // Passes when the fighter's target is anything but the husk, including null after
                // all 400 polls fail.
                h.m_246336_(mob.m_5448_() != husk,
                        "мечник нашёл врага в " + FAR + " блоках — узкий поиск среди толпы больше не работает");
                h.m_177412_();
            } finally {
                cleanup(h, mob, husk, was);
            }
        });
    }
}
