package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** City economy: unrest bands at their bounds, the target's caps on hunger and missing guards, and the daily drift that rises faster than it falls; a player over the enclave troop quota who comes back much later is warned afresh. */
class UnrestTest {

    @Test
    void bandsCapsAndDrift() {
        assertEquals(Unrest.Band.CALM, Unrest.band(19.99));
        assertEquals(Unrest.Band.UNEASY, Unrest.band(20));
        assertEquals(Unrest.Band.LAWLESS, Unrest.band(79.99));
        assertEquals(Unrest.Band.COLLAPSE, Unrest.band(80));
        // hunger and guard gap are fractions: out-of-range input counts as 0 or 1
        assertEquals(40.0, Unrest.target(0, 0, 0, 5.0, 1.0), 1e-9);
        assertEquals(0.0, Unrest.target(0, 0, 0, -1.0, -1.0), 1e-9);
        assertEquals(100.0, Unrest.target(100, 60, 100, 1, 1), 1e-9);
        assertEquals(Unrest.CRIME_CAP, Unrest.crimeHeat(58), 1e-9);
        assertEquals(26.0, Unrest.afterDay(20, 70), 1e-9);
        assertEquals(66.0, Unrest.afterDay(70, 20), 1e-9);
        assertEquals(50.0, Unrest.afterDay(50, 50), 1e-9);
    }

    /** Enclave quota: a player over the troop quota who logs out and comes back much later is warned afresh before any charge. */
    @Test
    void anOverQuotaPlayerBackMuchLaterIsWarnedAfresh() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        ServerLevel level = alice.m_284548_();
        BlockPos at = new BlockPos(alice.m_146903_(), 64, alice.m_146907_());
        TestHost.floor(level, at, 3);
        alice.m_6034_(at.m_123341_() + 0.5, 64, at.m_123343_() + 0.5);
        Set<KenshiMobBase> before = new HashSet<>(level.m_45976_(KenshiMobBase.class, null));
        int troops = Enclave.troopQuota(0) + 1;
        h.run("ks human " + troops);
        for (KenshiMobBase m : level.m_45976_(KenshiMobBase.class, null)) {
            if (before.contains(m)) continue;
            m.m_6034_(at.m_123341_() + 0.5, 64, at.m_123343_() + 0.5);
            m.setOwnerUUID(alice.m_20148_());
        }
        for (int i = 0; i < 60 && !warned(alice); i++) h.tick();
        assertTrue(warned(alice), TestHost.said(alice).toString());

        h.leave("Alice");
        level.m_6106_().m_6253_(level.m_46467_() + 2L * EnclaveQuotaDirector.GRACE_TICKS);
        for (int i = 0; i < 40; i++) h.tick();
        ServerPlayer back = h.join("Alice");
        back.m_6034_(at.m_123341_() + 0.5, 64, at.m_123343_() + 0.5);
        for (int i = 0; i < 60 && !warned(back); i++) h.tick();
        assertTrue(warned(back), TestHost.said(back).toString());
    }

    private static boolean warned(ServerPlayer p) {
        return TestHost.said(p).stream().anyMatch(s -> s.startsWith("alvidor.msg.enclave.over_quota"));
    }
}
