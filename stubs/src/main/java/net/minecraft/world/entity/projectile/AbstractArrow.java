// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class AbstractArrow extends net.minecraft.world.entity.Entity {
    public java.lang.Object f_19859_;
    public java.lang.Object f_19860_;
    public float f_36706_;
    public net.minecraft.network.syncher.SynchedEntityData f_19804_;
    public net.minecraft.util.RandomSource f_19796_;
    public java.lang.Object f_36705_;
    public boolean f_36703_;
    public AbstractArrow() {}
    public AbstractArrow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public AbstractArrow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.level.Level a2) {}
    public float m_146908_() { return 0.0F; }
    public float m_146909_() { return 0.0F; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public int m_19879_() { return 0; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public net.minecraft.world.entity.Entity m_19749_() { return null; }
    public boolean m_6084_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    protected boolean m_5603_(net.minecraft.world.entity.Entity a0) { return false; }
    protected void m_8097_() {}
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_36762_(boolean a0) {}
    public boolean m_36792_() { return false; }
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {}
    protected net.minecraft.world.item.ItemStack m_7941_() { return null; }
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_36781_(double a0) {}
    public void m_6034_(double a0, double a1, double a2) {}
    public int m_36789_() { return 0; }
    public void m_146870_() {}
    public boolean m_213877_() { return false; }
    public static class Pickup {
        public static java.lang.Object DISALLOWED = null;
        public static java.lang.Object ALLOWED = null;
        public Pickup() {}
    }
}
