package com.alvidor.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.SwingRegistry;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** In play the mouse is grabbed, so a swipe picks the swing's direction: upwards the attack key swings up, to the right from the right. */
class SwipeDirectionTest {

    @Test
    void aSwipePicksTheSwingsDirection() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "join Bo", "give Player alvidor:katana", "tp Bo 0 -64 1", "look 0.5 -63 1.5");
        assertEquals(AttackDir.UP, swing(client, buf, "mouse 0 -20"));
        assertEquals(AttackDir.RIGHT, swing(client, buf, "mouse 20 -20"));
    }

    /** The direction of the swing the attack key starts after the swipe, once the last one (or the katana's draw) is over. */
    private static AttackDir swing(ClientHost client, ByteArrayOutputStream buf, String swipe) throws Exception {
        ServerPlayer p = client.serverPlayer();
        SwingRegistry swings = SwingRegistry.get(p.m_9236_());
        for (int i = 0; i < 200 && (swings.isBusy(p) || ClientAttackGate.isDrawing()); i++) TestHost.lines(client, buf, "press 0");
        TestHost.lines(client, buf, swipe, "hold key.attack 5");
        AttackMove move = swings.activeMove(p, new float[1]);
        return move == null ? null : move.dir;
    }
}
