// Stand-in for Minecraft's Monster (host class; no registry serves Minecraft): a hostile mob; its attribute builder is real.
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.PathfinderMob {
    /* members written from the mod's callers */
    public net.minecraft.util.RandomSource f_19796_;
    public boolean f_19862_;
    public net.minecraft.world.entity.ai.control.MoveControl f_21342_;
    public net.minecraft.world.entity.ai.navigation.PathNavigation f_21344_;
    public net.minecraft.world.entity.ai.control.LookControl f_21365_;
    public boolean f_20899_;
    public net.minecraft.world.phys.Vec3 f_19865_;
    public int f_20891_;
    public Monster() {}
    public Monster(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    public net.minecraft.world.entity.LivingEntity m_5448_() { return null; }
    public boolean m_6084_() { return false; }
    public java.util.List<net.minecraft.world.entity.Entity> m_20197_() { return java.util.List.of(); }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public int m_146903_() { return 0; }
    public int m_146907_() { return 0; }
    public void m_6021_(double a0, double a1, double a2) {}
    public void m_20334_(double a0, double a1, double a2) {}
    public void m_6853_(boolean a0) {}
    public net.minecraft.network.chat.Component m_7755_() { return null; }

    public int m_19879_() { return 0; }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public net.minecraft.world.item.ItemStack m_21205_() { return null; }
    public float m_20206_() { return 0.0F; }
    public boolean m_20145_() { return false; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public void m_146870_() {}
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_20242_(boolean a0) {}
    public void m_21557_(boolean a0) {}
    public void m_5618_(float a0) {}
    public void m_146922_(float a0) {}
    public void m_146926_(float a0) {}
    public void m_5616_(float a0) {}
    public void m_19983_(net.minecraft.world.item.ItemStack a0) {}
    public void m_20340_(boolean a0) {}
    public void m_21530_() {}
    public void m_20331_(boolean a0) {}
    public void m_21553_(boolean a0) {}
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {}
    public boolean m_21255_() { return false; }
    public boolean m_20096_() { return false; }
    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public java.util.UUID m_20148_() { return null; }
    public boolean m_6779_(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return 0.0F; }
    public net.minecraft.world.entity.LivingEntity m_21188_() { return null; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public net.minecraft.world.entity.ai.navigation.GroundPathNavigation m_21573_() { return null; }
    public boolean m_21525_() { return false; }
    public float m_21233_() { return 0.0F; }
    public float m_21223_() { return 0.0F; }
    public boolean m_21224_() { return false; }
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public boolean m_142582_(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public double m_6049_() { return 0.0; }
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public void m_21409_(net.minecraft.world.entity.EquipmentSlot a0, float a1) {}
    public float m_146908_() { return 0.0F; }
    public boolean m_7998_(net.minecraft.world.entity.Entity a0, boolean a1) { return false; }
    public net.minecraft.world.entity.Entity m_20202_() { return null; }
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot a0) { return null; }
    public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return null; }
    public boolean m_8077_() { return false; }
    public com.mojang.brigadier.arguments.StringArgumentType m_7770_() { return null; }
    public net.minecraft.world.entity.ai.control.JumpControl m_21569_() { return null; }
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public double m_20188_() { return 0.0; }
    public float m_20205_() { return 0.0F; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public void m_20260_(boolean a0) {}
    public net.minecraft.world.entity.Pose m_20089_() { return null; }
    public net.minecraft.sounds.SoundSource m_5720_() { return null; }
    public int m_21213_() { return 0; }
    public void m_6858_(boolean a0) {}
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public int m_146904_() { return 0; }
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand a0) { return null; }
    public void m_21008_(net.minecraft.world.InteractionHand a0, net.minecraft.world.item.ItemStack a1) {}
    public boolean m_20159_() { return false; }
    public void m_21335_(net.minecraft.world.entity.Entity a0) {}
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public float m_146909_() { return 0.0F; }
    public boolean m_213877_() { return false; }
    public void m_6074_() {}
    public boolean m_20069_() { return false; }
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return null; }
    public void m_21446_(net.minecraft.core.BlockPos a0, int a1) {}
    public void m_8127_() {}
    public boolean m_20223_(net.minecraft.nbt.CompoundTag a0) { return false; }
    public void m_20258_(net.minecraft.nbt.CompoundTag a0) {}
    public net.minecraft.world.item.ItemStack m_21206_() { return null; }
    public net.minecraft.world.damagesource.DamageSource m_21225_() { return null; }
    public net.minecraft.world.entity.Entity.RemovalReason m_146911_() { return null; }
    public boolean m_5803_() { return false; }
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() { return null; }
    public java.lang.Object m_6703_(net.minecraft.world.entity.LivingEntity a0) { return null; }
    public net.minecraft.world.entity.EntityType<?> m_6095_() { return null; }
    public void m_20240_(net.minecraft.nbt.CompoundTag a0) {}
    public boolean m_20160_() { return false; }
    public void m_8032_() {}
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
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return null; }
    public boolean m_6573_(net.minecraft.world.entity.player.Player a0) { return false; }
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    public void m_7822_(byte a0) {}
    public float m_6134_() { return 0.0F; }
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource a0) { return null; }
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    public float m_6100_() { return 0.0F; }
    protected float m_6121_() { return 0.0F; }
    protected void m_7355_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) {}
    public int m_8085_() { return 0; }
    protected net.minecraft.world.entity.ai.control.BodyRotationControl m_7560_() { return null; }
    public boolean m_6785_(double a0) { return false; }
    protected boolean m_6107_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_6087_() { return false; }
    protected void m_6153_() {}
    protected void m_7625_(net.minecraft.world.damagesource.DamageSource a0, boolean a1) {}
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_6667_(net.minecraft.world.damagesource.DamageSource a0) {}
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    public void m_6210_() {}
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
    public boolean m_21523_() { return false; }
    public void m_5634_(float a0) {}
    public net.minecraft.world.phys.Vec3 m_20318_(float a0) { return null; }
    public boolean isDeadOrDying() { return false; }
    public boolean isAlive() { return false; }
    public int getId() { return 0; }
    public net.minecraft.world.phys.Vec3 m_20156_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return null; }
    public boolean m_20142_() { return false; }
    public boolean m_21526_() { return false; }
    public void m_21559_(boolean a0) {}
    public net.minecraft.nbt.CompoundTag m_19880_() { return null; }
    public boolean m_6117_() { return false; }
    public void m_20049_(java.lang.String a0) {}
    public boolean m_20147_() { return false; }
    public void m_21153_(float a0) {}
    public net.minecraft.world.entity.EntityType<?> getType() { return null; }
    public void setCustomNameVisible(boolean a0) {}
    public boolean isPassenger() { return false; }
    public void setDropChance(net.minecraft.world.entity.EquipmentSlot a0, float a1) {}
    public boolean m_5830_() { return false; }
    public void m_20153_() {}
    public boolean m_20086_(net.minecraft.nbt.CompoundTag a0) { return false; }
    public void m_7023_(net.minecraft.world.phys.Vec3 a0) {}
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(net.minecraft.world.level.Level a0) { return null; }
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes a0) { return 0.0F; }
    public float getStepHeight() { return 0.0F; }
    public boolean m_8028_() { return false; }
    public boolean m_5825_() { return false; }
    public void m_20254_(int a0) {}
    protected void m_19956_(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity.MoveFunction a1) {}
    protected void m_267689_(float a0) {}
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {}
    public boolean m_142038_() { return false; }
    protected void m_6088_() {}
    public boolean m_142535_(float a0, float a1, net.minecraft.world.damagesource.DamageSource a2) { return false; }
    public void onRemovedFromWorld() {}
    public void m_6593_(net.minecraft.network.chat.Component a0) {}
    public void m_8107_() {}
    protected void m_213945_(net.minecraft.util.RandomSource a0, net.minecraft.world.DifficultyInstance a1) {}
    public boolean m_7066_(net.minecraft.world.item.ItemStack a0) { return false; }
    public void onAddedToWorld() {}
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason a0) {}
    protected void m_6138_() {}
    public int m_20204_() { return 0; }
    public boolean m_21515_() { return false; }
    public void m_146872_() {}
    public int m_20146_() { return 0; }
    public void m_5802_(net.minecraft.core.BlockPos a0) {}
    public void m_5796_() {}
    public net.minecraft.world.item.ItemStack m_21211_() { return null; }
    public void m_5810_() {}
    public void m_6034_(double a0, double a1, double a2) {}
    public void m_20115_(int a0, boolean a1) {}
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource a0) { return false; }
    public net.minecraft.world.entity.LivingEntity m_21214_() { return null; }
    public int m_21215_() { return 0; }
    public void m_19970_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.Entity a1) {}
    protected void m_8024_() {}
    public boolean m_146886_() { return false; }
    public void m_146915_(boolean a0) {}
    public boolean m_20068_() { return false; }
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() { return null; }
    public void m_21053_(net.minecraft.world.entity.item.ItemEntity a0) {}
    public void m_7938_(net.minecraft.world.entity.item.ItemEntity a0, int a1) {}
    public net.minecraft.world.entity.ai.attributes.AttributeMap m_21204_() { return null; }
    public void m_19920_(float a0, net.minecraft.world.phys.Vec3 a1) {}
    public boolean m_6069_() { return false; }
    public void m_20282_(boolean a0) {}
    public boolean m_20077_() { return false; }
    public void m_7910_(float a0) {}
    public float m_6113_() { return 0.0F; }
    public void m_21564_(float a0) {}
    public boolean m_6914_(net.minecraft.server.level.ServerLevel a0) { return false; }
    public boolean m_6060_() { return false; }
    public int m_20094_() { return 0; }
    public java.lang.Object m_20149_() { return null; }
    public java.util.UUID getUUID() { return null; }

    public boolean isNoAi() { return false; }
    public void discard() {}
    public void setTarget(net.minecraft.server.level.ServerPlayer a0) {}
    public double getX() { return 0.0; }
    public double getZ() { return 0.0; }
    public void moveTo(double a0, int a1, double a2, int a3, int a4) {}
    public void m_6027_(double a0, double a1, double a2) {}
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return null; }
    public java.lang.Object m_7307_(net.minecraft.world.entity.LivingEntity a0) { return null; }
    public void m_20084_(java.util.UUID a0) {}
    public boolean m_6097_() { return false; }
    public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance a0) { return false; }
    public void saveAsPassenger(net.minecraft.nbt.CompoundTag a0) {}
    public void setPersistenceRequired() {}
    public java.lang.String getName() { return null; }
    public net.minecraft.world.level.Level level() { return null; }
    public java.lang.Object m_5446_() { return null; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public void m_20124_(java.lang.Object a0) {}
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public double m_21133_(java.lang.Object a0) { return 0.0; }
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor a0, net.minecraft.world.phys.Vec3 a1) {}
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> a0) {}
    public void m_21011_(net.minecraft.world.InteractionHand a0, boolean a1) {}
    public void m_264318_(net.minecraft.server.level.ServerLevel a0, double a1, double a2, double a3, java.util.Set a4, float a5, float a6) {}
    public int m_204036_(java.lang.Object a0) { return 0; }
    public void m_6478_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1) {}
    public boolean m_20229_(double a0, double a1, double a2) { return false; }
    public void m_20219_(net.minecraft.world.phys.Vec3 a0) {}
    public boolean m_21023_(java.lang.Object a0) { return false; }
    public void finalizeSpawn(net.minecraft.server.level.ServerLevel a0, java.lang.Object a1, net.minecraft.world.entity.MobSpawnType a2, java.lang.Object a3, java.lang.Object a4) {}
    public void m_7292_(net.minecraft.world.effect.MobEffectInstance a0) {}
    /* end of members written from callers */
    /** A new attribute builder for a monster. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() { return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder(); }
}
