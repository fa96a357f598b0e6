/*
 * Verifies that a harpoon autoturret owned by the player's faction does not treat an armed guard
 * assigned to a player-held town as an enemy, even when the guard's faction is made hostile to the
 * player, while it still targets a bandit. The first town generated from the level seed is marked
 * captured by a random leader. The turret is placed near the build ceiling at the town centre. The
 * finally block restores the block, the town's ownership and the faction relation.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Ростовой на харпун-турель в городе игрока: щадит вооружённого стража, режет врага. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class HarpoonTurretCityGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void playerCityHarpoonTurretSparesArmedGuards(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Without an active biome source there is no city layout to query, so the test fails with
        // a message and returns.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) { helper.m_177284_("мир без генератора городов"); return; }
        // Built from the active biome source's seed offset and island scale, which CitySites needs
        // together with the level seed to list towns.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Only entries flagged as towns qualify, and the first one is taken.
        CitySites.City c = CitySites.named(level.m_7328_(), tdf).stream()
                .filter(CitySites.City::town).findFirst().orElse(null);
        if (c == null) { helper.m_177284_("мир не дал городов"); return; }
        String key = Settlement.key(c);
        CityOwnership own = CityOwnership.get(level);
        UUID leader = UUID.randomUUID();
        // A random UUID serves as the owning leader; the capture is undone by release in finally.
        own.captureByPlayer(key, leader);

        // Ten blocks below the maximum build height at the town centre; the prior state is saved
        // so it can be put back.
        BlockPos at = new BlockPos(c.cx(), level.m_151558_() - 10, c.cz());
        BlockState before = level.m_8055_(at);
        KenshiMobBase guard = null, bandit = null;
        FactionManager fm = FactionManager.get(level);
        // Saved so that finally can restore the relation the world had before the test.
        int rel0 = fm.getRelation(FactionId.PLAYER, FactionId.HOLY_NATION);
        // Делаем Святую Нацию врагом игрока: страж должен уцелеть и при вражде фракций.
        // Прежнее отношение возвращается в finally.
        fm.setRelation(FactionId.PLAYER, FactionId.HOLY_NATION, -100);
        try {
            level.m_7731_(at, KenshiBlocks.HARPOON_AUTOTURRET.get().m_49966_(), 3);
            // The pattern match checks the block entity type and binds it at once; on any other
            // result the test fails and finally still cleans up.
            if (!(level.m_7702_(at) instanceof TurretBlockEntity t)) {
                helper.m_177284_("башня не встала"); return;
            }
            t.setOwnerFaction(FactionId.PLAYER);

            // Вооружённый страж в зоне его города — должен уцелеть.
            guard = spawn(level, at.m_7494_(), FactionId.HOLY_NATION);
            // The guard's home is the same settlement key that was captured, which ties it to the
            // player's town.
            guard.brain().setGuardHome(key);
            guard.brain().setGuardSlot(5);
            // A fixed seed of 1 makes the weapon choice repeat across runs.
            guard.m_8061_(EquipmentSlot.MAINHAND,
                    KenshiCommand.factionMeleeWeapon(FactionId.HOLY_NATION, new Random(1)));
            // Враг — режет.
            bandit = spawn(level, at.m_7494_(), FactionId.DUST_BANDITS);
            helper.m_277053_(t.isEnemy(level, guard), "башня города игрока целит в его вооружённую стражу");
            helper.m_246336_(t.isEnemy(level, bandit), "башня не видит бандита");
        } finally {
            if (guard != null) guard.m_146870_();
            if (bandit != null) bandit.m_146870_();
            // If the block was air before, plain air is set; any other prior state is put back as
            // it was.
            level.m_7731_(at, before.m_60795_()
                    ? Blocks.f_50016_.m_49966_() : before, 3);
            own.release(key);
            fm.setRelation(FactionId.PLAYER, FactionId.HOLY_NATION, rel0);
        }
        helper.m_177412_();
    }

    /**
     * Takes an absolute position, unlike GameTestMobs.human, and centres the mob in the block.
     */
    private static KenshiMobBase spawn(ServerLevel level, BlockPos p, FactionId f) {
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
        m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
        m.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
        level.m_7967_(m);
        // The faction is set last, after spawn setup and adding to the level, so it replaces any
        // faction chosen earlier.
        m.setFactionId(f);
        return m;
    }
}
