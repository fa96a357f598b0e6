/*
 * Each test builds a PlayerFactionData from an empty tag, using three random players held in
 * instance fields. The first test walks through invite, accept, officer rights and treasury
 * spending. The second checks that membership and a leadership transfer survive writing to a tag
 * and loading back.
 */
package com.alvidor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.alvidor.factions.PlayerFactionData.InviteResult;
import com.alvidor.factions.PlayerFactionData.Right;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Player factions — invite/accept merges factions and treasuries; ranks gate the treasury; saved and loaded. */
class PlayerFactionDataTest {
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();

    @Test
    void inviteAcceptMergesAndRightsGateTheTreasury() {
        PlayerFactionData d = PlayerFactionData.load(new CompoundTag());
        // b deposits 50 before joining, and after accepting, a's treasury shows those 50, so b's
        // balance moves into the leader's treasury.
        d.depositTreasury(b, 50);
        assertEquals(InviteResult.SELF, d.invite(a, a));
        assertEquals(InviteResult.OK, d.invite(a, b));
        assertEquals(List.of(a), d.invitesFor(b));
        d.acceptInvite(a, b);
        assertEquals(a, d.leaderOf(b));
        assertEquals(50, d.treasuryBalance(a));
        assertEquals(InviteResult.NOT_LEADER, d.invite(b, c));
        // As a plain member, b cannot spend with the plain call. Once made officer, b can spend 10
        // with Right.TRADE, which leaves 40.
        assertFalse(d.spendTreasury(b, 10));
        assertTrue(d.setOfficer(a, b, true));
        assertTrue(d.spendTreasury(b, 10, Right.TRADE));
        // 41 is more than the 40 left, so even the leader's spend fails. The withdraw then returns
        // the whole 40.
        assertFalse(d.spendTreasury(a, 41));
        assertEquals(40, d.withdrawTreasury(a));
    }

    @Test
    void membershipAndLeadershipSurviveSaveAndLoad() {
        PlayerFactionData d = PlayerFactionData.load(new CompoundTag());
        d.invite(a, b);
        d.acceptInvite(a, b);
        assertTrue(d.transferLeadership(a, b));
        // The reloaded data must show b as leader and a as b's member, which proves the transfer
        // was written out.
        PlayerFactionData e = PlayerFactionData.load(d.m_7176_(new CompoundTag()));
        assertTrue(e.isLeader(b));
        assertEquals(b, e.leaderOf(a));
    }
}
