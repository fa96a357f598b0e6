/*
 * Walks one CHOICE-mode sequence over three players, where a and c share a faction and b stands
 * alone, then switches to OFF. Each step builds on the state left by the one before. Because a's
 * opt-in covers c, the later refusals turn on whether b has opted in.
 */
package com.alvidor.pvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.factions.PlayerFactionData;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** PvP: in CHOICE mode harm and raids need both factions opted in, a faction is never shielded from itself, only a commanding rank may opt in, and OFF refuses all. */
class PvpChoiceTest {

    /**
     * Restores OPEN for any test class that runs after this one.
     */
    @AfterAll
    static void reset() { PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10); }

    @Test
    void bothSidesMustOptIn() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer a = h.join("a"), b = h.join("b"), c = h.join("c");
        PlayerFactionData pf = PlayerFactionData.get(level);
        // c joins a's faction before the mode changes. As the checks below show, a then holds a
        // rank that may opt in and c does not.
        pf.invite(a.m_20148_(), c.m_20148_());
        pf.acceptInvite(a.m_20148_(), c.m_20148_());
        PvpConfig.setForTest(PvpConfig.Mode.CHOICE, 30, 5);

        assertFalse(PvpRules.harmAllowed(level, a.m_20148_(), b.m_20148_()));
        assertTrue(PvpRules.harmAllowed(level, a.m_20148_(), c.m_20148_()));      // own faction
        // goPvp returns null on success and a text on refusal. c is refused for rank, a succeeds,
        // and a second call by a is refused because a is already in PvP.
        assertEquals("alvidor.pvp.refuse.rank", PvpStatus.goPvp(c).getString());
        assertNull(PvpStatus.goPvp(a));
        assertEquals("alvidor.pvp.refuse.already_pvp", PvpStatus.goPvp(a).getString());
        assertTrue(PvpStatus.isPvp(level, c.m_20148_()));                          // the faction's record covers members
        assertFalse(PvpRules.harmAllowed(level, a.m_20148_(), b.m_20148_()));
        // With only a's side opted in, raidRefusal names the side that is missing: pvp_target when
        // the target is out, pvp_you when the raider is.
        assertEquals("alvidor.war.refuse.pvp_target", PvpRules.raidRefusal(level, a.m_20148_(), b.m_20148_()));
        assertEquals("alvidor.war.refuse.pvp_you", PvpRules.raidRefusal(level, b.m_20148_(), a.m_20148_()));
        // Once b opts in, both sides are in, so harm and raids are allowed in each direction
        // checked.
        assertNull(PvpStatus.goPvp(b));
        assertTrue(PvpRules.harmAllowed(level, a.m_20148_(), b.m_20148_()));
        assertNull(PvpRules.raidRefusal(level, b.m_20148_(), a.m_20148_()));

        // OFF refuses harm, raids and opting in, even though both sides opted in under CHOICE.
        PvpConfig.setForTest(PvpConfig.Mode.OFF, 30, 5);
        assertFalse(PvpRules.harmAllowed(level, a.m_20148_(), b.m_20148_()));
        assertEquals("alvidor.war.refuse.pvp_off", PvpRules.raidRefusal(level, a.m_20148_(), b.m_20148_()));
        assertEquals("alvidor.pvp.refuse.mode", PvpStatus.goPvp(b).getString());
    }
}
