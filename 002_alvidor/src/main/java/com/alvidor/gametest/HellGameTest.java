/*
 * Game tests for hell content, both in the "hell" batch on the shared platform structure. The
 * first builds the madness factory feature on a flat slab centred in the test's chunk. It then
 * finds the spawner in the centre column and uses it to locate the floor, and from there checks
 * the spawned entity type, one wall block, the entrance and the chunk edges. The second rolls the
 * hell loot 4000 times and checks the total stack count and the scrap share.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.hell.HellConfig;
import com.alvidor.worldgen.feature.MadnessFactoryFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class HellGameTest {

    /**
     * Template name used as is, because the class-level annotation turns off prefixing by the
     * class name.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Gets 100 ticks to finish and runs in the "hell" batch together with the loot test.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "hell", m_177042_ = 100)
    public static void hellFactoryBuilds(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos base = h.m_177449_(new BlockPos(2, 1, 2));
        // начало чанка, в котором стоит тест
        int ox = base.m_123341_() & ~15, oz = base.m_123343_() & ~15;
        // Centre column of that chunk; with ox=32 this is 40.
        int cx = ox + 8, cz = oz + 8;
        // ровная плита 17×17 по центру чанка, на 20 блоков выше площадки
        int plateY = base.m_123342_() + 20, floorY = plateY;
        // dx runs -8..8, so the slab spans ox..ox+16: one column past the chunk on the east and
        // south sides.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++)
            level.m_7731_(new BlockPos(cx + dx, plateY, cz + dz), Blocks.f_50134_.m_49966_(), 2);

        // контракт: ставит здание + спавнер + стены + вход
        MadnessFactoryFeature f = new MadnessFactoryFeature(NoneFeatureConfiguration.f_67815_);
        // Places the feature one block above the slab centre, with the level's chunk generator and
        // random; the result tells whether anything was built.
        boolean ok = f.m_225028_(NoneFeatureConfiguration.f_67816_, level, level.m_7726_().m_8481_(),
                level.m_213780_(), new BlockPos(cx, plateY + 1, cz));
        h.m_246336_(ok, "завод не построился на ровной плите");

        // ищем спавнер в центре сверху вниз; пол здания — под ним
        BlockPos sp = null;
        // Scans the centre column from the top of the build range down, stopping at the first
        // spawner; the lowest buildable y is never checked.
        for (int y = level.m_151558_() - 1; y > level.m_141937_(); y--) {
            if (level.m_8055_(new BlockPos(cx, y, cz)).m_60713_(Blocks.f_50085_)) { sp = new BlockPos(cx, y, cz); break; }
        }
        // A failed assertion throws, so the null check here keeps the next line from dereferencing
        // a missing spawner.
        h.m_246336_(sp != null, "в центре нет спавнера (плита на y=" + floorY + ")");
        // The floor is read from the built structure, one block below the spawner, rather than
        // assumed from the slab height.
        floorY = sp.m_123342_() - 1;
        // Asks the spawner logic for its entity twice, once for null and once for the type, which
        // must be the MADNESS entity.
        h.m_246336_(level.m_7702_(sp) instanceof SpawnerBlockEntity s
                && s.m_59801_().m_253067_(level, level.m_213780_(), sp) != null
                && s.m_59801_().m_253067_(level, level.m_213780_(), sp).m_6095_() == KenshiEntities.MADNESS.get(),
                "спавнер заводит не безумцев");

        // Wall probe 6 blocks west and 2 south of centre, two above the floor; the entrance probe
        // below is 6 blocks north and must be air.
        h.m_246336_(level.m_8055_(new BlockPos(cx - 6, floorY + 2, cz + 2)).m_60713_(Blocks.f_50730_), "нет стены");
        h.m_246336_(level.m_8055_(new BlockPos(cx, floorY + 2, cz - 6)).m_60795_(), "нет входа");
        // завод не вылез за границы своего чанка
        h.m_246336_(level.m_8055_(new BlockPos(ox - 1, floorY + 2, cz)).m_60795_()
                && level.m_8055_(new BlockPos(ox + 16, floorY + 2, cz)).m_60795_(),
                "завод вылез за границу чанка");
        // Reached only if every assertion passed; marks the test successful.
        h.m_177412_();
    }

    /** Адский лут безумцев: за 4000 бросков выпадает больше 500 вещей,
     *  а незерит-лом — примерно в 2% бросков. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "hell", m_177042_ = 40)
    public static void hellLootRollsByConfig(GameTestHelper h) {
        // Uses the level's random, so counts differ per run and the bounds below are wide.
        RandomSource rnd = h.m_177100_().m_213780_();
        int total = 0, scrap = 0;
        // Each roll can yield zero or several stacks; stacks are counted, not item amounts.
        for (int i = 0; i < 4000; i++)
            for (ItemStack st : HellConfig.roll(rnd)) {
                total++;
                if (st.m_150930_(Items.f_42419_)) scrap++;
            }
        // More than 500 over 4000 rolls means on average above 0.125 stacks per roll.
        h.m_246336_(total > 500,
                "безумцы почти ничего адского не несут: " + total + " вещей на 4000 бросков");
        // At 2% the expected count is 80 of 4000; the band accepts 21 to 159.
        h.m_246336_(scrap > 20 && scrap < 160,
                "незерит-лом выпадает не по шансу 2%: " + scrap + " из 4000");
        h.m_177412_();
    }
}
