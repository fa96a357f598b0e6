// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public class LevelAccessor extends net.minecraft.world.level.LevelReader {
    public LevelAccessor() {}
    public java.lang.Object m_46791_() { return null; }
    public boolean m_5776_() { return false; }
}
