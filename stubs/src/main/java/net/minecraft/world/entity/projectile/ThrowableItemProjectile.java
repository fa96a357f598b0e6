// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.Entity {
    public float f_19797_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public net.minecraft.util.RandomSource f_19796_;
    public ThrowableItemProjectile() {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.level.Level a2) {}
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType a0, double a1, double a2, double a3, net.minecraft.world.level.Level a4) {}
    public net.minecraft.world.item.ItemStack m_7846_() { return null; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public int m_19879_() { return 0; }
    protected net.minecraft.world.item.Item m_7881_() { return null; }
    protected float m_7139_() { return 0.0F; }
    public void m_8119_() {}
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult a0) {}
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {}
    public void m_37446_(net.minecraft.world.item.ItemStack a0) {}
    public boolean m_213877_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public void m_146870_() {}
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public net.minecraft.world.entity.Entity m_19749_() { return null; }
    public net.minecraft.world.entity.Entity m_146895_() { return null; }
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_5602_(java.lang.Object a0) {}
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {}
    public void setAmmo(java.lang.Enum a0, float a1, float a2) {}
    public boolean m_6084_() { return false; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public void m_20334_(double a0, double a1, double a2) {}
    public java.util.UUID m_20148_() { return null; }
    public void m_6034_(double a0, double a1, double a2) {}
    public void m_146884_(net.minecraft.world.phys.Vec3 a0) {}
}
