package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A cannibal afloat in water four blocks deep dives after a player standing on the bottom, and comes up to breathe when she is gone. */
class DiveTest {

    @Test
    void aCannibalDivesAfterThePlayerBelow() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -8 8 -65 8 minecraft:stone",
                "fill -8 -64 -8 8 -61 8 minecraft:water", "summon alvidor:cannibal 0 -61.5 0"))));
        KenshiMobBase cannibal = null;
        for (Entity e : h.server().m_129783_().m_8583_()) if (e instanceof KenshiMobBase m) cannibal = m;
        for (int i = 0; i < 100; i++) h.tick(); // afloat, it gets its breath back
        h.console(new BufferedReader(new StringReader("join Ana\ntp Ana 0 -64 4\n")));
        boolean dove = false;
        for (int i = 0; i < 400 && !dove; i++) {
            h.tick();
            dove = cannibal.wantsToDive() && cannibal.m_20186_() < -62.5;
        }
        assertTrue(dove, "it stays at " + cannibal.m_20186_());
        h.console(new BufferedReader(new StringReader("leave Ana\n"))); // the player is gone: it comes up to breathe
        for (int i = 0; i < 400 && cannibal.m_5842_(); i++) h.tick();
        assertTrue(!cannibal.m_5842_(), "it stays under at " + cannibal.m_20186_());
    }
}
