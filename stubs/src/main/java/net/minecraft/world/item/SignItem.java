// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class SignItem extends net.minecraft.world.item.Item {
    public SignItem() {}
    public SignItem(net.minecraft.world.item.Item.Properties a0, net.minecraft.world.level.block.Block a1, net.minecraft.world.level.block.Block a2) {}
}
