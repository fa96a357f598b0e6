/*
 * Boots the Kenshi host, sends an opped player into the deadlands world, and ticks the server
 * until a LightningBolt shows up among the level's entities, failing if none ever does.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import org.junit.jupiter.api.Test;

/** Weather hazards: lightning strikes near a player in the Deadlands. */
class DeadlandsLightningTest {

    @Test
    void lightningStrikesNearAPlayerInTheDeadlands() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer bo = TestHost.enterAtTheHub(h, "Bo");
        h.op("Bo");
        h.runAs("Bo", "kenshi world tp deadlands");
        ServerLevel level = h.server().m_129783_();
        TestHost.floor(level, bo.m_20183_(), 2);
        boolean struck = false;
        // The three-minute wall-clock deadline caps the run even if 4000 ticks would take longer.
        // The loop ends at whichever limit comes first, or at the first strike.
        long deadline = System.currentTimeMillis() + 180_000;
        for (int t = 0; t < 4000 && !struck && System.currentTimeMillis() < deadline; t++) { // a strike is a one in four chance each 80 ticks
            h.tick();
            // Every entity is rescanned each tick, so a bolt is seen on any tick it exists. The |=
            // keeps struck true once it has been set.
            for (Entity e : level.m_8583_()) struck |= e instanceof LightningBolt;
        }
        assertTrue(struck, "no lightning struck near " + bo.m_20182_());
    }
}
