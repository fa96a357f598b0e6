// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> {
    private it.unimi.dsi.fastutil.longs.Long2ObjectMap<net.minecraft.world.level.entity.Visibility> f_157497_;
    public PersistentEntitySectionManager() {}
    private it.unimi.dsi.fastutil.longs.LongSet m_157587_() { return null; }
    private boolean m_157568_(long a0) { return false; }
    private boolean m_157512_(long a0, java.util.function.Consumer<?> a1) { return false; }
}
