/*
 * Checks SlotMath payouts for fixed reel stops against a bet of 25, and the SlotBet ladder that
 * steps a bet up or down within a balance.
 */
package com.alvidor.slot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The slot machine: reel payouts and the bet ladder. */
class SlotMathTest {

    /** The face index of a symbol on a reel. */
    private static int face(SlotMath.Sym s) {
        // Linear search over the reel's faces; the throw makes a symbol missing from the reel fail
        // the test instead of yielding a bad index.
        for (int i = 0; i < SlotMath.FACES; i++) if (SlotMath.FACE[i] == s) return i;
        throw new IllegalArgumentException(s.name());
    }

    @Test
    void payoutsAndTiers() {
        int ai = face(SlotMath.Sym.AI_CORE), kat = face(SlotMath.Sym.KAT), junk = face(SlotMath.Sym.JUNK);
        SlotMath.Result jackpot = SlotMath.result(new int[]{ai, ai, ai}, 25);
        assertEquals(25 * 200, jackpot.payout());
        assertEquals(SlotMath.Tier.JACKPOT, jackpot.tier());
        assertEquals(SlotMath.Tier.WIN, SlotMath.result(new int[]{kat, junk, kat}, 25).tier());
        // Two kats split by junk pay 75, three times the bet, while a single AI core beside two
        // junk faces pays nothing and loses.
        assertEquals(75, SlotMath.result(new int[]{kat, junk, kat}, 25).payout());
        SlotMath.Result one = SlotMath.result(new int[]{kat, junk, junk}, 25);
        assertEquals(12, one.payout());
        assertEquals(SlotMath.Tier.SMALL, one.tier());
        assertEquals(SlotMath.Tier.LOSE, SlotMath.result(new int[]{ai, junk, junk}, 25).tier());
    }

    @Test
    void betLadder() {
        // Up from 25 with 1000 to spend gives 30; with only 29 that same step is refused and the
        // bet stays.
        assertEquals(30, SlotBet.next(25, true, 1_000));
        assertEquals(25, SlotBet.next(25, true, 29), "an unaffordable step leaves the bet");
        assertEquals(975, SlotBet.next(1_000, false, 5_000));
        assertEquals(SlotBet.MIN, SlotBet.clamp(5_000, 3));
    }
}
