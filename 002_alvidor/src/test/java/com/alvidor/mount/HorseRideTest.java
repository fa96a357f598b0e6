/*
 * Checks that after the debug horse command, a console use line aimed at the horse's coordinates
 * leaves Alice riding that horse.
 */
package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.junit.jupiter.api.Test;

/** A player right-clicks the tamed, saddled horse /kenshi debug horse gives and rides it. */
class HorseRideTest {

    @Test
    void aPlayerRidesASaddledHorse() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        ServerLevel level = h.server().m_129783_();
        h.runAs("Alice", "kenshi debug horse");
        AbstractHorse horse = level.m_45976_(AbstractHorse.class, null).get(0);
        // The line names Alice and three integer coordinates of the horse; the assertion follows
        // with no tick in between, so the ride must take hold while this line is handled.
        h.console(new BufferedReader(new StringReader("use Alice " + horse.m_146903_() + " " + horse.m_20183_().m_123342_() + " " + horse.m_146907_() + "\n")));
        assertSame(horse, alice.m_20202_(), "the player rides the horse");
    }
}
