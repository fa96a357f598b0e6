/*
 * Game tests for the persistent imprisonment flag on players. In the first test the flag is set
 * with no cage nearby, and one sanity pass is expected to clear it so that a DUST_BANDITS mob can
 * act on the player again. In the second test a fake player is put into a real cage, and the flag
 * and the cage's prisoner UUID must both survive the sanity pass and an unload sequence. Both
 * tests build players through fake() and run the check through sanityTick() instead of waiting for
 * real ticks.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.PlayerCageSanity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CagedPlayerFlagGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * The first test writes this key straight into persistent data, so the isImprisoned checks
     * mean something only if the cage code reads the same key.
     */
    private static final String TAG = "alvidor_cage_imprisoned";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void strayCageFlagIsClearedAndNpcSeesPlayerAgain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fake(level, helper.m_177449_(new BlockPos(1, 2, 1)));

        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        helper.m_246336_(mob != null, "моб не создался");
        BlockPos mobPos = helper.m_177449_(new BlockPos(4, 2, 4));
        mob.m_7678_(mobPos.m_123341_() + 0.5, mobPos.m_123342_(), mobPos.m_123343_() + 0.5, 0f, 0f);
        level.m_7967_(mob);
        mob.setFactionId(FactionId.DUST_BANDITS);

        // The flag is set by hand and no cage is placed, which gives the stray state the sanity
        // pass should detect.
        player.getPersistentData().m_128379_(TAG, true);
        helper.m_277053_(mob.m_6779_(player),
                "с меткой плена моб всё равно может бить игрока — стенд не воспроизводит баг");

        // One pass only: the next two checks expect this single call to have removed the flag.
        sanityTick(player);

        helper.m_277053_(CageBlockEntity.isImprisoned(player),
                "метка плена без клетки не снялась");
        helper.m_246336_(mob.m_6779_(player),
                "метка снята, а моб всё равно не может бить игрока");

        mob.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void realPrisonerKeepsFlagAndSurvivesChunkUnload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos cagePos = helper.m_177449_(new BlockPos(2, 2, 2));

        level.m_46597_(cagePos, KenshiBlocks.CAGE.get().m_49966_());
        helper.m_246336_(level.m_7702_(cagePos) instanceof CageBlockEntity,
                "клетка не поставилась");
        CageBlockEntity cage = (CageBlockEntity) level.m_7702_(cagePos);

        ServerPlayer player = fake(level, cagePos);
        // Imprisoning must succeed before anything else is checked, and the next line confirms
        // that imprisoning sets the flag.
        helper.m_246336_(cage.imprison(player), "посадить игрока не удалось");
        helper.m_246336_(CageBlockEntity.isImprisoned(player), "посаженный игрок без метки");

        sanityTick(player);
        helper.m_246336_(CageBlockEntity.isImprisoned(player),
                "сверка сняла метку с настоящего пленника");

        // The unload hook runs first and m_7651_ second; afterwards both the prisoner UUID and the
        // flag must still be present.
        cage.onChunkUnloaded();
        cage.m_7651_();

        helper.m_246336_(player.m_20148_().equals(cage.prisonerUuid()),
                "выгрузка чанка опустошила клетку");
        helper.m_246336_(CageBlockEntity.isImprisoned(player),
                "выгрузка чанка сняла метку");
        helper.m_177412_();
    }

    /**
     * Each call makes a new random UUID, so every test gets its own fake player, placed at the
     * block centre (+0.5 on x and z).
     */
    private static ServerPlayer fake(ServerLevel level, BlockPos at) {
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "cagetest"));
        player.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return player;
    }

    private static void sanityTick(ServerPlayer player) {
        // штатная сверка идёт раз в 40 тиков; подгоняем так, чтобы сработала именно она
        player.f_19797_ = Math.floorMod(-player.m_19879_(), 40);
        PlayerCageSanity.onPlayerTick(
                new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }
}
