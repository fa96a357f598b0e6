// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    public java.lang.Object f_21342_;
    public Animal() {}
    public Animal(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public net.minecraft.world.entity.EntityType<?> m_6095_() { return null; }
    public boolean m_6084_() { return false; }
    public boolean m_27593_() { return false; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public void m_27595_(java.lang.Object a0) {}
    public float m_21223_() { return 0.0F; }
    public int m_146764_() { return 0; }
    public boolean m_5957_() { return false; }
    public boolean m_6162_() { return false; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public boolean m_6898_(net.minecraft.world.item.ItemStack a0) { return false; }
    protected void m_8097_() {}
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return null; }
    public boolean m_142066_() { return false; }
    public boolean m_142391_() { return false; }
    public void m_6043_() {}
    public int m_8100_() { return 0; }
    protected void m_8099_() {}
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor a0, net.minecraft.world.DifficultyInstance a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.world.entity.SpawnGroupData a3, net.minecraft.nbt.CompoundTag a4) { return null; }
    public void m_8119_() {}
    public void m_21455_(boolean a0, boolean a1) {}
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {}
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    public boolean m_7327_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_7822_(byte a0) {}
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return null; }
    public net.minecraft.world.entity.LivingEntity m_6688_() { return null; }
    protected void m_274498_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) {}
    protected net.minecraft.world.phys.Vec3 m_274312_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) { return null; }
    protected float m_245547_(net.minecraft.world.entity.player.Player a0) { return 0.0F; }
    protected void m_19956_(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity.MoveFunction a1) {}
    public net.minecraft.world.entity.AgeableMob m_142606_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.AgeableMob a1) { return null; }
    public float m_6134_() { return 0.0F; }
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource a0) { return null; }
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    public float m_6100_() { return 0.0F; }
    protected float m_6121_() { return 0.0F; }
    protected void m_7355_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) {}
    public boolean m_6785_(double a0) { return false; }
    public int m_8085_() { return 0; }
    public int m_21529_() { return 0; }
    protected net.minecraft.world.entity.ai.control.BodyRotationControl m_7560_() { return null; }
    protected boolean m_6107_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_6087_() { return false; }
    protected void m_6153_() {}
    protected void m_7625_(net.minecraft.world.damagesource.DamageSource a0, boolean a1) {}
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_6210_() {}
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public void m_21530_() {}
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public net.minecraft.world.entity.LivingEntity m_5448_() { return null; }
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public void m_19970_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.Entity a1) {}
    public boolean m_20160_() { return false; }
    public void playEat(net.minecraft.world.entity.animal.Animal a0) {}
    public net.minecraft.world.entity.Entity m_146895_() { return null; }
    public boolean m_6109_() { return false; }
    public boolean m_20069_() { return false; }
    public double m_20186_() { return 0.0; }
    public double m_20185_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    protected net.minecraft.network.chat.Component m_5677_() { return null; }
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> a0) {}
    public double m_21133_(java.lang.Object a0) { return 0.0; }
}
