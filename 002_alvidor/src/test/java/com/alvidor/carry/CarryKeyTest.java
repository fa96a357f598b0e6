package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In single player, the carry key lifts a downed human or guest, and a second tap puts him down (the
 *  local player knows itself as the carrier: it has its server player's id and passengers). */
class CarryKeyTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    /** The client, started once for the class (the host loads once in a test run). */
    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    @Test
    void aSecondTapPutsTheBodyDown() throws Exception {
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

    /** A short tap of the carry key whose release comes after a screen opened still puts the body down, not throws it. */
    @Test
    void aTapReleasedInAScreenPutsTheBodyDown() throws Exception {
        TestHost.lines(client, buf, "fill -5 -65 8 5 -65 20 minecraft:stone", "tp Player 0.5 -64 10.5");
        ServerLevel level = client.serverPlayer().m_284548_();
        HumanEntity body = KenshiEntities.HUMAN.get().m_20615_(level);
        body.m_6034_(0.5, -64, 12.5);
        level.m_7967_(body);
        body.getLimbs().damageLimb(LimbType.CHEST, 150f, false);
        TestHost.lines(client, buf, "look 0.5 -63.8 12.5", "press key.alvidor.carry");
        assertEquals(client.serverPlayer().m_19879_(), body.getCarrierId());

        // the key goes down, the inventory opens, and the key comes up in it, three ticks after it went down
        String out = TestHost.lines(client, buf, "look 0.5 -64 15", "hold key.alvidor.carry 3", "press key.inventory",
                "look 0.5 -64 15", "look 0.5 -64 15", "look 0.5 -64 15", "look 0.5 -64 15", "look 0.5 -64 15", "look 0.5 -64 15",
                "look 0.5 -64 15", "look 0.5 -64 15");
        assertNotNull(client.minecraft().f_91080_, out);
        assertEquals(-1, body.getCarrierId(), "the tap put him down");
        double d = Math.hypot(body.m_20185_() - 0.5, body.m_20189_() - 10.5);
        assertTrue(d < 1.2 && body.m_20186_() < -63.5, "put down in front, not thrown: " + body.m_20182_() + " " + body.m_20184_());
    }
}
