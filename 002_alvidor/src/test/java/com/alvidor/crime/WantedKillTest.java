package com.alvidor.crime;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.law.Deed;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Crime: a player who kills a man of The Hub's holder wanted elsewhere, before his fellows, is not charged with murder. */
class WantedKillTest {

    @Test
    void killingAWantedManBeforeHisFellowsIsNoMurder() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        ServerLevel level = alice.m_284548_();
        h.op("Alice");
        h.runAs("Alice", "kenshi spawn enemy patrol holy_nation_outlaws");
        for (int i = 0; i < 20; i++) h.tick(); // the witnesses are found through the level's spatial index
        KenshiMobBase thief = level.m_45976_(KenshiMobBase.class, null).get(0);
        CrimeData.get(level).addCase(thief.m_20148_(), "city:Admag", "Admag", LawAuthority.of(FactionId.SHEK_KINGDOM),
                Deed.STEAL, "theft", 600, 200, false, level.m_46467_());
        thief.m_21153_(0f);
        thief.m_6667_(level.m_269111_().m_269075_(alice));
        assertFalse(CrimeData.get(level).isWantedAnywhere(alice.m_20148_()), TestHost.said(alice).toString());
    }
}
