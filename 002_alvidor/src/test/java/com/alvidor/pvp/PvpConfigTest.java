package com.alvidor.pvp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** PvP: off a dedicated server the mode reads OPEN unless a test forces one. */
class PvpConfigTest {

    @Test
    void forcedModeAndTimes() {
        PvpConfig.setDedicated(false);
        assertEquals(PvpConfig.Mode.OPEN, PvpConfig.mode());
        PvpConfig.setForTest(PvpConfig.Mode.CHOICE, 30, 5);
        assertEquals(PvpConfig.Mode.CHOICE, PvpConfig.mode());
        assertEquals(30 * 60_000L, PvpConfig.minPvpMs());
        PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);
        assertEquals(PvpConfig.Mode.OPEN, PvpConfig.mode());
    }
}
