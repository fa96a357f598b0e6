// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
    public BoundingBox() {}
    public BoundingBox(int a0, int a1, int a2, int a3, int a4, int a5) {}
    public int m_162395_() { return 0; }
    public int m_162398_() { return 0; }
    public int m_162399_() { return 0; }
    public int m_162401_() { return 0; }
    public int m_162396_() { return 0; }
    public int m_162400_() { return 0; }
}
