/*
 * Checks that Ground.near returns the surface nearest the probed height rather than the column
 * top. A 3×3 roof is placed three blocks above the floor. The column is then probed from the floor
 * and from the roof's upper face, and the test expects the floor and the roof top respectively.
 */
package com.alvidor.gametest;

import com.alvidor.util.Ground;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Ростовой: под крышей опора остаётся на полу, а на крыше — на крыше.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class GroundSnapGameTest {

    private static final String PLATFORM = "gametest_platform";
    /** Уровень пола стенда. */
    private static final int FLOOR = 2;

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void simGroundStaysUnderTheRoof(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Feet stand at structure block (3, FLOOR, 3); the roof lies at feet+3, so its top face is
        // feet+4.
        BlockPos feet = h.m_177449_(new BlockPos(3, FLOOR, 3));

        // Крыша 3×3 в трёх блоках над ногами.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Flag 3 both updates neighbours and sends the change to clients.
                level.m_7731_(feet.m_7918_(dx, 3, dz), Blocks.f_50705_.m_49966_(), 3);
            }
        }

        // Предусловие: верх колонки — крыша.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.m_123341_(), feet.m_123343_());
        // If the heightmap did not see the roof, the later floor assertion would pass without
        // showing that the roof was skipped.
        h.m_246336_(top > feet.m_123342_() + 2, "ПРЕДУСЛОВИЕ: верх колонки должен быть крышей, а он " + top);

        // Под крышей опора — пол.
        int g = Ground.near(level, feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
        h.m_246336_(g == feet.m_123342_(), "опора ушла на крышу: " + g + " вместо пола " + feet.m_123342_());

        // С крыши опора — сама крыша.
        int onRoof = Ground.near(level, feet.m_123341_(), feet.m_123342_() + 4, feet.m_123343_());
        // Probing from feet+4, the block just above the roof at feet+3, must return feet+4 itself.
        h.m_246336_(onRoof == feet.m_123342_() + 4, "с крыши опора не на крыше: " + onRoof);

        h.m_177412_();
    }
}
