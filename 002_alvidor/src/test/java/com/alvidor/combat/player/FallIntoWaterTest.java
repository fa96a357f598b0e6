/*
 * Starts a single-player host backed by a client and builds a four-block pool over a stone floor.
 * It teleports the player to y -41, about 20 blocks above the water's surface. It then steps the
 * client until she rests on the bottom, and checks that both legs' green health still equals their
 * max.
 */
package com.alvidor.combat.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** In single player a fall of about 20 blocks into water 4 deep ends in the water and hurts no leg. */
class FallIntoWaterTest {

    @Test
    void aFallIntoWaterHurtsNoLeg() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "/fill -6 -65 -6 6 -65 6 minecraft:stone", "/fill -6 -64 -6 6 -61 6 minecraft:water", "/tp Player 0 -41 0");
        // Each round sends one "press 0" line through the client. The loop ends once her y is
        // below -63.99, which means she stands on the stone's top face at -64, or after 400
        // rounds.
        for (int i = 0; i < 400 && sp.m_20186_() > -63.99; i++) TestHost.lines(client, buf, "press 0");
        // Two more rounds after she reaches the bottom, so the limbs are read a little after the
        // landing.
        TestHost.lines(client, buf, "press 0", "press 0");
        LimbHealthData limbs = PlayerLimbState.get(sp);
        assertTrue(sp.m_20186_() < -63.99, "on the bottom: " + sp.m_20182_());
        for (LimbType leg : new LimbType[]{LimbType.RIGHT_LEG, LimbType.LEFT_LEG})
            assertEquals(limbs.getMaxHp(leg), limbs.getGreenHp(leg), 1e-3f, leg + " whole");
    }
}
