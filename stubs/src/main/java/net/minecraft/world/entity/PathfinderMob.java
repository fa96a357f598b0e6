// Stand-in for Minecraft's PathfinderMob (host class; no registry serves Minecraft): a mob that finds paths; its attribute builder is real.
package net.minecraft.world.entity;

public class PathfinderMob extends net.minecraft.world.entity.Mob {
    /* members written from the mod's callers */
    public int f_21364_;
    public PathfinderMob() {}
    public PathfinderMob(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public int m_19879_() { return 0; }
    public net.minecraft.world.item.ItemStack m_21205_() { return null; }
    public net.minecraft.world.entity.LivingEntity m_5448_() { return null; }
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return 0.0F; }
    public net.minecraft.world.entity.ai.navigation.GroundPathNavigation m_21573_() { return null; }
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return null; }
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public boolean m_6084_() { return false; }
    public boolean m_6779_(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {}
    public void m_6858_(boolean a0) {}
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return null; }
    public double m_20186_() { return 0.0; }
    public java.util.UUID m_20148_() { return null; }
    public net.minecraft.world.entity.LivingEntity m_21188_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return null; }
    public net.minecraft.world.entity.Entity m_20202_() { return null; }
    public double m_20185_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public boolean m_20096_() { return false; }
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public net.minecraft.world.entity.ai.control.JumpControl m_21569_() { return null; }
    public float m_146908_() { return 0.0F; }
    public void m_146922_(float a0) {}
    public void m_7327_(net.minecraft.world.entity.LivingEntity a0) {}
    public void m_20334_(double a0, double a1, double a2) {}
    public boolean m_20069_() { return false; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public float m_20205_() { return 0.0F; }
    public int m_21213_() { return 0; }
    public void m_5634_(float a0) {}
    public boolean m_21523_() { return false; }
    public int m_8132_() { return 0; }
    public float m_146909_() { return 0.0F; }
    public boolean m_20160_() { return false; }
    public boolean m_20159_() { return false; }
    public float m_20206_() { return 0.0F; }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public void m_21335_(net.minecraft.world.entity.Entity a0) {}
    public float m_6100_() { return 0.0F; }
    public boolean m_20145_() { return false; }
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_5616_(float a0) {}
    protected void m_8097_() {}
    public boolean m_6094_() { return false; }
    public void m_147240_(double a0, double a1, double a2) {}
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource a0) { return false; }
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    public void m_6667_(net.minecraft.world.damagesource.DamageSource a0) {}
    public void m_8119_() {}
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_21530_() {}
    public boolean m_213877_() { return false; }
    public boolean m_142582_(net.minecraft.world.entity.Entity a0) { return false; }
    public float m_6080_() { return 0.0F; }
    public void m_146870_() {}
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
    public double m_21133_(java.lang.Object a0) { return 0.0; }
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor a0, net.minecraft.world.DifficultyInstance a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.world.entity.SpawnGroupData a3, net.minecraft.nbt.CompoundTag a4) { return null; }
    /* end of members written from callers */
    /** A new attribute builder for a mob. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() { return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder(); }
}
