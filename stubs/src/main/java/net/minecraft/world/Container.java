// Stand-in for Minecraft's Container (host class; no registry serves Minecraft), written from the mod's callers: numbered item slots; the Mojang names lead to the SRG ones.
package net.minecraft.world;

public interface Container {
    default net.minecraft.world.item.ItemStack m_8020_(int a0) { return net.minecraft.world.item.ItemStack.f_41583_; }
    default void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    default void m_6596_() {}
    default int m_6643_() { return 0; }
    default boolean m_7983_() { for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false; return true; }
    default net.minecraft.world.item.ItemStack m_8016_(int a0) { return null; }
    default net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return null; }
    default void m_6211_() {}
    default int m_6893_() { return 64; }
    default void m_5856_(net.minecraft.world.entity.player.Player a0) {}
    default void m_5785_(net.minecraft.world.entity.player.Player a0) {}
    default boolean m_7013_(int a0, net.minecraft.world.item.ItemStack a1) { return true; }
    default boolean m_271862_(net.minecraft.world.Container a0, int a1, net.minecraft.world.item.ItemStack a2) { return false; }
    default boolean m_6542_(net.minecraft.world.entity.player.Player a0) { return false; }
}
