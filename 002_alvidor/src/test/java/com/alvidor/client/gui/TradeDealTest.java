package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Trade: the barter screen's confirm gate settles both purses with the other side's payment. */
class TradeDealTest {

    @Test
    void dealIsBlockedUntilBothSidesCanPay() {
        assertEquals(TradeDeal.Blocker.NONE_SELECTED, new TradeDeal(0, 0, 100, 100).blocker());
        // Holding 20, buying for 50 and selling for 40: the sale pays the rest, 10 are left.
        TradeDeal ok = new TradeDeal(50, 40, 20, 0);
        assertTrue(ok.confirmable());
        assertEquals(10, ok.remaining());
        TradeDeal poor = new TradeDeal(100, 10, 20, 1000);
        assertEquals(TradeDeal.Blocker.PLAYER_SHORT, poor.blocker());
        assertEquals(70, poor.playerShortfall());
        // The trader's purse counts the player's payment: 10 + 5 cannot buy for 40.
        TradeDeal broke = new TradeDeal(5, 40, 100, 10);
        assertEquals(TradeDeal.Blocker.TRADER_SHORT, broke.blocker());
        assertEquals(25, broke.traderShortfall());
    }
}
