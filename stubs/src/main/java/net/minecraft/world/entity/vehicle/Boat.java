// Stand-in for Minecraft's Boat (host class; no registry serves Minecraft), written from the mod's callers: a boat, an entity of its kind in a level.
package net.minecraft.world.entity.vehicle;

public class Boat extends net.minecraft.world.entity.Entity {
    public Boat() {}
    public Boat(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    protected void m_8097_() {}
    public net.minecraft.world.item.Item m_38369_() { return null; }
    protected void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    protected void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public static class Type {
        public static java.lang.Object OAK = null;
        public Type() {}
    }
}
