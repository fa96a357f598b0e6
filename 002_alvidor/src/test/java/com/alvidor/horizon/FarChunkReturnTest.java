package com.alvidor.horizon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.network.KenshiPackets;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Far horizon: a player back in the overworld from another dimension (Forge's dimension-change event) is sent the far chunks anew. */
class FarChunkReturnTest {

    @Test
    void aPlayerBackFromTheLimboGetsTheHorizonAgain() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        long before = -1;
        for (int i = 0; i < 100 && farChunks(alice) != before; i++) { // the horizon around her is all sent: 40 ticks bring none
            before = farChunks(alice);
            for (int j = 0; j < 40; j++) h.tick();
        }
        h.runAs("Alice", "kenshi debug limbo");
        h.tick();
        h.console(new java.io.BufferedReader(new java.io.StringReader("tp Alice 0 -60 0\n"))); // the console's overworld
        for (int i = 0; i < 2000 && farChunks(alice) <= before + before / 2; i++) h.tick(); // a loaded machine sends fewer a tick
        assertTrue(farChunks(alice) > before + before / 2, before + " then " + farChunks(alice));
    }

    static long farChunks(ServerPlayer p) {
        return KenshiPackets.CHANNEL.sentTo(p).stream().filter(m -> m instanceof FarChunkPacket).count();
    }
}
