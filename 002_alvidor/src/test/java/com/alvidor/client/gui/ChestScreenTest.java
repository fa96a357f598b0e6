package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import org.junit.jupiter.api.Test;

/** The use key on a chest opens its menu on the server and the host's container screen on the client, over its copy of the chest's three rows; escape closes both. */
class ChestScreenTest {

    @Test
    void theUseKeyOnAChestOpensItsScreen() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/setblock 200 64 200 minecraft:chest", "/tp Player 200 64 203", "look 200.5 64.5 200.5", "press key.use");
        assertInstanceOf(ContainerScreen.class, client.minecraft().f_91080_);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, client.minecraft().f_91074_.f_36096_);
        assertEquals(3, menu.m_39265_());
        assertEquals(client.serverPlayer().f_36096_.f_38840_, menu.f_38840_);
        TestHost.lines(client, buf, "press key.keyboard.escape");
        assertSame(client.serverPlayer().f_36095_, client.serverPlayer().f_36096_);
    }
}
