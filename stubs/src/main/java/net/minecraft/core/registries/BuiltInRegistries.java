// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core.registries;

public class BuiltInRegistries {
    public static net.minecraft.core.Registry<net.minecraft.world.item.Item> f_257033_ = null;
    public static net.minecraft.core.Registry<net.minecraft.world.level.block.Block> f_256975_ = null;
    public static net.minecraft.core.Registry<net.minecraft.world.item.Item> ITEM = null;
    public static net.minecraft.core.Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = null;
    public BuiltInRegistries() {}
}
