package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 5 (/kenshi debug player): a knocked-out player's legs stop her, and her speed reads 0, never below, as the host keeps it. */
class KnockedOutSpeedTest {

    @Test
    void aKnockedOutPlayersSpeedIsNotBelowZero() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ana = h.join("Ana");
        h.op("Ana");
        h.runAs("Ana", "kenshi debug player ko");
        h.tick();
        h.runAs("Ana", "kenshi debug player speed");
        List<String> said = TestHost.said(ana);
        assertTrue(said.stream().anyMatch(s -> s.contains("сейчас 0.0000 (0%)")), said.toString());
    }
}
