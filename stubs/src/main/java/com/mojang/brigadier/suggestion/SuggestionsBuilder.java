// Stand-in for Brigadier's SuggestionsBuilder (Mojang library; no registry serves it): collects completions for the text after a start offset.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    public String getRemaining() {
        return remaining;
    }

    public String getRemainingLowerCase() {
        return remaining.toLowerCase(Locale.ROOT);
    }

    public Suggestions build() {
        StringRange range = StringRange.between(start, input.length());
        return new Suggestions(range, new ArrayList<>(result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }

    /** Adds {@code text}, unless it is exactly what is already typed. */
    public SuggestionsBuilder suggest(String text) {
        if (text.equals(remaining)) return this;
        result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }
}
