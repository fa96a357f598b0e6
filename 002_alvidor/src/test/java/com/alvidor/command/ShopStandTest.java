/*
 * Starts a fresh one-player server, makes Alice operator and runs the shop test as her. The
 * command must return 1, her chat must contain the 10-slot line, and no line may carry the ✘ mark.
 */
package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /kenshi test: the shop stand places its chest, stocks it and passes every verdict. */
class ShopStandTest {

    @Test
    void shopStandPlacesItsChestAndPasses() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        // Her chat lines are the failure text, so a non-1 result shows what the stand reported.
        assertEquals(1, h.runAs("Alice", "kenshi test shop"), TestHost.said(alice).toString());
        List<String> said = TestHost.said(alice);
        assertTrue(said.stream().anyMatch(s -> s.contains("10 слотов витрины")), said.toString());
        // The ✘ mark on any line means one of the stand's verdicts failed.
        assertTrue(said.stream().noneMatch(s -> s.contains("✘")), said.toString());
    }
}
