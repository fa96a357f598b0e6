// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class HangingSignItem extends net.minecraft.world.item.Item {
    public HangingSignItem() {}
    public HangingSignItem(net.minecraft.world.level.block.Block a0, net.minecraft.world.level.block.Block a1, net.minecraft.world.item.Item.Properties a2) {}
}
