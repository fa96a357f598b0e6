package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** In single player, a garru the player punched bites her, and its knockback pushes her on her own client (the
 *  host sends a hurt-marked player's motion to her client). */
class HurtPushTest {

    @Test
    void aBittenPlayerIsPushedOnHerClient() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "/fill -8 -65 -8 8 -65 8 minecraft:stone", "/tp Player 0.5 -64 -1.5", "give Player alvidor:garru_spawn_egg",
                "look 0.5 -64.9 1.5", "press key.use", "look 0.5 -63.5 1.5");
        ServerPlayer sp = client.serverPlayer();
        float health = sp.m_21223_();
        for (int i = 0; i < 400 && sp.m_21223_() == health; i++) TestHost.lines(client, buf, i % 20 == 0 ? "hold key.attack 3" : "press 0");
        TestHost.lines(client, buf, "press 0", "press 0", "press 0", "press 0", "press 0");
        assertTrue(sp.m_21223_() < health, "the garru bit her");
        assertTrue(client.minecraft().f_91074_.m_20189_() < -2, "pushed away on her client: " + client.minecraft().f_91074_.m_20182_());
    }
}
