package com.alvidor.entity.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Job 36: the game's summon loads a raid column from a tag of its id, so it sets out for the place its tag holds (none: the origin) and the server ticks on. */
class RaidMarchSummonTest {
    @Test
    void aSummonedColumnSetsOut() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("summon alvidor:raid_march 200 -64 0\nselect x 0\nselect x 0\n")));
        RaidMarchEntity march = h.server().m_129783_().m_45976_(RaidMarchEntity.class, null).get(0);
        assertEquals(new BlockPos(0, 0, 0), march.target);
    }
}
