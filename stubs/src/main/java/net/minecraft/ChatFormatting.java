// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft;

/**
 * Every constant is null in this stub, unlike the game's ChatFormatting, an enum whose constants
 * are real values.
 */
public class ChatFormatting {
    public static net.minecraft.ChatFormatting GRAY = null;
    public static net.minecraft.ChatFormatting RED = null;
    public static net.minecraft.ChatFormatting DARK_GRAY = null;
    public static net.minecraft.ChatFormatting GREEN = null;
    public static net.minecraft.ChatFormatting GOLD = null;
    public static net.minecraft.ChatFormatting WHITE = null;
    public static net.minecraft.ChatFormatting YELLOW = null;
    public static net.minecraft.ChatFormatting DARK_RED = null;
    public static java.lang.Object BOLD = null;
    public static java.lang.Object ITALIC = null;
    public static net.minecraft.ChatFormatting AQUA = null;
    public static java.lang.Object RESET = null;
    public static java.lang.Object DARK_AQUA = null;
    public ChatFormatting() {}
    public static net.minecraft.ChatFormatting m_126645_(char a0) { return null; }
    public java.lang.Integer m_126665_() { return null; }
    public static java.lang.String m_126649_(java.lang.String a0) { return null; }
}
