package com.alvidor.combat.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.diag.SwingProbe;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Melee swings: a swing that a raised shield stops ends there, and does not go on into the next body on its blade. */
class BlockedSwingTest {

    @Test
    void aSwingStoppedByAShieldSparesTheManBehindIt() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        TestHost.floor(level, net.minecraft.core.BlockPos.f_121853_, 8);
        h.console(new BufferedReader(new StringReader("join Cy\njoin Ana\njoin Bo\ngive Cy alvidor:katana\ngive Ana minecraft:shield\nuse Ana")));
        ServerPlayer cy = h.server().m_6846_().m_11255_("Cy");
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        ServerPlayer bo = h.server().m_6846_().m_11255_("Bo");
        // Ana faces Cy with her shield up; Bo stands right behind her, in the same stroke of Cy's blade.
        double y = cy.m_20186_();
        cy.m_7678_(0.5, y, 0.5, 0f, 0f);
        ana.m_7678_(0.5, y, 1.6, 180f, 0f);
        ana.m_5616_(180f);
        bo.m_7678_(0.5, y, 2.3, 180f, 0f);
        SwingProbe.watch(ana);
        SwingProbe.watch(bo);
        SwingRegistry swings = SwingRegistry.get(level);
        long deadline = System.currentTimeMillis() + 60_000;
        while (swings.start(cy, ana, AttackDir.RIGHT) == null && System.currentTimeMillis() < deadline) h.tick();
        while (swings.isBusy(cy) && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(SwingProbe.blocked(ana) > 0, "Ana's shield stops the swing");
        assertEquals(0, SwingProbe.count(bo), "the stopped swing does not go on into Bo");
    }
}
