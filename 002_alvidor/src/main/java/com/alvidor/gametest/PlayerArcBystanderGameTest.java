/*
 * A game test checks that a player's arc swings hit hostile mobs but not a neutral one. A fake
 * player and three mobs are placed at fixed offsets. A tick callback restores those poses, starts
 * four alternating swings through SwingRegistry and latches which mobs the player hurt. The
 * success check then requires all swings finished, both bandits hit and the neutral mob judged by
 * its own check. The callback and the check share state through one-element arrays.
 */
package com.alvidor.gametest;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Дуговые удары игрока не задевают нейтральных свидетелей.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class PlayerArcBystanderGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Spawns a mob at offset (x, z) from relative block (0, 2, 0) and sets its faction. It
     * suspends AI, sets MELEE_DEFENCE to 0 and empties both hands, so the mobs differ only in
     * position and faction.
     */
    private static KenshiMobBase mob(GameTestHelper h, double x, double z, float yaw,
                                     FactionId faction) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
        BlockPos p = h.m_177449_(new BlockPos(0, 2, 0));
        m.m_7678_(p.m_123341_() + x, p.m_123342_(), p.m_123343_() + z, yaw, 0.0f);
        m.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
        level.m_7967_(m);
        m.setFactionId(faction);
        m.suspendAi(AiSuspension.Reason.DEBUG);
        m.setSkillLevel(KenshiSkill.MELEE_DEFENCE, 0);
        m.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        m.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        return m;
    }

    /**
     * Puts a mob back at the same offsets, zeroes its motion, applies the yaw through three
     * rotation setters and resets field f_19802_ to 0.
     */
    private static void hold(GameTestHelper h, KenshiMobBase m, double x, double z, float yaw) {
        BlockPos p = h.m_177449_(new BlockPos(0, 2, 0));
        m.m_6021_(p.m_123341_() + x, p.m_123342_(), p.m_123343_() + z);
        m.m_20256_(Vec3.f_82478_);
        m.m_146922_(yaw);
        m.m_5618_(yaw);
        m.m_5616_(yaw);
        m.f_19802_ = 0;
    }

    /**
     * 200 is the tick limit for the whole test.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void playerarcSparesNeutralBystander(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // A random UUID gives each run a fresh profile.
        ServerPlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "arc"));
        BlockPos o = h.m_177449_(new BlockPos(0, 2, 0));
        p.m_7678_(o.m_123341_() + 2.5, o.m_123342_(), o.m_123343_() + 1.5, 0.0f, 0.0f);
        p.m_5616_(0.0f);
        p.m_143403_(GameType.SURVIVAL);
        p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        level.m_8834_(p);

        // Два врага: спереди и сбоку.
        KenshiMobBase foe = mob(h, 2.5, 3.0, 180.0f, FactionId.DUST_BANDITS);
        // The side foe sits 0.9 right and 1.1 forward of the player at (2.5, 1.5), which is about
        // 1.42 away.
        KenshiMobBase foeSide = mob(h, 3.4, 2.6, 180.0f, FactionId.DUST_BANDITS);
        // Нейтральный свидетель с другой стороны.
        KenshiMobBase shek = mob(h, 1.6, 2.6, 180.0f, FactionId.SHEK_KINGDOM);

        SwingRegistry reg = SwingRegistry.get(level);
        // Alternating RIGHT and LEFT sweeps the arc across both flanks twice.
        AttackDir[] dirs = {AttackDir.RIGHT, AttackDir.LEFT, AttackDir.RIGHT, AttackDir.LEFT};
        // Lambdas need effectively final captures, so mutable counters live in one-element arrays.
        final int[] started = {0};
        // Starting at -100 lets the first swing begin at once, since 0 - (-100) = 100 ≥ 3.
        final long[] last = {-100};
        boolean[] foeHit = {false};
        boolean[] sideHit = {false};
        boolean[] shekHit = {false};

        // Четыре замаха поочерёдно; попадания игрока ловим по hurtTime и последнему обидчику.
        h.m_177423_(() -> {
            // A flag is set only when the mob's hurt timer is positive and the player was its last
            // attacker. Flags are never cleared, so one hit at any tick counts.
            if (foe.f_20916_ > 0 && foe.m_21188_() == p) foeHit[0] = true;
            if (foeSide.f_20916_ > 0 && foeSide.m_21188_() == p) sideHit[0] = true;
            if (shek.f_20916_ > 0 && shek.m_21188_() == p) shekHit[0] = true;
            // A new swing starts only when fewer than four have started, the registry no longer
            // marks the player busy, and at least 3 ticks have passed since the last start.
            if (started[0] < dirs.length && !reg.isBusy(p)
                    && h.m_177436_() - last[0] >= 3) {
                // Перед каждым замахом возвращаем всех на исходные позиции.
                p.m_7678_(o.m_123341_() + 2.5, o.m_123342_(), o.m_123343_() + 1.5, 0.0f, 0.0f);
                p.m_5616_(0.0f);
                hold(h, foe, 2.5, 3.0, 180.0f);
                hold(h, foeSide, 3.4, 2.6, 180.0f);
                hold(h, shek, 1.6, 2.6, 180.0f);
                // A null result means the swing did not start, so the counter and timestamp stay
                // put and the next tick retries.
                if (reg.start(p, null, dirs[started[0]]) != null) {
                    started[0]++;
                    last[0] = h.m_177436_();
                }
            }
        });

        // This check is re-evaluated until it passes or the 200-tick limit runs out. The hit flags
        // are read at each evaluation.
        h.m_177361_(() -> {
            h.m_246336_(started[0] >= dirs.length && !reg.isBusy(p),
                    "удары не доиграны: " + started[0]);
            h.m_246336_(foeHit[0], "контроль: врага перед собой клинок не задел"
                    + " - стенд не мерит");
            h.m_246336_(sideHit[0], "контроль: врага сбоку дуга не достала"
                    + " - стенд не мерит");
            h.m_277053_(shekHit[0], "клинок игрока задел нейтрального шека, в"
                    + " которого не целились");
            // Removes the fake player at the end of the successful check.
            level.m_143261_(p, Entity.RemovalReason.DISCARDED);
        });
    }
}
