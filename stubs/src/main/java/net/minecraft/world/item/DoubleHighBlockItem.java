// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies; a block item of a two-high block (a door places its upper half itself).
package net.minecraft.world.item;

public class DoubleHighBlockItem extends net.minecraft.world.item.BlockItem {
    public DoubleHighBlockItem() {}
    public DoubleHighBlockItem(net.minecraft.world.level.block.Block a0, net.minecraft.world.item.Item.Properties a1) { super(a0, a1); }
}
