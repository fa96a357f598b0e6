/*
 * Checks that a citizen restores a phantom block in its home city. A city is registered in
 * CityData at the structure origin, and a phantom is placed by hand in a ground-level cell. A Holy
 * Nation citizen spawned nearby is given that city as home. The test then requires the hole to
 * hold the phantom's block.
 */
package com.alvidor.gametest;

import com.alvidor.city.CityData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.entity.npc.NpcFactory;
import com.alvidor.factions.FactionId;
import com.alvidor.ruin.Ruin;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * <b>Горожанин чинит фантомный блок своего города.</b>
 *
 * <p>Город регистрируется в {@code CityData} на начале структуры, фантом
 * кладётся вручную, а жителю назначается этот город как родной.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityRepairGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "cityrepair", m_177042_ = 1600)
    public static void citizenRepairsPhantom(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        level.m_8615_(6000L);
        BlockPos hole = feet(h, 6, 6);
        // регистрируем город и кладём фантом вручную
        BlockPos origin = h.m_177449_(new BlockPos(0, 0, 0));
        CityData.get(level).registerCity(origin, 9);
        // The packed origin position identifies the city; the citizen is given it as its home
        // below.
        long cityLong = origin.m_121878_();
        Ruin.placePhantom(level, hole, Blocks.f_50652_.m_49966_(), null, 3);

        BlockPos at = feet(h, 2, 4);
        KenshiMobBase mob = NpcFactory.spawn(level,
                new NpcFactory.Order(FactionId.HOLY_NATION, NpcComposition.Profile.CITIZEN)
                        .role(BehaviorRole.CITIZEN).clothed(), at, new Random(7));
        // The fixed Random(7) keeps the spawned citizen the same across runs; this assertion stops
        // the test before mob is used if spawning returned null.
        h.m_246336_(mob != null, "житель не создан");
        // родной город жителя — зарегистрированный выше
        mob.setCityOriginLong(cityLong);

        // The check requires the hole to contain the same block type that was placed as a phantom,
        // then removes the mob.
        h.m_177361_(() -> {
            h.m_246336_(level.m_8055_(hole).m_60713_(Blocks.f_50652_),
                    "фантом не починен");
            mob.m_146870_();
        });
    }

    /** Первая воздушная клетка над твёрдым блоком в колонке (x, z). */
    private static BlockPos feet(GameTestHelper h, int x, int z) {
        ServerLevel level = h.m_177100_();
        BlockPos p = h.m_177449_(new BlockPos(x, 3, z));
        // Starting three blocks above the structure floor, the first loop descends while the cell
        // below is air, stopping at the world minimum; the second climbs out of any solid cell, so
        // the result is air resting on a non-air block.
        while (p.m_123342_() > level.m_141937_() && level.m_8055_(p.m_7495_()).m_60795_())
            p = p.m_7495_();
        while (!level.m_8055_(p).m_60795_()) p = p.m_7494_();
        return p;
    }
}
