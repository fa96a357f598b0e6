/*
 * Gives Ana a ranger and 5 bolts, holds use until the crossbow is loaded, then sends the client's
 * fire packet. The test then counts the bolts that appear near her.
 */
package com.alvidor.item.crossbow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.network.CrossbowFirePacket;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A crossbow held in use, with bolts at hand, loads one; the client's fire request shoots it. */
class CrossbowLoadTest {

    @Test
    void aHeldCrossbowLoadsABoltAndFiresIt() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        // The 120 repeated select lines keep her on the same slot while the host runs long enough
        // for the reload.
        h.console(new BufferedReader(new StringReader("give Ana alvidor:ranger\ngive Ana alvidor:bolt_regular 5\nuse Ana\n"
                + "select Ana 0\n".repeat(120))));
        assertTrue(KenshiCrossbowItem.m_40932_(ana.m_21205_()));
        // Loading one of the 5 bolts leaves 4 in the slot that received them.
        assertEquals(4, ana.m_150109_().f_35974_.get(1).m_41613_());
        TestHost.send(ana, new CrossbowFirePacket());
        // One more console line runs the host after the fire packet, before the bolt count.
        h.console(new BufferedReader(new StringReader("select Ana 0\n")));
        // The box is Ana's box grown by 64, and exactly one bolt must be in it.
        assertEquals(1, h.server().m_129783_().m_45976_(HandBoltEntity.class, ana.m_20191_().m_82400_(64)).size());
    }
}
