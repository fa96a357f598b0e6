// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
    // Its text, longest text, what hears a change, what text it takes, and whether it is editable.
    private String value = "";
    private int maxLength = 32;
    private java.util.function.Consumer<java.lang.String> responder;
    private java.util.function.Predicate<java.lang.String> filter = t -> true;
    private boolean editable = true;
    public EditBox() {}
    public EditBox(net.minecraft.client.gui.Font a0, int a1, int a2, int a3, int a4, net.minecraft.network.chat.Component a5) { super(a1, a2, a3, a4, a5); }
    public void m_94199_(int a0) {
        maxLength = a0;
        if (value.length() > a0) change(value.substring(0, a0));
    }
    /** Sets the text (the filter allowing), cut to the longest it takes; its responder hears of it. */
    public void m_94144_(java.lang.String a0) {
        if (!filter.test(a0)) return;
        change(a0.length() > maxLength ? a0.substring(0, maxLength) : a0);
    }
    private void change(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }
    public void m_94151_(java.util.function.Consumer<java.lang.String> a0) { responder = a0; }
    public void m_94194_(boolean a0) { f_93624_ = a0; }
    public boolean m_94213_() { return f_93624_; }
    public java.lang.String m_94155_() { return value; }
    public void m_94182_(boolean a0) {}
    public void m_94202_(int a0) {}
    public void m_94120_() {}
    public void m_257771_(net.minecraft.network.chat.Component a0) {}
    /** Backspace takes the last character off the focused box's text. */
    public boolean m_7933_(int a0, int a1, int a2) {
        if (!m_94204_() || a0 != 259) return false;
        if (!value.isEmpty()) m_94144_(value.substring(0, value.length() - 1));
        return true;
    }
    /** A typed character goes at the end of the focused box's text. */
    public boolean m_5534_(char a0, int a1) {
        if (!m_94204_() || a0 < ' ') return false;
        if (value.length() < maxLength) m_94144_(value + a0);
        return true;
    }
    /** Visible, focused and editable. */
    public boolean m_94204_() { return f_93624_ && m_93696_() && editable; }
    public void m_94153_(java.util.function.Predicate<java.lang.String> a0) { filter = a0; }
    public void m_94186_(boolean a0) { editable = a0; }
}
