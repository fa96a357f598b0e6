// Stand-in for Brigadier's Suggestions (Mojang library; no registry serves it): the completions offered at one position.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), new ArrayList<>());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Joins suggestion lists into one, without repeats, sorted by text. */
    public static Suggestions merge(Collection<Suggestions> input) {
        if (input.isEmpty()) return EMPTY;
        if (input.size() == 1) return input.iterator().next();
        LinkedHashSet<Suggestion> texts = new LinkedHashSet<>();
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestions suggestions : input) {
            texts.addAll(suggestions.getList());
            if (!suggestions.isEmpty()) {
                start = Math.min(start, suggestions.range.getStart());
                end = Math.max(end, suggestions.range.getEnd());
            }
        }
        if (texts.isEmpty()) return EMPTY;
        List<Suggestion> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        // Brigadier takes the command string and widens each suggestion to the merged range; this
        // stub keeps each suggestion's own text and range.
        return new Suggestions(StringRange.between(start, end), sorted);
    }

    @Override
    public String toString() {
        return "Suggestions" + suggestions;
    }
}
