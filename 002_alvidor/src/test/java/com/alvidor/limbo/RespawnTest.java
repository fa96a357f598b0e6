package com.alvidor.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A Kenshi character who dies is back in the race hall when the console's "respawn" brings it back. */
class RespawnTest {

    @Test
    void deadCharacterRespawnsInTheRaceHall() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer ana = TestHost.enterAtTheHub(h, "Ana");
        assertNotEquals(RaceLimbo.DIMENSION, ana.m_9236_().m_46472_());
        h.console(new BufferedReader(new StringReader("op Ana\nas Ana kenshi debug player damage head 200")));
        for (int i = 0; i < 100 && !ana.m_21224_(); i++) h.tick();      // the destroyed head kills her on her tick
        assertTrue(ana.m_21224_());
        h.console(new BufferedReader(new StringReader("respawn Ana")));
        assertTrue(ana.m_6084_());
        assertEquals(RaceLimbo.DIMENSION, ana.m_9236_().m_46472_());
    }
}
