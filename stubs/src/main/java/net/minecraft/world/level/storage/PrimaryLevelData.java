// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage;

public class PrimaryLevelData {
    public boolean m_5468_() { return false; }
    public java.lang.String m_5462_() { return null; }
}
