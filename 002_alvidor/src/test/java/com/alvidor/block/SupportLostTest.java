/*
 * Builds a turret by a player's use on a stone block and sets a spotlight beside another stone
 * block. It then sets both supports to air with setblock. Each dependent cell must end up empty,
 * and BlockDropsTest.dropped must find at least one of each item.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerType;
import com.alvidor.block.turret.TurretBlock;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A turret whose stone and a wall light whose wall are set to air go with them, each dropping its item. */
class SupportLostTest {

    @Test
    void aTurretAndAWallLightGoWithTheirSupport() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // The turret item is the only one given, so the use at (2, -64, 2) puts it on top of that
        // stone, at y -63.
        console(h, "join Ana", "fill -4 -65 -4 4 -65 4 minecraft:stone", "setblock 2 -64 2 minecraft:stone",
                "give Ana alvidor:harpoon_autoturret", "use Ana 2 -64 2", "setblock -2 -64 -2 minecraft:stone");
        assertTrue(level.m_8055_(new BlockPos(2, -63, 2)).m_60734_() instanceof TurretBlock, "the turret stands");
        // The spotlight sits just east of the stone at (-2, -64, -2), the wall that is removed
        // later, and its facing is set to EAST.
        level.m_46597_(new BlockPos(-1, -64, -2), KenshiBlocks.POWER.get(PowerType.SPOTLIGHT).get().m_49966_().m_61124_(PowerBlock.FACING, Direction.EAST));

        // Air is set by command, not by a hit, so no player breaks the turret or the light; they
        // must go by themselves.
        console(h, "setblock 2 -64 2 minecraft:air", "setblock -2 -64 -2 minecraft:air");
        assertTrue(level.m_8055_(new BlockPos(2, -63, 2)).m_60795_(), "the turret is gone");
        assertTrue(level.m_8055_(new BlockPos(-1, -64, -2)).m_60795_(), "the wall light is gone");
        // The check is greater than zero rather than exactly one, so it only asks that each item
        // dropped.
        for (String id : new String[] {"alvidor:harpoon_autoturret", "alvidor:spotlight"})
            assertTrue(BlockDropsTest.dropped(level, id) > 0, id + " dropped");
    }

    private static void console(Main h, String... lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
    }
}
