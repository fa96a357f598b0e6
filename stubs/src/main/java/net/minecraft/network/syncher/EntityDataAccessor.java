// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    public EntityDataAccessor() {}
    public java.lang.Object m_135015_() { return null; }
}
