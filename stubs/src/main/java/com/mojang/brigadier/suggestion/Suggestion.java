// Stand-in for Brigadier's Suggestion (Mojang library; no registry serves it): one completion text and the span it replaces.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion other && text.equals(other.text)
                && range.getStart() == other.range.getStart() && range.getEnd() == other.range.getEnd();
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + range.getStart();
    }

    @Override
    public String toString() {
        return text;
    }
}
