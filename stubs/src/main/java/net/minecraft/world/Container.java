// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public interface Container {
    default net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    default void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    default void m_6596_() {}
    default int m_6643_() { return 0; }
    default boolean m_7983_() { return false; }
    default net.minecraft.world.item.ItemStack m_8016_(int a0) { return null; }
    default net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return null; }
    default void m_6211_() {}
    default int m_6893_() { return 0; }
    default void m_5856_(net.minecraft.world.entity.player.Player a0) {}
    default void m_5785_(net.minecraft.world.entity.player.Player a0) {}
    default boolean m_7013_(int a0, net.minecraft.world.item.ItemStack a1) { return false; }
    default boolean m_271862_(net.minecraft.world.Container a0, int a1, net.minecraft.world.item.ItemStack a2) { return false; }
    default boolean m_6542_(net.minecraft.world.entity.player.Player a0) { return false; }
    default net.minecraft.world.item.ItemStack getItem(int a0) { return null; }
    default void setItem(int a0, net.minecraft.world.item.ItemStack a1) {}
    default void setChanged() {}
}
