// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    public int f_19797_;
    public ItemEntity() {}
    public ItemEntity(net.minecraft.world.level.Level a0, double a1, double a2, double a3, net.minecraft.world.item.ItemStack a4) {}
    public net.minecraft.world.item.ItemStack m_32055_() { return null; }
    public void m_32052_(java.util.UUID a0) {}
    public void m_146870_() {}
    public boolean m_6084_() { return false; }
    public boolean m_32063_() { return false; }
    public void m_32045_(net.minecraft.world.item.ItemStack a0) {}
    public void m_32010_(int a0) {}
    public net.minecraft.world.entity.Entity m_19749_() { return null; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public void m_32060_() {}
    public int m_32059_() { return 0; }
    public int m_19879_() { return 0; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public void m_32061_() {}
    public void m_149678_() {}
    public void m_20334_(double a0, double a1, double a2) {}
}
