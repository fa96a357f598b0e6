/*
 * Checks that the registered trade chest stays single beside another chest and creates its own
 * TradeChestBlockEntity.
 */
package com.alvidor.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.Test;

/** Chests: the registered trade chest makes its own block entity and stays a single chest when a chest is set beside it. */
class TradeChestTest {

    @Test
    void tradeChestNeverPairs() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        TradeChestBlock chest = KenshiBlocks.TRADE_CHEST.get();
        BlockPos pos = new BlockPos(4, 64, 4);
        BlockState single = chest.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
        // A LEFT-typed chest state, used as the neighbour east of pos.
        BlockState beside = chest.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
        // The shape update with that neighbour to the east must leave the type SINGLE.
        BlockState after = chest.m_7417_(single, Direction.EAST, beside, level, pos, pos.m_122029_());
        assertEquals(ChestType.SINGLE, after.m_61143_(ChestBlock.f_51479_));
        // The block's block entity factory, called directly, must return a TradeChestBlockEntity.
        assertInstanceOf(TradeChestBlockEntity.class, chest.m_142194_(pos, single));
    }
}
