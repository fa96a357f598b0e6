// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL;
    public int m_19028_() { return 0; }
}
