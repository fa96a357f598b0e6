package com.alvidor.item.armor;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Armour: a joined player's armour piece, given and used in the air at the console, goes on in its slot. */
class ArmourUseTest {

    @Test
    void armourUsedGoesOn() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        KenshiArmorItem plate = KenshiArmors.item("holy_nation_plate");
        h.console(new BufferedReader(new StringReader("give Alice alvidor:holy_nation_plate\nuse Alice\n")));
        assertSame(plate, alice.m_6844_(plate.m_40402_()).m_41720_());
        assertTrue(alice.m_21205_().m_41619_(), "the hand is empty once the piece is on");
    }
}
