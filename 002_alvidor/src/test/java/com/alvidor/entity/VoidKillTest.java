/*
 * Spawns a human through console commands on a one-worker test server where no floor is laid. It
 * finds the human among the level's entities and ticks until it is dead or a minute passes. The
 * failure message reports the height it has fallen to.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A mob below the world is killed there (the host's kill: its whole health as the generic kill). */
class VoidKillTest {

    @Test
    void aMobSpawnedOverTheVoidDiesThere() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nas Ana kenshi spawn human\n")));
        KenshiMobBase mob = null;
        // When several mod mobs are found, the last one wins; only one is spawned here.
        for (Entity e : h.server().m_129783_().m_8583_()) if (e instanceof KenshiMobBase m) mob = m;
        assertNotNull(mob, "the human was spawned");
        for (long deadline = System.currentTimeMillis() + 60_000; !mob.m_21224_() && System.currentTimeMillis() < deadline; ) h.tick();
        assertTrue(mob.m_21224_(), "the human still falls alive at y " + mob.m_20186_());
    }
}
