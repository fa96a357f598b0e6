package com.alvidor.client.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.appearance.Hairstyle;
import com.alvidor.appearance.PlayerHair;
import com.alvidor.client.ui.KButton;
import host.ClientHost;
import org.junit.jupiter.api.Test;

/**
 * In the race hall the barber's talk opens his screen; a style picked and bought is cut on the server, and
 * his reply reaches the open window, which then takes the new look as the one worn (its buy button says so).
 */
class BarberReplyTest {

    @Test
    void theBarbersReplyShowsInHisWindow() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8), "alvidor:kenshi");
        String out = TestHost.lines(client, buf, "press key.keyboard.escape", "/tp Player -4 65 52", "look -3.5 66.9 54.5", "press key.inventory", "press 1");
        BarberScreen screen = assertInstanceOf(BarberScreen.class, client.minecraft().f_91080_, out);
        TestHost.lines(client, buf, "click 40 85", "click 370 207"); // the third style, then the buy button
        assertEquals(Hairstyle.all()[2], PlayerHair.get(client.serverPlayer()).style());
        KButton buy = screen.m_6702_().stream().filter(c -> c instanceof KButton b && b.reason() != null).map(c -> (KButton) c).findFirst().orElseThrow();
        assertEquals("alvidor.barber.same", buy.reason().getString());
    }
}
