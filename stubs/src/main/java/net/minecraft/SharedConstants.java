// Stand-in for Minecraft's SharedConstants (host class; no registry serves Minecraft): the game version.
package net.minecraft;

public class SharedConstants {
    public SharedConstants() {}
    /** The game version: 1.20.1. */
    public static net.minecraft.WorldVersion m_183709_() { return VERSION; }
    private static final net.minecraft.WorldVersion VERSION = new net.minecraft.WorldVersion() {
        @Override public java.lang.String m_132493_() { return "1.20.1"; }
    };
}
