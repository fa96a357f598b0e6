// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.vehicle;

public class ChestBoat extends net.minecraft.world.entity.vehicle.Boat {
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public net.minecraft.network.syncher.SynchedEntityData f_19804_;
    public ChestBoat() {}
    public ChestBoat(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    protected void m_8097_() {}
    public net.minecraft.world.item.Item m_38369_() { return null; }
    protected void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    protected void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
}
