package com.alvidor.client.gui;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Multi-token, case-insensitive search + sort for the GUI tables, shared by
 * every screen. Plain logic, no Minecraft dependency.
 */
public final class UiSearch {
    private UiSearch() {}

    /**
     * Does {@code text} match {@code query}? A blank query matches everything.
     * Otherwise the text must CONTAIN every whitespace token of the query — both
     * lowercased with {@link Locale#ROOT}. Order of tokens does not matter; a token
     * may match anywhere inside the text:
     * {@code "iron pat"} matches {@code "Iron Patch"}.
     */
    public static boolean matches(String text, String query) {
        if (query == null || query.isBlank()) return true;
        // A null text fails any non-blank query.
        if (text == null) return false;
        String t = text.toLowerCase(Locale.ROOT);
        // Locale.ROOT keeps lowercasing independent of the user's locale. Trimming stops leading
        // whitespace from producing an empty first token, and the isEmpty check covers what
        // remains.
        for (String token : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!token.isEmpty() && !t.contains(token)) return false;
        }
        return true;
    }

    /**
     * Filters {@code items} by {@link #matches} on each item's name, then sorts the
     * survivors by {@link #byName} (a stable sort, so equal names keep input order).
     * The source list is never mutated.
     */
    public static <T> List<T> filterSorted(List<T> items, String query,
                                           Function<T, String> name) {
        List<T> out = new ArrayList<>();
        for (T i : items) {
            if (matches(name.apply(i), query)) out.add(i);
        }
        // List.sort is stable, so items with equal names keep their filtered order.
        out.sort(byName(name));
        return out;
    }

    /**
     * Comparator on the trimmed item name, collated at SECONDARY strength
     * (case ignored, accents significant). Null names sort like an empty name.
     */
    public static <T> Comparator<T> byName(Function<T, String> name) {
        // The name function runs on every comparison, not once per item.
        return (a, b) -> COLLATOR.compare(key(name.apply(a)), key(name.apply(b)));
    }

    private static final Collator COLLATOR = collator();

    private static Collator collator() {
        // getInstance uses the default locale, so the sort order can differ between clients.
        Collator c = Collator.getInstance();
        c.setStrength(Collator.SECONDARY);
        return c;
    }

    /** Null-safe collation key: a null name becomes the empty string. */
    private static String key(String s) {
        return s == null ? "" : s.trim();
    }
}
