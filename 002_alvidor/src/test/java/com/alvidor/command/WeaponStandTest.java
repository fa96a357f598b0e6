package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /kenshi test: the weapon stand's fighter holds a crossbow with a blade in its siege record, its precondition. */
class WeaponStandTest {

    @Test
    void weaponStandPassesItsPrecondition() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        assertEquals(1, h.runAs("Alice", "kenshi test weapon"), TestHost.said(alice).toString());
        List<String> said = TestHost.said(alice);
        assertTrue(said.stream().anyMatch(s -> s.contains("✔") && s.contains("ПРЕДУСЛОВИЕ")), said.toString());
    }
}
