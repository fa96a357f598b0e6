// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.util;

public class FormattedCharSequence {
    /** Stand-in helper: the line's plain text. */
    private final String text;
    public FormattedCharSequence() { this(""); }
    /** Stand-in helper: a line of that plain text (the font's wrapping makes them). */
    public FormattedCharSequence(String text) { this.text = text; }
    /** Stand-in helper: the line's plain text. */
    public String text() { return text; }
}
