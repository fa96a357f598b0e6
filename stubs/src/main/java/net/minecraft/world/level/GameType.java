// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, SPECTATOR;
    public static net.minecraft.world.level.GameType m_46393_(int a0) { return null; }
    public int m_46392_() { return 0; }
    /** Its name (survival, creative, spectator). */
    public java.lang.String m_46405_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
