package com.alvidor.entity.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game's summon loads a raid column from a tag of its id, so it sets out for the place its tag holds (none: the origin) and the server ticks on. */
class RaidMarchSummonTest {
    /** One host for the class: the host keeps global state, so a JVM loads it once. */
    private static Main host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
    }

    @Test
    void aSummonedColumnSetsOut() throws Exception {
        Main h = host;
        h.console(new BufferedReader(new StringReader("summon alvidor:raid_march 200 -64 0\nselect x 0\nselect x 0\n")));
        RaidMarchEntity march = h.server().m_129783_().m_45976_(RaidMarchEntity.class, null).get(0);
        assertEquals(new BlockPos(0, 0, 0), march.target);
    }

    /** West of x = 0 the column stands on the ground of the block column it is in, not on its eastern neighbour's. */
    @Test
    void aColumnWestOfTheOriginStandsOnItsOwnGround() throws Exception {
        Main h = host;
        ServerLevel level = h.server().m_129783_();
        // A stair of stone west of x = 0: the block column at x is -x blocks high, so each column has its own height.
        for (int x = -30; x <= -1; x++)
            for (int z = -1; z <= 1; z++)
                for (int y = 0; y < -x; y++) level.m_7731_(new BlockPos(x, level.m_141937_() + y, z), Blocks.f_50069_.m_49966_(), 3);
        h.console(new BufferedReader(new StringReader("summon alvidor:raid_march -20.3 -64 0.5\nselect x 0\nselect x 0\n")));
        RaidMarchEntity march = level.m_45976_(RaidMarchEntity.class, null).stream().filter(m -> m.m_20185_() < 0).findFirst().orElseThrow();
        // It has marched east from where it was summoned, and is still on the stair.
        assertTrue(march.m_20185_() > -20.3 && march.m_20185_() < -1.0, "x " + march.m_20185_());
        assertEquals(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(march.m_20185_()), Mth.m_14107_(march.m_20189_())),
                (int) march.m_20186_(), "x " + march.m_20185_());
    }
}
