package com.alvidor.client.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** HUD overlays: a bar's grey ghost holds the lost share, then melts down to the bar. */
class BarGhostTest {

    @Test
    void ghostHoldsThenMelts() {
        BarGhost.Slot slot = new BarGhost.Slot();
        assertEquals(0.8f, slot.of(0.8f, 0L), 1e-6f);
        // A drop keeps the ghost at the old value for the hold time.
        assertEquals(0.8f, slot.of(0.5f, 100L), 1e-6f);
        assertEquals(0.8f, slot.of(0.5f, 500L), 1e-6f);
        // After the hold it melts 0.9 of the bar per second, at most 0.1 s per frame.
        assertEquals(0.8f - 0.09f, slot.of(0.5f, 700L), 1e-4f);
        // It never falls below the bar, and a rise snaps it back onto the bar.
        for (long t = 800L; t < 3000L; t += 100L) slot.of(0.5f, t);
        assertEquals(0.5f, slot.of(0.5f, 3000L), 1e-6f);
        assertEquals(0.9f, slot.of(0.9f, 3100L), 1e-6f);
    }
}
