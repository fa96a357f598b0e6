// Stand-in for Minecraft's KeyMapping (host class; no registry serves Minecraft): a named key binding with its key; a click on its key is counted until the game consumes it; no input device is read.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    /** Every mapping made, as the game keeps them to route a key's clicks. */
    private static final java.util.List<KeyMapping> ALL = new java.util.concurrent.CopyOnWriteArrayList<>();
    private java.lang.String name;
    private InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private int clickCount;
    private boolean down;
    public KeyMapping() {}
    public KeyMapping(java.lang.String a0, java.lang.Object a1, int a2, java.lang.String a3) {
        this.name = a0;
        this.defaultKey = this.key = ((InputConstants.Type) a1).m_84895_(a2);
        ALL.add(this);
    }
    /** Consumes one counted click: true while clicks are left. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public void m_7249_(boolean a0) { down = a0; }
    /** The key it is bound to. */
    public InputConstants.Key getKey() { return key; }
    /** The key it is bound to by default. */
    public InputConstants.Key m_90861_() { return defaultKey; }
    public static void m_90854_() {}
    public boolean m_90857_() { return down; }
    /** The bound key's display name (the key's translation key: its button for a mouse key, its code for a keyboard one). */
    public net.minecraft.network.chat.Component m_90863_() {
        return net.minecraft.network.chat.Component.m_237115_((key.m_84868_() == InputConstants.Type.MOUSE ? "key.mouse." : "key.keyboard.") + key.m_84873_());
    }
    /** Whether a key event (key code, scan code) is this mapping's key. */
    public boolean m_90832_(int a0, int a1) { return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == a0; }
    /** A click on a key: counted for each mapping bound to it. */
    public static void m_90835_(InputConstants.Key a0) {
        for (KeyMapping k : ALL) if (k.key == a0) k.clickCount++;
    }
    /** A key goes down or up: each mapping bound to it is down or not. */
    public static void m_90837_(InputConstants.Key a0, boolean a1) {
        for (KeyMapping k : ALL) if (k.key == a0) k.down = a1;
    }
    public void m_90848_(InputConstants.Key a0) { key = a0; }
    public java.lang.String m_90860_() { return name; }
}
