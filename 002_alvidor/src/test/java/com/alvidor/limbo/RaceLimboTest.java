package com.alvidor.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.EnterKenshiWorldPacket;
import com.alvidor.network.RacePreviewPacket;
import com.alvidor.race.KenshiRace;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Permadeath and races: in the Kenshi world a new character picks its race in the race limbo and enters at The Hub; once dead, it goes back to the limbo. */
class RaceLimboTest {

    @Test
    void aNewCharacterPicksItsRaceInTheLimboAndReturnsThereWhenDead() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = h.join("Alice");
        assertTrue(RaceLimbo.isIn(alice)); // a first login opens in the hall of races
        TestHost.send(alice, new EnterKenshiWorldPacket()); // no race picked yet: still in the hall
        assertTrue(RaceLimbo.isIn(alice));

        KenshiMobBase shek = null;
        for (Entity e : alice.m_284548_().m_8583_())
            if (e instanceof KenshiMobBase m && RaceLimbo.rosterRaceOf(m) == KenshiRace.SHEK_MALE) shek = m;
        TestHost.send(alice, new RacePreviewPacket(shek.m_19879_()));
        assertEquals(null, PlayerRaceState.current(alice)); // too far from its plinth
        alice.m_6034_(shek.m_20185_() + 2, shek.m_20186_(), shek.m_20189_()); // walks up to it
        TestHost.send(alice, new RacePreviewPacket(shek.m_19879_()));
        assertEquals(KenshiRace.SHEK_MALE, PlayerRaceState.current(alice));
        TestHost.send(alice, new EnterKenshiWorldPacket());
        assertSame(h.server().m_129783_(), alice.m_9236_()); // at The Hub
        assertFalse(h.server().m_129880_(RaceLimbo.DIMENSION).m_6907_().contains(alice)); // the hall let her go
        assertTrue(PlayerRaceState.hasChosen(alice));

        for (int i = 0; i < 400 && alice.m_6084_(); i++) { ActiveSwing.strike(alice, alice.m_269291_().m_269333_(alice), 100f); h.tick(); } // blows to the body until it gives out
        assertTrue(alice.m_21224_());
        h.server().m_6846_().m_11236_(alice, false);
        assertTrue(RaceLimbo.isIn(alice));
        assertEquals(1, PlayerRaceState.deaths(alice));
        assertFalse(PlayerRaceState.hasChosen(alice));
    }
}
