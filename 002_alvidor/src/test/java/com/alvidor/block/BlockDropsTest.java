/*
 * Builds a stone floor and sets five of the mod's blocks on it with console commands. A joined
 * player then hits each block, and the test counts the dropped items to check that each block
 * gives exactly one of its item. The static dropped helper sums the stack counts of item entities
 * by registry id, and other tests in this package reuse it.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The mod's blocks drop their item by their loot tables: a log, sand, a fence, a wall sign its sign, a door (both halves) one. */
class BlockDropsTest {

    @Test
    void brokenBlocksDropTheirItems() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        console(h, "join Ana", "fill -8 -65 -8 8 -65 8 minecraft:stone", "setblock 0 -64 0 alvidor:dustwood_log",
                "setblock 2 -64 0 alvidor:white_sand", "setblock 4 -64 0 alvidor:dustwood_fence", "setblock 6 -64 0 alvidor:dustwood_wall_sign",
                "setblock 8 -64 0 alvidor:dustwood_door");
        // setblock leaves only the door's lower half, so the upper half is set by hand one block
        // up with the door half property set to UPPER, making a whole door.
        level.m_46597_(new BlockPos(8, -63, 0), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("alvidor:dustwood_door")).m_49966_()
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // The upper door half is hit before the lower, and the door must still drop one item in
        // total, not two.
        console(h, "hit Ana 0 -64 0", "hit Ana 2 -64 0", "hit Ana 4 -64 0", "hit Ana 6 -64 0", "hit Ana 8 -63 0", "hit Ana 8 -64 0");
        // The wall sign is counted under dustwood_sign, the item it drops, not under its own block
        // id.
        for (String item : new String[] {"dustwood_log", "white_sand", "dustwood_fence", "dustwood_sign", "dustwood_door"})
            assertEquals(1, dropped(level, "alvidor:" + item), item);
    }

    /** How many of the item lie dropped in the level. */
    static int dropped(ServerLevel level, String id) {
        int n = 0;
        // Stack sizes are counted, not entities, so one entity holding two items counts as two.
        // Items with another id, and entities that are not item entities, add nothing.
        for (Entity e : level.m_8583_())
            if (e instanceof ItemEntity drop && ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_()).toString().equals(id)) n += drop.m_32055_().m_41613_();
        return n;
    }

    private static void console(Main h, String... lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
    }
}
