package com.alvidor.block.cage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.network.CarryActionPacket;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * A cage is a walled pen, a whole block less its inside, so in single player its wall stops the player
 * walking in from outside, and once Ana carried her into it by the use key she stays in its cell and the wall stops her walking out.
 */
class CagedPlayerTest {

    @Test
    void theCageHoldsThePlayerInItsCell() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "fill -8 -65 -8 8 -65 8 minecraft:stone", "tp Player 0.5 -64 0.5", "give Player alvidor:kenshi_cage",
                "look -1.5 -64 0.5", "press key.use", "look -8 -63 0.5", "hold key.forward 20");
        assertTrue(sp.m_20185_() > -1, "stopped by the wall from outside: " + sp.m_20182_());
        TestHost.lines(client, buf, "join Ana", "op Ana", "tp Player 0.5 -64 0.5", "tp Ana 1.5 -64 0.5", "/kenshi debug player ko");
        TestHost.send(sp.m_20194_().m_6846_().m_11255_("Ana"), new CarryActionPacket(1, sp.m_19879_()));   // Ana's carry key on her
        String caged = TestHost.lines(client, buf, "use Ana -2 -64 0", "/kenshi debug player blood 100");
        for (int i = 0; i < 40; i++) TestHost.lines(client, buf, "look -1.5 -63 8");
        assertTrue(caged.contains("cage.imprisoned Player") && sp.m_20185_() > -2 && sp.m_20185_() < -1 && sp.m_20189_() > 0 && sp.m_20189_() < 1,
                "in the cell: " + sp.m_20182_() + caged);
        TestHost.lines(client, buf, "look 8 -63 0.5", "hold key.forward 20");
        assertTrue(sp.m_20185_() < -1, "stopped by the wall from inside: " + sp.m_20182_());
    }
}
