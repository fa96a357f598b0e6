/*
 * Sets six fields of a CaptiveBook.Rec, passes it through save and the static load, and checks
 * that each value comes back. carrier is left unset and must still be null afterwards.
 */
package com.alvidor.captivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Slavery: a captive's record keeps who holds her and her state through a save. */
class CaptiveBookTest {

    @Test
    void recordRoundTrip() {
        CaptiveBook.Rec r = new CaptiveBook.Rec();
        r.id = UUID.randomUUID();
        r.name = "Ruka";
        r.holder = "f:SLAVE_TRADERS";
        r.where = CaptiveBook.Where.CAMP;
        r.ransom = 1200;
        r.enslaved = true;
        // load builds a new Rec from what save produced, so every assertion below reads the copy,
        // not r.
        CaptiveBook.Rec back = CaptiveBook.Rec.load(r.save());
        assertEquals(r.id, back.id);
        assertEquals("Ruka", back.name);
        assertEquals("f:SLAVE_TRADERS", back.holder);
        assertEquals(CaptiveBook.Where.CAMP, back.where);
        assertEquals(1200, back.ransom);
        assertTrue(back.enslaved);
        assertNull(back.carrier);
    }
}
