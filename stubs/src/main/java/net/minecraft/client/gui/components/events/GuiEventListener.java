// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.gui.components.events;

/** A part of a screen that takes the mouse and the keys: by default it takes none. */
public interface GuiEventListener {
    default boolean m_6375_(double x, double y, int button) { return false; }
    default boolean m_6348_(double x, double y, int button) { return false; }
    default boolean m_7979_(double x, double y, int button, double dx, double dy) { return false; }
    default boolean m_6050_(double x, double y, double delta) { return false; }
    default boolean m_7933_(int key, int scan, int mods) { return false; }
    default boolean m_5534_(char c, int mods) { return false; }
    default boolean m_5953_(double x, double y) { return false; }
    default void m_93692_(boolean focused) {}
    default boolean m_93696_() { return false; }
}
