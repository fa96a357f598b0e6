// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class DoubleHighBlockItem extends net.minecraft.world.item.Item {
    public DoubleHighBlockItem() {}
    public DoubleHighBlockItem(net.minecraft.world.level.block.Block a0, net.minecraft.world.item.Item.Properties a1) {}
}
