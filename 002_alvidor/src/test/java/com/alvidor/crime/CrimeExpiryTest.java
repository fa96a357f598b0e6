/*
 * Works directly on the overworld's CrimeData, using a host shared by both tests and started once
 * in start(). The first test backdates a theft and a murder, jails a convict, then ticks past one
 * run of the expiry service. It checks that the theft lapsed, the murder stayed and the sentence
 * ended. The second files a life-term murder and a theft against one man. It checks that the
 * wanted list keeps the longer term.
 */
package com.alvidor.crime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.factions.FactionId;
import com.alvidor.law.Deed;
import host.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Crime: the crime-expiry service lapses old payable cases, keeps lethal ones, and ends served sentences; the wanted list holds the longest cases. */
class CrimeExpiryTest {
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
    }

    @Test
    void oldFinesLapseMurderStaysAndServedTimeEnds() throws Exception {
        ServerLevel level = h.server().m_129783_();
        CrimeData crimes = CrimeData.get(level);
        LawAuthority shek = LawAuthority.of(FactionId.SHEK_KINGDOM), hn = LawAuthority.of(FactionId.HOLY_NATION);
        UUID thief = UUID.randomUUID(), killer = UUID.randomUUID(), convict = UUID.randomUUID();
        // The age at any later tick is now - filed = now + EXPIRE_TICKS, so it is at least
        // EXPIRE_TICKS from the first tick on.
        long filed = -CrimeData.EXPIRE_TICKS; // a day's worth of game time ago and more
        crimes.addCase(thief, "city:Admag", "Admag", shek, Deed.STEAL, "theft", 600, 200, false, filed);
        // Same date and authority as the theft; the true flag is what sets it apart as lethal.
        crimes.addCase(killer, "city:Admag", "Admag", shek, Deed.MURDER, "murder", 600, 0, true, filed);
        crimes.jail(convict, hn, "city:Stack", "Stack", 100);
        // The sentence is active at tick 0, so the later NONE shows the service ended it.
        assertEquals(hn, crimes.activeSentence(convict, 0));

        // 1300 ticks exceed the 1200-tick period, so the service has run at least once.
        for (int i = 0; i < 1300; i++) h.tick(); // the service runs every 1200 ticks

        assertFalse(crimes.isWantedAnywhere(thief));
        assertTrue(crimes.isWantedBy(killer, shek));
        assertEquals(0L, crimes.jailedUntil(convict));
        assertEquals(LawAuthority.NONE, crimes.activeSentence(convict, 0));
    }

    @Test
    void aLifeTermAndAFineStayOnTheWantedList() throws Exception {
        CrimeData crimes = CrimeData.get(h.server().m_129783_());
        LawAuthority shek = LawAuthority.of(FactionId.SHEK_KINGDOM);
        UUID killer = UUID.randomUUID();
        // A term of Integer.MAX_VALUE followed by a 600 theft: adding them would overflow an int,
        // so the expected value is the larger one alone.
        crimes.addCase(killer, "city:Admag", "Admag", shek, Deed.MURDER, "murder", Integer.MAX_VALUE, 0, true, 0);
        crimes.addCase(killer, "city:Admag", "Admag", shek, Deed.STEAL, "theft", 600, 200, false, 0);
        assertEquals(Integer.MAX_VALUE, crimes.wantedBy(shek).get(killer));
    }
}
