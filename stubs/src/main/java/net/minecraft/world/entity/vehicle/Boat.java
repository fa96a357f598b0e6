// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.vehicle;

public class Boat extends net.minecraft.world.entity.Entity {
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public net.minecraft.network.syncher.SynchedEntityData f_19804_;
    public Boat() {}
    public Boat(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    protected void m_8097_() {}
    public net.minecraft.world.item.Item m_38369_() { return null; }
    protected void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    protected void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_6034_(double a0, double a1, double a2) {}
    public static class Type {
        public static java.lang.Object OAK = null;
        public Type() {}
    }
}
