// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    public ItemEntity() {}
    public ItemEntity(net.minecraft.world.level.Level a0, double a1, double a2, double a3, net.minecraft.world.item.ItemStack a4) {}
    public net.minecraft.world.item.ItemStack m_32055_() { return null; }
    public void m_32052_(java.util.UUID a0) {}
    public boolean m_32063_() { return false; }
    public void m_32045_(net.minecraft.world.item.ItemStack a0) {}
    public void m_32010_(int a0) {}
    public void m_32060_() {}
    public int m_32059_() { return 0; }
    public void m_32061_() {}
    public void m_149678_() {}
}
