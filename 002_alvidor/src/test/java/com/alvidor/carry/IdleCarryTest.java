package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** In single player, a carrier with no key held stays put, carrying a guest or a downed human: the host's
 *  push moves no vehicle, and no one without physics nor one not pushable (a carried human). */
class IdleCarryTest {

    @Test
    void anIdleCarrierStaysPut() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -8 -65 -8 8 -65 8 minecraft:stone", "tp Player 0.5 -64 0.5", "join Bo", "op Bo", "tp Bo 2.5 -64 0.5",
                "as Bo kenshi debug player ko", "look 2.5 -63.8 0.5", "press key.alvidor.carry");
        assertSame(client.serverPlayer(), client.serverPlayer().f_8924_.m_6846_().m_11255_("Bo").m_20202_());
        assertStaysPut(client, buf);

        TestHost.lines(client, buf, "press key.alvidor.carry", "tp Bo 6.5 -64 6.5", "tp Player 0.5 -64 0.5");
        ServerLevel level = client.serverPlayer().m_284548_();
        HumanEntity body = KenshiEntities.HUMAN.get().m_20615_(level);
        body.m_6034_(0.5, -64, -2.5);
        level.m_7967_(body);
        body.getLimbs().damageLimb(LimbType.CHEST, 150f, false);
        TestHost.lines(client, buf, "look 0.5 -63.8 -2.5", "press key.alvidor.carry");
        assertEquals(client.serverPlayer().m_19879_(), body.getCarrierId());
        assertStaysPut(client, buf);
    }

    /** Where she stands moves less than 0.05 in 60 ticks with no key held. */
    private static void assertStaysPut(ClientHost client, ByteArrayOutputStream buf) throws Exception {
        TestHost.lines(client, buf, "press 0");
        Vec3 start = client.minecraft().f_91074_.m_20182_();
        for (int i = 0; i < 60; i++) TestHost.lines(client, buf, "press 0");
        Vec3 end = client.minecraft().f_91074_.m_20182_();
        assertTrue(end.m_82554_(start) < 0.05, "she stayed put: " + start + " -> " + end);
    }
}
