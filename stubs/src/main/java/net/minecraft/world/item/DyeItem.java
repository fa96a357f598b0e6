// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class DyeItem {
    public DyeItem() {}
    public static java.lang.Object m_41082_(net.minecraft.world.item.DyeColor a0) { return null; }
}
