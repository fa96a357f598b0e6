// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public class Holder<T> {
    public Holder() {}
    public T m_203334_() { return null; }
    public T value() { return null; }
    public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return null; }
    public boolean m_203565_(net.minecraft.resources.ResourceKey a0) { return false; }
    public boolean m_203656_(net.minecraft.tags.TagKey a0) { return false; }
    public static class Reference<T> extends net.minecraft.core.Holder<T> {
        public Reference() {}
        public net.minecraft.resources.ResourceKey<T> m_205785_() { return null; }
    }
}
