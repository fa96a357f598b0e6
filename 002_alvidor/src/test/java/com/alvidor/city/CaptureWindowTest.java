/*
 * Checks the capture window's states as time passes from its opening tick: guarded, held by the
 * breaker alone, waited out by anyone else, then shut once the total span is over.
 */
package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** City capture: the window after a siege is the breaker's for a day, then anyone's. */
class CaptureWindowTest {

    @Test
    void breakerFirstThenAnyone() {
        long opened = 1000;
        // A nonzero last argument, here 3, keeps the window GUARDED even for the breaker at the
        // opening tick.
        assertEquals(CaptureWindow.State.GUARDED, CaptureWindow.state(opened, opened, "a", "a", 3));
        assertEquals(CaptureWindow.State.YOURS, CaptureWindow.state(opened, opened + 10, "a", "a", 0));
        assertEquals(CaptureWindow.State.WAIT, CaptureWindow.state(opened, opened + 10, "a", "b", 0));
        assertFalse(CaptureWindow.mayClaim(opened, opened + 10, "a", "b", 0));
        // At exactly EXCLUSIVE_TICKS after opening, another player may claim, so the exclusive
        // span ends on that tick.
        assertTrue(CaptureWindow.mayClaim(opened, opened + CaptureWindow.EXCLUSIVE_TICKS, "a", "b", 0));
        assertEquals(CaptureWindow.State.CLOSED,
                CaptureWindow.state(opened, opened + CaptureWindow.TOTAL_TICKS + 1, "a", "a", 0));
    }
}
