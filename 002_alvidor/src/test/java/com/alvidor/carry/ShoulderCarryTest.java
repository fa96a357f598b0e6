package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import org.junit.jupiter.api.Test;

/** Player body, carry position: a player carried by a player sits on her shoulder (PlayerCarryPositionMixin): 0.4 along the carrier's body yaw, 0.72 of her height up, less 0.45 of the carried one's; her body turns the way she walks, so he stays at her side whichever way she goes, and walking backwards her body faces her look. */
class ShoulderCarryTest {

    @Test
    void aCarriedPlayerSitsOnTheShoulder() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "tp Player 0.5 -64 0.5", "join Bo", "op Bo", "tp Bo 2.5 -64 0.5",
                "as Bo kenshi debug player ko", "look 2.5 -63.8 0.5", "press key.alvidor.carry", "select x 0", "select x 0");
        ServerPlayer carrier = client.serverPlayer(), bo = carrier.f_8924_.m_6846_().m_11255_("Bo");
        assertSame(carrier, bo.m_20202_());
        double yaw = Math.toRadians(carrier.f_20883_);
        assertEquals(carrier.m_20185_() + Math.cos(yaw) * 0.4, bo.m_20185_(), 1e-6);
        assertEquals(carrier.m_20186_() + carrier.m_20206_() * 0.72 - bo.m_20206_() * 0.45, bo.m_20186_(), 1e-6);
        assertEquals(carrier.m_20189_() + Math.sin(yaw) * 0.4, bo.m_20189_(), 1e-6);
        // her body turns with her as she walks each of the four ways, so Bo sits at her side, not before or behind her
        for (double[] way : new double[][] { { 0, 20 }, { 20, 0 }, { 0, -20 }, { -20, 0 } }) {
            TestHost.lines(client, buf, "look " + (carrier.m_20185_() + way[0]) + " " + carrier.m_20188_() + " " + (carrier.m_20189_() + way[1]), "hold key.forward 10");
            double look = Math.toRadians(carrier.m_146908_());
            double along = (bo.m_20185_() - carrier.m_20185_()) * -Math.sin(look) + (bo.m_20189_() - carrier.m_20189_()) * Math.cos(look);
            assertEquals(0.0, along, 0.1 * 0.4, "Bo's offset along her look, facing " + carrier.m_146908_());
            assertEquals(0.0F, Mth.m_14177_(client.minecraft().f_91074_.f_20883_ - carrier.m_146908_()), 10.0F, "her client's body yaw");
        }
        // walking backwards, looking east, her body faces her look (the walk's way reversed), so Bo still sits at her side
        TestHost.lines(client, buf, "look " + (carrier.m_20185_() + 20) + " " + carrier.m_20188_() + " " + carrier.m_20189_(), "hold key.back 20");
        double look = Math.toRadians(carrier.m_146908_());
        assertEquals(0.0, (bo.m_20185_() - carrier.m_20185_()) * -Math.sin(look) + (bo.m_20189_() - carrier.m_20189_()) * Math.cos(look), 0.1 * 0.4, "Bo's offset along her look, walking backwards");
        assertEquals(0.0F, Mth.m_14177_(carrier.f_20883_ - carrier.m_146908_()), 10.0F, "her body yaw, walking backwards");
    }
}
