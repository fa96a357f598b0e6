package com.alvidor.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Caravans and shipments: ambush odds on a road leg and the trader rank by turnover. */
class AmbushModelTest {

    @Test
    void ambushChanceAndRank() {
        // Guard power equal to the threshold halves the danger; the cap bounds it.
        assertEquals(0.3, AmbushModel.chance(0.6, AmbushModel.guardPower(4), 4.0, 0.6), 1e-9);
        assertEquals(0.2, AmbushModel.chance(1.0, 0, 3.0, 0.2), 1e-9);
        assertEquals(0, TradeRank.of(2_999));
        assertEquals(2, TradeRank.of(25_000));
        assertEquals(4, TradeRank.maxActive(2));
    }
}
