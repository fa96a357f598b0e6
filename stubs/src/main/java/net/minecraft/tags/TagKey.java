// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class TagKey<T> {
    public TagKey() {}
    public static <T> net.minecraft.tags.TagKey<T> m_203882_(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> a0, net.minecraft.resources.ResourceLocation a1) { return null; }
    public net.minecraft.resources.ResourceLocation f_203868_() { return null; }
}
