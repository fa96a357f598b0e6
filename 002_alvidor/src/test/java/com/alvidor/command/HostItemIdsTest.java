package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The host's items and blocks the mod names go by their game ids: the game's give and setblock take the id, the console names the item and the cow by theirs. */
class HostItemIdsTest {
    @Test
    void giveTakeAndSetblockGoByGameIds() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader("join Ana\ngive Ana minecraft:iron_helmet\ntake Ana 36\nsetblock 0 -64 0 minecraft:oak_sign\n"
                + "setblock 2 -65 2 minecraft:stone\nsummon minecraft:cow 2 -64 2\nuse Ana 2 -64 2\n")));
        assertSame(Items.f_42468_, h.server().m_6846_().m_11255_("Ana").m_150109_().m_8020_(39).m_41720_());
        assertSame(Blocks.f_50095_, h.server().m_129783_().m_8055_(new BlockPos(0, -64, 0)).m_60734_());
        String said = out.toString(StandardCharsets.UTF_8);
        assertTrue(said.contains("Ana takes 1 iron_helmet from InventoryMenu") && said.contains("Ana right-clicks cow at"), said);
    }
}
