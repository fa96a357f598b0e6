// Stand-in for Minecraft's Component (host class; no registry serves Minecraft): a chat text.
package net.minecraft.network.chat;

public interface Component {
    /** A literal (untranslated) text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** The plain text, without style. */
    String getString();
    /* members written from the mod's callers */
    static net.minecraft.network.chat.MutableComponent m_237115_(java.lang.String a0) { return null; }
    static net.minecraft.network.chat.MutableComponent m_237110_(java.lang.String a0, java.lang.Object... a1) { return null; }
    static net.minecraft.network.chat.MutableComponent m_237119_() { return null; }
    default net.minecraft.network.chat.MutableComponent m_6881_() { return null; }
    static net.minecraft.network.chat.MutableComponent translatable(java.lang.String a0) { return null; }
    static net.minecraft.network.chat.MutableComponent translatable(java.lang.String a0, java.lang.Object... a1) { return null; }
    default java.lang.Object m_214077_() { return null; }
    default net.minecraft.network.chat.Style m_7383_() { return null; }
    static net.minecraft.network.chat.Component literal(java.lang.String a0) { return null; }
    static net.minecraft.network.chat.MutableComponent empty() { return null; }
    default net.minecraft.world.item.ItemStack m_7360_() { return null; }
    default net.minecraft.network.chat.MutableComponent copy() { return null; }
    static net.minecraft.network.chat.Component m_264568_(java.lang.String a0, java.lang.String a1) { return null; }
    default net.minecraft.network.chat.MutableComponent m_7220_(net.minecraft.network.chat.Component a0) { return null; }
    default net.minecraft.network.chat.Component m_130946_(java.lang.String a0) { return null; }
    default net.minecraft.network.chat.MutableComponent m_130938_(java.util.function.UnaryOperator<net.minecraft.network.chat.Style> a0) { return null; }
    default net.minecraft.network.chat.MutableComponent m_130940_(java.lang.Object a0) { return null; }
    default net.minecraft.network.chat.MutableComponent m_130944_(net.minecraft.ChatFormatting a0, java.lang.Object a1) { return null; }
    default net.minecraft.network.chat.Component withStyle(net.minecraft.ChatFormatting a0) { return null; }
    public class Serializer {
        public Serializer() {}
        public static java.lang.String m_130703_(net.minecraft.network.chat.Component a0) { return null; }
    }
    /* end of members written from callers */
}
