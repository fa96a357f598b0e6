// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class Container extends net.minecraft.world.level.block.entity.BlockEntity {
    public Container() {}
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_6596_() {}
    public int m_6643_() { return 0; }
    public boolean m_7983_() { return false; }
    public net.minecraft.world.item.ItemStack m_8016_(int a0) { return null; }
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return null; }
    public void m_6211_() {}
    public int m_6893_() { return 0; }
    public void m_5856_(net.minecraft.world.entity.player.Player a0) {}
    public void m_5785_(net.minecraft.world.entity.player.Player a0) {}
    public boolean m_7013_(int a0, net.minecraft.world.item.ItemStack a1) { return false; }
    public boolean m_271862_(net.minecraft.world.Container a0, int a1, net.minecraft.world.item.ItemStack a2) { return false; }
}
