/*
 * Places a 3x2 sliding door as Ana from console lines, breaks one of its cells with a hit, then
 * counts the dropped door items in the level.
 */
package com.alvidor.block.door;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;

import host.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/** A wide sliding door broken by a player drops its own item (its block's item, Block.asItem). */
class WideDoorDropTest {

    @Test
    void aBrokenWideDoorDropsItsItem() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // The door goes on the floor block at 0 -65 3, so 0 -64 3 is one of its cells.
        h.console(new BufferedReader(new StringReader("join Ana\nfill -8 -65 -8 8 -65 8 minecraft:stone\ngive Ana alvidor:kenshi_door_3x2\n"
                + "use Ana 0 -65 3\nhit Ana 0 -64 3\n")));
        // The item is looked up by its registry id, so only that item is counted.
        Item door = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("alvidor", "kenshi_door_3x2"));
        int n = 0;
        // Stack sizes are summed over every matching item entity, so a door that dropped once per
        // cell would fail.
        for (Entity e : level.m_8583_()) if (e instanceof ItemEntity drop && drop.m_32055_().m_150930_(door)) n += drop.m_32055_().m_41613_();
        assertEquals(1, n);
    }
}
