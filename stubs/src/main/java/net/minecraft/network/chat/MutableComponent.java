// Stand-in for Minecraft's MutableComponent (host class; no registry serves Minecraft): a chat text that can be changed.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private String text;

    public MutableComponent(String text) {
        this.text = text;
    }

    /** A text with its contents (a translatable text's key and arguments). */
    MutableComponent(String text, Object contents) {
        this.text = text;
        this.contents = contents;
    }

    private Object contents;

    @Override
    public Object m_214077_() {
        return contents;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
    /** Appends the other text (the same component, changed). */
    public net.minecraft.network.chat.MutableComponent m_7220_(net.minecraft.network.chat.Component a0) { text = text + a0.getString(); siblings.add(a0); return this; }
    public net.minecraft.network.chat.MutableComponent m_130946_(java.lang.String a0) { return m_7220_(new MutableComponent(a0)); }
    /** The components appended to this one, in order. */
    private final java.util.List<net.minecraft.network.chat.Component> siblings = new java.util.ArrayList<>();
    public java.util.List<net.minecraft.network.chat.Component> m_7360_() { return siblings; }
    /** Its style, kept as set (the text stays as it is). */
    private net.minecraft.network.chat.Style style = new Style();
    public net.minecraft.network.chat.Style m_7383_() { return style; }
    public net.minecraft.network.chat.MutableComponent m_130938_(java.util.function.UnaryOperator<net.minecraft.network.chat.Style> a0) { style = a0.apply(style); return this; }
    public net.minecraft.network.chat.MutableComponent m_130940_(java.lang.Object a0) { return this; }
    public net.minecraft.network.chat.Component m_130948_(java.lang.Object a0) { style = (Style) a0; return this; }
    public net.minecraft.network.chat.MutableComponent m_130944_(net.minecraft.ChatFormatting a0, java.lang.Object a1) { return this; }
    /** A copy that can be changed apart from this one. */
    public net.minecraft.network.chat.MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, contents);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }
}
