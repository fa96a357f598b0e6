/*
 * Starts a client host, grants 100 kats, places a chest, steps the player 3 blocks away and uses
 * the chest to open its screen. The test finds the pouch's index in the server menu and clicks
 * that slot on screen to pick the pouch up. It then clicks the chest's first slot with the
 * trailing button argument 1. The server's slot 0 must then hold 64 kats.
 */
package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.TestHost;

import host.ClientHost;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** In single player, a pouch on the cursor, right-clicked on an empty chest slot, draws a stack of its kats out into it. */
class PouchDrawClickTest {

    @Test
    void aRightClickWithThePouchDrawsKats() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/kenshi debug kats 100", "/setblock 200 64 200 minecraft:chest", "/tp Player 200 64 203",
                "look 200.5 64.5 200.5", "press key.use");
        AbstractContainerScreen<?> screen = assertInstanceOf(AbstractContainerScreen.class, client.minecraft().f_91080_);
        // Reading the server's menu checks what the server accepted; the same index picks the
        // matching client slot.
        List<Slot> server = client.serverPlayer().f_36096_.f_38839_;
        int pouch = 0;
        while (KatPouchItem.getKats(server.get(pouch).m_7993_()) < 100) pouch++;
        List<Slot> slots = client.minecraft().f_91074_.f_36096_.f_38839_;
        Slot from = slots.get(pouch), to = slots.get(0);
        // Screen origin plus slot position plus 8 lands the click at the middle of the 16-pixel
        // slot.
        TestHost.lines(client, buf, "click " + (screen.f_97735_ + from.f_40220_ + 8) + " " + (screen.f_97736_ + from.f_40221_ + 8),
                "click " + (screen.f_97735_ + to.f_40220_ + 8) + " " + (screen.f_97736_ + to.f_40221_ + 8) + " 1");
        ItemStack drawn = server.get(0).m_7993_();
        assertInstanceOf(KatItem.class, drawn.m_41720_());
        assertEquals(64, drawn.m_41613_());
    }
}
