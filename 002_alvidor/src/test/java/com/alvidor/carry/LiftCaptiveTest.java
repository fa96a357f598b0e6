package com.alvidor.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.captivity.CaptiveBook;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.network.CarryActionPacket;
import com.alvidor.polity.Polity;

import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A body of another side lifted by a player or an NPC has a carried record in the captive
 *  book, held by the carrier's side; an NPC lifting a body of its own side opens none. */
class LiftCaptiveTest {

    @Test
    void aLiftOpensTheCaptivesRecord() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana")));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        ServerLevel level = ana.m_284548_();
        TestHost.floor(level, ana.m_20183_(), 4);
        HumanEntity bandit = human(level, ana, 1, false), mate = human(level, ana, 2, true), stranger = human(level, ana, 3, true);
        stranger.setFactionId(FactionId.UNITED_CITIES);
        HumanEntity caught = human(level, ana, -1, true);
        CaptiveBook book = CaptiveBook.get(level);

        TestHost.send(ana, new CarryActionPacket(1, caught.m_19879_()));        // the player's carry key on a downed body
        CaptiveBook.Rec rec = book.of(caught.m_20148_());
        assertTrue(rec != null && rec.where == CaptiveBook.Where.CARRIED, "the player's lift opened no carried record");
        assertEquals(Polity.storeKey(level, Polity.of(ana)), rec.holder);

        assertTrue(CarrySystem.lift(bandit, mate));
        assertNull(book.of(mate.m_20148_()), "a bandit lifting a bandit opened a record");
        CarrySystem.putDown(bandit, mate);
        assertTrue(CarrySystem.lift(bandit, stranger));
        assertEquals("f:DUST_BANDITS", book.of(stranger.m_20148_()).holder);
    }

    /** A bandit beside the player, downed or standing. */
    private static HumanEntity human(ServerLevel level, ServerPlayer by, double dx, boolean down) {
        HumanEntity m = KenshiEntities.HUMAN.get().m_20615_(level);
        m.m_6034_(by.m_20185_() + dx, by.m_20186_(), by.m_20189_());
        level.m_7967_(m);
        m.setFactionId(FactionId.DUST_BANDITS);
        if (down) m.getLimbs().damageLimb(LimbType.CHEST, 150f, false);
        return m;
    }
}
