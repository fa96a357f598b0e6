// Stand-in for Brigadier's StringArgumentType (Mojang library; no registry serves it): one word, a quotable phrase, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses as Brigadier's class does, but adds a no-argument getString that always returns null,
 * which Brigadier's StringArgumentType does not have.
 */
public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE -> {
                String text = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return text;
            }
            case SINGLE_WORD -> {
                return reader.readUnquotedString();
            }
            default -> {
                return reader.readString();
            }
        }
    }

    @Override
    public String toString() {
        return "string(" + type + ")";
    }

    public enum StringType {
        SINGLE_WORD,
        QUOTABLE_PHRASE,
        GREEDY_PHRASE
    }
    /* members written from the mod's callers */
    public java.lang.String getString() { return null; }
    /* end of members written from callers */
}
