// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class TagKey<T> {
    public TagKey() {}
    public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> m_203882_(net.minecraft.resources.ResourceKey a0, net.minecraft.resources.ResourceLocation a1) { return null; }
}
