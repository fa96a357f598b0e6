package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StaminaSyncPacket;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Stamina: a player who joined is told her stamina on her player ticks, at least once a second. */
class PlayerStaminaTest {

    @Test
    void aJoinedPlayerHearsHerStaminaAsTicksPass() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        for (int i = 0; i < 100; i++) h.tick();
        long told = KenshiPackets.CHANNEL.sentTo(alice).stream().filter(m -> m instanceof StaminaSyncPacket).count();
        assertTrue(told >= 5, "stamina packets in 5 seconds: " + told);
    }
}
