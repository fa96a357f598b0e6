/*
 * Claims land by activating a city beacon for the owner, sets two plank blocks inside the claim,
 * and posts a Forge break event for each, one by a stranger and one by the owner. Posting straight
 * onto the bus tests only the mod's event handling. Nothing breaks a block on its own here, so any
 * change in the level comes from the handler.
 */
package com.alvidor.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.territory.Territories;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** On a beacon's land a stranger's break leaves a phantom of the block; the owner's break is left to the game. */
class ForeignBreakTest {

    @Test
    void strangerBreakOnClaimedLandLeavesAPhantom() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer owner = h.join("owner"), stranger = h.join("stranger");
        BlockPos beacon = new BlockPos(300, 64, 300);
        level.m_46597_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_());
        assertEquals(Territories.BeaconResult.OK, Territories.tryActivateBeacon(level, owner.m_20148_(), beacon));

        BlockPos wall = new BlockPos(304, 64, 303), mine = new BlockPos(305, 64, 303);
        BlockState planks = KenshiBlocks.DUSTWOOD_PLANKS.get().m_49966_();
        level.m_46597_(wall, planks);
        level.m_46597_(mine, planks);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, wall, planks, stranger));
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, mine, planks, owner));

        // The stranger's block is swapped for a phantom, and the phantom remembers the original
        // state, which Ruin.originalAt reads back.
        assertSame(RuinBlocks.PHANTOM.get(), level.m_8055_(wall).m_60734_());
        assertSame(planks, Ruin.originalAt(level, wall));
        // The owner's block is still the very same state object, so the handler changed nothing
        // for his break.
        assertSame(planks, level.m_8055_(mine));
    }
}
