// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class GameType {
    public static java.lang.Object SURVIVAL = null;
    public static java.lang.Object SPECTATOR = null;
    public static java.lang.Object CREATIVE = null;
    public GameType() {}
    public static java.lang.Object m_46393_(int a0) { return null; }
}
