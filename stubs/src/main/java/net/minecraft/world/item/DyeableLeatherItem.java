// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
    default boolean m_41113_(net.minecraft.world.item.ItemStack a0) { return false; }
    default int m_41121_(net.minecraft.world.item.ItemStack a0) { return 0; }
    default void m_41115_(net.minecraft.world.item.ItemStack a0, int a1) {}
}
