// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
    public float f_19859_;
    public float f_19860_;
    public java.lang.Object f_36705_;
    public boolean f_36703_;
    public float f_36706_;
    public int f_19797_;
    public net.minecraft.network.syncher.SynchedEntityData f_19804_;
    public Arrow() {}
    public Arrow(net.minecraft.world.level.Level a0, double a1, double a2, double a3) {}
    public Arrow(java.lang.Object a0, java.lang.Object a1) {}
    public void m_6686_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_36781_(double a0) {}
    public void m_5602_(net.minecraft.world.entity.Entity a0) {}
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public void m_146922_(float a0) {}
    public void m_146926_(float a0) {}
    public float m_146908_() { return 0.0F; }
    public float m_146909_() { return 0.0F; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public void m_6034_(double a0, double a1, double a2) {}
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_8119_() {}
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult a0) {}
    public void m_146870_() {}
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_20240_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_20258_(net.minecraft.nbt.CompoundTag a0) {}
    public java.util.UUID m_20148_() { return null; }
    public boolean m_213877_() { return false; }
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public net.minecraft.world.level.ChunkPos m_146902_() { return null; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    protected boolean m_5603_(net.minecraft.world.entity.Entity a0) { return false; }
    protected void m_8097_() {}
    protected boolean m_142470_(net.minecraft.world.entity.player.Player a0) { return false; }
    protected net.minecraft.world.item.ItemStack m_7941_() { return null; }
    public net.minecraft.world.entity.Entity m_19749_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult a0) {}
    protected void m_7761_(net.minecraft.world.entity.LivingEntity a0) {}
    public void m_20242_(boolean a0) {}
    public void m_36767_(byte a0) {}
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public void m_146884_(net.minecraft.world.phys.Vec3 a0) {}
    public void m_36740_(java.lang.Object a0) {}
}
