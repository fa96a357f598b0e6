/*
 * Runs the debug emblem command in a single-player client host and inspects the server-side bodies
 * it spawns. The client and its output buffer are static and shared by both tests, started once in
 * start(). The first test sums a stand's limb hit points before and after the player punches it,
 * and expects no change. The second clears the emblem and rebuilds it over a floor with a
 * one-block step. It then checks every stand body's block is free.
 */
package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import host.ClientHost;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /kenshi debug emblem in single player: the row of bodies on show is invulnerable, so the player's punches leave a stand whole. */
class EmblemStandTest {

    static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    static ClientHost client;

    @BeforeAll
    static void start() throws Exception {
        // The print stream flushes on each write into buf, so the buffer's text is current when a
        // test reads it.
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    @Test
    void aPunchedStandIsNotHurt() throws Exception {
        // A stone floor at y -65 over x -15..15, z -3..9 gives the emblem's bodies ground under
        // them.
        TestHost.lines(client, buf, "/fill -15 -65 -3 15 -65 9 minecraft:stone", "/tp Player 0.5 -64 0.5");
        client.console(new BufferedReader(new StringReader("/kenshi debug emblem")));
        KenshiMobBase stand = null;
        // Keeps the last mob whose name ends in "human". If none matches, stand stays null and the
        // test fails in hp().
        for (Entity e : client.serverPlayer().m_284548_().m_8583_()) if (e instanceof KenshiMobBase m && m.m_7755_().getString().endsWith("human")) stand = m;
        float hp = hp(stand);
        String look = "look " + stand.m_20185_() + " " + (stand.m_20186_() + 1) + " " + stand.m_20189_();
        // Places the player on the floor 1.5 blocks on the negative-Z side of the stand, within
        // punching reach.
        StringBuilder lines = new StringBuilder("/tp Player " + stand.m_20185_() + " -64 " + (stand.m_20189_() - 1.5));
        // Of the 120 lines, those at i = 0, 20, 40, 60, 80 and 100 hold the attack key for 3, and
        // the rest re-aim at a point one block above the stand's feet.
        for (int i = 0; i < 120; i++) lines.append('\n').append(i % 20 == 0 ? "hold key.attack 3" : look);
        client.console(new BufferedReader(new StringReader(lines.toString())));
        assertEquals(hp, hp(stand));
    }

    /** The row crosses a step one block up: each body stands on the column it is placed in, none inside the step. */
    @Test
    void bodiesStandOnTheirOwnColumn() throws Exception {
        // The second fill raises z 6..9 by one block, so part of the row lands on the step.
        TestHost.lines(client, buf, "/kenshi debug emblem clear", "/fill -15 -65 -3 15 -65 9 minecraft:stone", "/fill -15 -64 6 15 -64 9 minecraft:stone",
                "/tp Player 0.5 -64 0.5", "look 0.5 -63 20");
        client.console(new BufferedReader(new StringReader("/kenshi debug emblem")));
        var level = client.serverPlayer().m_284548_();
        int bodies = 0;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof KenshiMobBase m) || !m.m_7755_().getString().contains("[стенд]")) continue;
            bodies++;
            // The assertion message names the body and its position, so a failure shows which body
            // sits inside a block.
            assertTrue(level.m_8055_(m.m_20183_()).m_60795_(), m.m_7755_().getString() + " stands inside a block at " + m.m_20182_());
        }
        // Guards against passing with no stands found; the console output explains why the command
        // placed none.
        assertTrue(bodies > 0, buf.toString(StandardCharsets.UTF_8));
    }

    /**
     * Adds getHp over every LimbType, so damage to any single limb lowers the total.
     */
    private static float hp(KenshiMobBase m) {
        float sum = 0;
        for (LimbType l : LimbType.values()) sum += m.getLimbs().getHp(l);
        return sum;
    }
}
