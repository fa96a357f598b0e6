package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.ClientHost;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Issue 46, job 77 in single player: the carry key lifts a downed human or guest, and a second tap puts him down (the
 *  local player knows itself as the carrier: it has its server player's id and passengers). */
class CarryKeyTest {

    @Test
    void aSecondTapPutsTheBodyDown() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "tp Player 0.5 -64 0.5");
        ServerLevel level = client.serverPlayer().m_284548_();
        HumanEntity body = KenshiEntities.HUMAN.get().m_20615_(level);
        body.m_6034_(0.5, -64, 2.5);
        level.m_7967_(body);
        body.getLimbs().damageLimb(LimbType.CHEST, 150f, false);

        String lifted = TestHost.lines(client, buf, "look 0.5 -63.8 2.5", "press key.alvidor.carry");
        assertTrue(lifted.contains("alvidor.msg.carrying"), lifted);
        assertEquals(client.serverPlayer().m_19879_(), body.getCarrierId());
        TestHost.lines(client, buf, "look 0.5 -63 5", "press key.alvidor.carry");
        assertEquals(-1, body.getCarrierId(), "the second tap put him down");

        // a knocked out guest rides his carrier: the local player has its server copy's passengers
        String guest = TestHost.lines(client, buf, "join Bo", "op Bo", "tp Bo 2.5 -64 0.5", "as Bo kenshi debug player ko",
                "look 2.5 -63.8 0.5", "press key.alvidor.carry", "look 0.5 -63 5", "press key.alvidor.carry");
        assertTrue(guest.contains("alvidor.msg.carrying Bo"), guest);
        assertNull(client.serverPlayer().f_8924_.m_6846_().m_11255_("Bo").m_20202_(), "the second tap put Bo down");
    }
}
