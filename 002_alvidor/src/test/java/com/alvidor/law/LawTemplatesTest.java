/*
 * Checks that Deed.parse maps legacy crime names onto current deeds and returns null for an
 * unknown name, and that the stock theft statute, created and then copied, keeps its name, its
 * deed, two steps starting with a fine, and is active at 0.
 */
package com.alvidor.law;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Crime and law courts: old crime names and a stock statute through NBT. */
class LawTemplatesTest {

    @Test
    void legacyCrimeNamesMapToDeeds() {
        assertEquals(Deed.STEAL, Deed.parse("THEFT"));
        assertEquals(Deed.ENTER_LAND, Deed.parse("TRESPASS"));
        // Two legacy names map to the same deed.
        assertEquals(Deed.ENTER_LAND, Deed.parse("NARKO_SPAWN"));
        assertEquals(Deed.MURDER, Deed.parse("MURDER"));
        assertEquals(null, Deed.parse("NO_SUCH_DEED"));
    }

    @Test
    void theftStatuteSurvivesSave() {
        // The identity function passes the name key through, so the name is the raw key.
        Statute s = LawTemplates.THEFT.create(k -> k).copy();
        assertEquals("lawtemplates.theft", s.name);
        assertTrue(s.hasDeed(Deed.STEAL));
        assertFalse(s.hasDeed(Deed.MURDER));
        assertEquals(2, s.steps.size());
        assertEquals(Step.Kind.FINE, s.steps.get(0).kind);
        assertTrue(s.active(0));
    }
}
