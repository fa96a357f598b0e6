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
    default java.lang.Object m_214077_() { return null; }
    /** Its style: the plain, empty one unless a style was set. */
    default net.minecraft.network.chat.Style m_7383_() { return new Style(); }
    /** getSiblings: the components appended to this one (none for a plain text). */
    default java.util.List<net.minecraft.network.chat.Component> m_7360_() { return java.util.List.of(); }
    /** translatableWithFallback: the key, shown as the fallback text where no language has it. */
    static net.minecraft.network.chat.Component m_264568_(java.lang.String a0, java.lang.String a1) { return m_237113_(a1); }
    default net.minecraft.network.chat.MutableComponent m_7220_(net.minecraft.network.chat.Component a0) { return null; }
    default net.minecraft.network.chat.Component m_130946_(java.lang.String a0) { return null; }
    default net.minecraft.network.chat.MutableComponent m_130938_(java.util.function.UnaryOperator<net.minecraft.network.chat.Style> a0) { return null; }
    default net.minecraft.network.chat.MutableComponent m_130940_(java.lang.Object a0) { return null; }
    default net.minecraft.network.chat.MutableComponent m_130944_(net.minecraft.ChatFormatting a0, java.lang.Object a1) { return null; }
    default net.minecraft.network.chat.Component withStyle(net.minecraft.ChatFormatting a0) { return null; }
    public class Serializer {
        public Serializer() {}
        /** toJson: the text as a JSON text component (its plain text; no style is kept here). */
        public static java.lang.String m_130703_(net.minecraft.network.chat.Component a0) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("text", a0.getString());
            return o.toString();
        }
    }
    /* end of members written from callers */
    /** A translated text: no language table is kept here, so its text is the key (and the arguments after it); its contents hold the key and arguments. */
    static net.minecraft.network.chat.MutableComponent m_237115_(java.lang.String a0) { return m_237110_(a0); }
    static net.minecraft.network.chat.MutableComponent m_237110_(java.lang.String a0, java.lang.Object... a1) {
        StringBuilder sb = new StringBuilder(a0);
        for (Object o : a1) sb.append(' ').append(o instanceof Component c ? c.getString() : String.valueOf(o));
        return new MutableComponent(sb.toString(), new net.minecraft.network.chat.contents.TranslatableContents(a0, a1));
    }
    /** An empty text, and a literal text (Mojang names). */
    static net.minecraft.network.chat.MutableComponent m_237119_() { return new MutableComponent(""); }
    /** A copy that can be changed. */
    default net.minecraft.network.chat.MutableComponent m_6881_() { return new MutableComponent(getString()); }
    default net.minecraft.network.chat.MutableComponent copy() { return m_6881_(); }
}
