// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.Entity {
    public float f_19797_;
    public ThrowableItemProjectile() {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.level.Level a2) {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, double a1, double a2, double a3, net.minecraft.world.level.Level a4) {}
    public net.minecraft.world.item.ItemStack m_7846_() { return null; }
    protected net.minecraft.world.item.Item m_7881_() { return null; }
    protected float m_7139_() { return 0.0F; }
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult a0) {}
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {}
    public void m_37446_(net.minecraft.world.item.ItemStack a0) {}
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_5602_(java.lang.Object a0) {}
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_146884_(net.minecraft.world.phys.Vec3 a0) {}
}
