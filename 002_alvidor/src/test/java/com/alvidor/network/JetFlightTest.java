package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.item.armor.Jetpack;
import host.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jet flight in single player: a jump in the air in valkyrie wings starts the glide, and the jump held lights the
 *  jets on the server (JetEnginePacket); with no fuel the server refuses to light them and its cut reaches the client,
 *  which glides on without thrust. */
class JetFlightTest {

    @Test
    void aJumpInTheAirGlidesAndLightsTheJets() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "give Player alvidor:valkyrie_plate", "press key.use", "tp Player 0 -20 0", "select Player 1", "hold key.jump 30");
        double glide = Minecraft.m_91087_().f_91074_.m_20184_().m_82553_();
        TestHost.lines(client, buf, "give Player alvidor:fuel 4", "tp Player 0 -20 0", "select Player 1", "hold key.jump 30", "select Player 1", "select Player 1");
        double thrust = Minecraft.m_91087_().f_91074_.m_20184_().m_82553_();
        ServerPlayer p = client.serverPlayer();
        assertTrue(p.m_21255_(), "the jump in the air started the glide on the server");
        assertTrue(Jetpack.engineOn(p), "the held jump lit the jets");
        assertTrue(glide < 1 && thrust > 1.5, "no fuel glides without thrust, fuel thrusts: " + glide + ", " + thrust);
    }
}
