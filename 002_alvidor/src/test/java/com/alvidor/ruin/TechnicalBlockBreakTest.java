/*
 * Scripts a land claim and a stranger's hit on a furnace through the console, then checks that
 * both the furnace block and its block entity remain.
 */
package com.alvidor.ruin;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import org.junit.jupiter.api.Test;

/** On a beacon's land a stranger's break leaves the host's furnace, a block with a block entity, whole. */
class TechnicalBlockBreakTest {

    @Test
    void strangerBreakLeavesTheHostFurnaceWhole() throws Exception {
        Main h = TestHost.server(1);
        // The owner selects slot 1 for the beacon he was given and uses it on the stone at the
        // origin to claim land. The furnace at 3, -64, 3 lies inside that claim, and the
        // stranger's hit command aims at it.
        h.console(new BufferedReader(new StringReader(String.join("\n", "join Owner", "join Stranger",
                "fill -8 -65 -8 8 -65 8 minecraft:stone", "give Owner alvidor:city_beacon", "select Owner 1", "use Owner 0 -65 0",
                "setblock 3 -64 3 minecraft:furnace", "hit Stranger 3 -64 3"))));
        ServerLevel level = h.server().m_129783_();
        BlockPos furnace = new BlockPos(3, -64, 3);
        assertSame(Blocks.f_50094_, level.m_8055_(furnace).m_60734_());
        // The block entity must still be a furnace one, so neither the block nor its block entity
        // was replaced.
        assertInstanceOf(AbstractFurnaceBlockEntity.class, level.m_7702_(furnace));
    }
}
