// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    public ItemEntity() {}
    /** An item lying in the level at a place, holding the stack. */
    public ItemEntity(net.minecraft.world.level.Level a0, double a1, double a2, double a3, net.minecraft.world.item.ItemStack a4) { super(null, a0); m_6034_(a1, a2, a3); m_32045_(a4); }
    // The stack it holds.
    private net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.f_41583_;
    public net.minecraft.world.item.ItemStack m_32055_() { return stack; }
    public void m_32052_(java.util.UUID a0) {}
    public boolean m_32063_() { return false; }
    public void m_32045_(net.minecraft.world.item.ItemStack a0) { stack = a0 == null ? net.minecraft.world.item.ItemStack.f_41583_ : a0; }
    public void m_32010_(int a0) {}
    public void m_32060_() {}
    public int m_32059_() { return 0; }
    public void m_32061_() {}
    public void m_149678_() {}
}
