// Stand-in for Minecraft's SharedSuggestionProvider (host class; no registry serves Minecraft): helpers that suggest the candidates matching the typed text.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** Whether {@code candidate} starts with the typed text, ignoring case. */
    private static boolean matches(String typed, String candidate) {
        // Matching here is only at the start of the candidate; Minecraft also matches right after
        // an underscore, so typing "pl" offers "iron_plate" there but not here.
        return candidate.toLowerCase(Locale.ROOT).startsWith(typed);
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matches(typed, candidate)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        candidates.filter(candidate -> matches(typed, candidate)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matches(typed, candidate)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }
}
