// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.Item {
    public BowItem() {}
    public BowItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
}
