package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The mod's log keeps the strength its settings give, so it takes time to break and an iron sword breaking it wears by 2. */
class LogStrengthTest {

    @Test
    void aLogTakesTimeToBreak() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        h.console(new BufferedReader(new StringReader("give Ana minecraft:iron_sword\nsetblock 0 -64 0 alvidor:dustwood_log\nhit Ana 0 -64 0\n")));
        assertEquals(2, ana.m_21205_().m_41773_());
    }
}
