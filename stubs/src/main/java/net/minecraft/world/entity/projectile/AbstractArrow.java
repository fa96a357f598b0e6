// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class AbstractArrow extends net.minecraft.world.entity.Entity {
    public java.lang.Object f_19859_;
    public java.lang.Object f_19860_;
    public float f_36706_;
    public java.lang.Object f_36705_;
    public boolean f_36703_;
    public AbstractArrow() {}
    public AbstractArrow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public AbstractArrow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.entity.LivingEntity a1, net.minecraft.world.level.Level a2) {}
    protected boolean m_5603_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_36762_(boolean a0) {}
    public boolean m_36792_() { return false; }
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {}
    protected net.minecraft.world.item.ItemStack m_7941_() { return null; }
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_36781_(double a0) {}
    public int m_36789_() { return 0; }
    public static class Pickup {
        public static java.lang.Object DISALLOWED = null;
        public static java.lang.Object ALLOWED = null;
        public Pickup() {}
    }
}
