/*
 * Checks UiSearch's keyword matching and its filtered, name-sorted listing on plain strings.
 */
package com.alvidor.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Main window: the windows' search boxes match every keyword and list by name. */
class UiSearchTest {

    @Test
    void everyKeywordMustMatchAndTheListIsSorted() {
        // A query of only spaces matches anything.
        assertTrue(UiSearch.matches("Shek Kingdom", "  "));
        // Keywords match in any order, ignoring case.
        assertTrue(UiSearch.matches("Shek Kingdom", "king SHEK"));
        // One keyword without a match fails the whole query.
        assertFalse(UiSearch.matches("Shek Kingdom", "shek nation"));
        // A null name matches nothing.
        assertFalse(UiSearch.matches(null, "shek"));
        // Tech Hunters stays because "h" may sit anywhere in the name; Trader Guild has none.
        List<String> found = UiSearch.filterSorted(List.of("Trader Guild", "Holy Nation", "Tech Hunters", "Hounds"),
                "h", Function.identity());
        assertEquals(List.of("Holy Nation", "Hounds", "Tech Hunters"), found);
    }
}
