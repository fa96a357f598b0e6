package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * SquadVault: a squad member killed leaves its level as fallen and is struck from the squad; one lost
 * without dying is brought back from its snapshot (the vault's own game test, run from the console beside a player).
 * Members still waiting to unfold are kept in the save.
 */
class SquadVaultReturnTest {

    @Test
    void aMemberLostWithoutDyingComesBack() throws Exception {
        Path dir = Files.createTempDirectory("vault");
        String out = TestHost.main(dir, "join Ana", "test run squadvaultdeathgametest.deadmemberisnotresurrected");
        assertTrue(out.contains("squadvaultdeathgametest.deadmemberisnotresurrected passed"), out);
    }

    @Test
    void membersStillWaitingToUnfoldAreSaved() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana")));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        PlayerSquadData psd = PlayerSquadData.get(h.server());
        Squad s = new Squad(UUID.randomUUID(), "A");
        s.getFoldedData().add(new CompoundTag());
        s.getFoldedData().add(new CompoundTag());
        s.setFolded(true);
        psd.addServiceSquad(ana.m_20148_(), s);
        PlayerSquadData.unfoldLegacy(ana);   // queued, none spawned yet
        Squad saved = PlayerSquadData.load(psd.m_7176_(new CompoundTag())).findSquad(ana.m_20148_(), s.getId());
        PlayerSquadData.UNFOLD_QUEUE.remove(s.getId());
        assertEquals(2, saved.getFoldedData().size());
        assertTrue(saved.isFolded());
    }
}
