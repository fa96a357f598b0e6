// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class ItemTags {
    public static net.minecraft.tags.TagKey<net.minecraft.world.item.Item> f_13168_ = null;
    public ItemTags() {}
}
