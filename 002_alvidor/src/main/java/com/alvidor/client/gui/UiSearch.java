/*
 * Filters lists with a keyword query and orders the results with a locale-aware collator.
 * filterSorted keeps the items whose name passes matches, then sorts them with byName, which
 * compares trimmed names through one shared Collator.
 */
package com.alvidor.client.gui;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Shared rules for list search and ordering. */
public final class UiSearch {

    private UiSearch() {}

    /** Case-insensitive multi-term contains: every whitespace-separated keyword must match. */
    public static boolean matches(String text, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        if (text == null) {
            return false;
        }
        String t = text.toLowerCase(Locale.ROOT);
        // Trimming first stops leading whitespace from yielding an empty first term. For example,
        // the query "  Iron Sword" gives the terms "iron" and "sword", so "Iron Longsword"
        // matches.
        for (String term : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!term.isEmpty() && !t.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new list, leaving items untouched. A null name fails any non-blank query but
     * passes a blank one, and then sorts as "".
     */
    public static <T> List<T> filterSorted(List<T> items, String query, Function<T, String> name) {
        List<T> out = new ArrayList<>();
        for (T i : items) {
            if (matches(name.apply(i), query)) {
                out.add(i);
            }
        }
        out.sort(byName(name));
        return out;
    }

    /** Locale-aware order by trimmed name. */
    public static <T> Comparator<T> byName(Function<T, String> name) {
        return (a, b) -> COLLATOR.compare(key(name.apply(a)), key(name.apply(b)));
    }

    private static final Collator COLLATOR = collator();

    private static Collator collator() {
        Collator c = Collator.getInstance();
        c.setStrength(Collator.SECONDARY); // ignore case differences, keep accent differences
        return c;
    }

    private static String key(String s) {
        return s == null ? "" : s.trim();
    }
}
