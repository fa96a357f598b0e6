package com.alvidor.block.door;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * A wide door (3x2) in the only gap of a wall stops the player while it is shut; opened, the player walks
 * through it in single player and both of Ana's followers come through it to her.
 */
class WideDoorPassTest {

    @Test
    void anOpenWideDoorLetsThemThrough() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "/fill -8 -65 -4 8 -65 20 minecraft:stone", "/fill -8 -64 12 8 -62 12 minecraft:stone",
                "/fill -1 -64 12 1 -63 12 minecraft:air", "/tp Player 0 -64 8", "look 0 -64 20", "give Player alvidor:kenshi_door_3x2",
                "use Player -1 -65 12", "hold key.forward 40");
        assertTrue(sp.m_20189_() < 12, "stopped by the shut door: " + sp.m_20182_());
        TestHost.lines(client, buf, "use Player 0 -63 12", "hold key.forward 40");
        assertTrue(sp.m_20189_() > 13, "walked through the open door: " + sp.m_20182_());

        TestHost.lines(client, buf, "join Ana", "op Ana", "tp Ana 0 -64 16", "as Ana kenshi spawn squad 2", "tp Ana 0 -64 4");
        List<KenshiMobBase> squad = sp.m_284548_().m_45976_(KenshiMobBase.class, null);
        boolean reached = false;
        for (int i = 0; i < 1200 && !reached; i++) {
            tick(client);
            reached = squad.stream().allMatch(m -> m.m_20189_() < 8);
        }
        assertTrue(squad.size() == 2 && reached, "followers at " + squad.stream().map(m -> m.m_20182_().toString()).toList());
    }

    private static void tick(ClientHost client) throws InterruptedException {
        client.tick();
        Thread.sleep(50);                                                   // a server's pace: their paths are searched on a worker thread
    }
}
