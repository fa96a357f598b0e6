// Stand-in for Minecraft's LivingEntity (host class; no registry serves Minecraft): an entity with health.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    /* members written from the mod's callers */
    public boolean f_19864_;
    public float f_20883_;
    public float f_20885_;
    public double f_19854_;
    public double f_19856_;
    public int f_19797_;
    public net.minecraft.world.InteractionHand f_20912_;
    public net.minecraft.world.entity.WalkAnimationState f_267362_ = new net.minecraft.world.entity.WalkAnimationState();
    public float f_19789_;
    public int f_20916_;
    public int f_20917_;
    public boolean f_20911_;
    public int f_20913_;
    public float f_20921_;
    public float f_20884_;
    public int f_20919_;
    public double f_19855_;
    public float f_20886_;
    public float yBodyRot;
    public int tickCount;
    public com.github.stephengold.joltjni.PhysicsSystem walkAnimation;
    public double xo;
    public double xOld;
    public double yo;
    public double yOld;
    public double zo;
    public double zOld;
    public float yRotO;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float fallDistance;
    public int f_19802_;
    public float f_19787_;
    public boolean f_19812_;
    public java.util.UUID m_20148_() { return null; }
    public double m_20185_() { return 0.0; }
    public double m_20227_(double a0) { return 0.0; }
    public double m_20189_() { return 0.0; }
    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public boolean m_6084_() { return false; }
    public net.minecraft.world.entity.EntityType<?> m_6095_() { return null; }
    public boolean isMultipartEntity() { return false; }
    public net.minecraft.world.entity.Entity[] getParts() { return null; }
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public void m_5997_(double a0, double a1, double a2) {}
    public double m_20186_() { return 0.0; }
    public float m_146909_() { return 0.0F; }
    public int m_19879_() { return 0; }
    public net.minecraft.world.item.ItemStack m_21205_() { return null; }
    public boolean m_20096_() { return false; }
    public boolean m_20069_() { return false; }
    public boolean m_6147_() { return false; }
    public boolean m_6117_() { return false; }
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return null; }
    public net.minecraft.world.InteractionHand m_7655_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public boolean m_5803_() { return false; }
    public net.minecraft.world.entity.Pose m_20089_() { return null; }
    public boolean m_20159_() { return false; }
    public boolean m_6047_() { return false; }
    public net.minecraft.world.item.ItemStack m_21211_() { return null; }
    public boolean m_20142_() { return false; }
    public float m_21223_() { return 0.0F; }
    public float m_21233_() { return 0.0F; }
    public int m_21234_() { return 0; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public boolean m_21255_() { return false; }
    public float m_21256_() { return 0.0F; }
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return null; }
    public float m_20998_(float a0) { return 0.0F; }
    public boolean m_6067_() { return false; }
    public net.minecraft.world.entity.LivingEntity m_21188_() { return null; }
    public net.minecraft.world.item.ItemStack m_21206_() { return null; }
    public void m_19983_(net.minecraft.world.item.ItemStack a0) {}
    public net.minecraft.network.chat.Component m_7755_() { return null; }

    public void m_6074_() {}
    public int m_21213_() { return 0; }
    public double m_20188_() { return 0.0; }
    public float m_20205_() { return 0.0F; }
    public int m_146904_() { return 0; }
    public float m_20206_() { return 0.0F; }
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public void m_147240_(double a0, double a1, double a2) {}
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return 0.0F; }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public void m_8127_() {}
    public void m_6021_(double a0, double a1, double a2) {}
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public void m_6853_(boolean a0) {}
    public int m_146903_() { return 0; }
    public int m_146907_() { return 0; }
    public boolean m_21224_() { return false; }
    public float m_264297_() { return 0.0F; }
    public float m_6080_() { return 0.0F; }
    public float m_146908_() { return 0.0F; }
    public boolean m_213877_() { return false; }
    public boolean m_142066_() { return false; }
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() { return null; }
    public boolean m_7998_(net.minecraft.world.entity.Entity a0, boolean a1) { return false; }
    public net.minecraft.world.entity.Entity m_20202_() { return null; }
    public net.minecraft.world.entity.LivingEntity m_21214_() { return null; }
    public void m_5634_(float a0) {}
    public java.util.List<net.minecraft.world.entity.Entity> m_20197_() { return java.util.List.of(); }
    public boolean m_8077_() { return false; }
    public com.mojang.brigadier.arguments.StringArgumentType m_7770_() { return null; }
    public long m_21252_() { return 0L; }
    public boolean m_20145_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean isAlive() { return false; }
    public int getId() { return 0; }
    public net.minecraft.world.phys.Vec3 getEyePosition() { return null; }
    public net.minecraft.world.entity.EntityType<?> getType() { return null; }
    public net.minecraft.world.phys.Vec3 position() { return null; }
    public net.minecraft.world.phys.Vec3 m_20318_(float a0) { return null; }
    public float getYHeadRot() { return 0.0F; }
    public float m_5675_(float a0) { return 0.0F; }
    public int m_5686_(float a0) { return 0; }
    public void m_146922_(float a0) {}
    public void m_146926_(float a0) {}
    public net.minecraft.network.syncher.SynchedEntityData getEntityData() { return null; }
    public void setPos(double a0, double a1, double a2) {}
    public void setYRot(float a0) {}
    public void setOnGround(boolean a0) {}
    public float getBbHeight() { return 0.0F; }
    public int m_20204_() { return 0; }
    public boolean m_20143_() { return false; }
    public boolean m_6069_() { return false; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public int m_21215_() { return 0; }
    public void m_21153_(float a0) {}
    public boolean m_142582_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_21335_(net.minecraft.world.entity.Entity a0) {}
    public void m_19970_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.Entity a1) {}
    public net.minecraft.sounds.SoundSource m_5720_() { return null; }
    public java.util.List<net.minecraft.world.item.ItemStack> m_6168_() { return null; }
    public boolean m_20365_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_5810_() {}
    public float m_6100_() { return 0.0F; }
    public void m_6593_(net.minecraft.network.chat.Component a0) {}
    public void m_20340_(boolean a0) {}
    public void m_20254_(int a0) {}
    public void m_21317_(int a0) {}
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public boolean m_20984_(double a0, int a1, double a2, boolean a3) { return false; }
    public void m_5616_(float a0) {}
    public void m_5618_(float a0) {}
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public boolean m_6144_() { return false; }
    public int m_21230_() { return 0; }
    public boolean m_6109_() { return false; }
    public void m_6034_(double a0, double a1, double a2) {}
    public net.minecraft.world.level.Level level() { return null; }
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot a0) { return null; }
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {}
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {}
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
    public void m_6027_(double a0, double a1, double a2) {}
    public void m_20874_(boolean a0) {}
    public void m_146762_(int a0) {}
    public net.minecraft.world.item.ItemStack m_32055_() { return null; }
    public double m_21133_(java.lang.Object a0) { return 0.0; }
    public net.minecraft.world.item.ItemStack getMainHandItem() { return null; }
    public net.minecraft.world.item.ItemStack getOffhandItem() { return null; }
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand a0) { return null; }
    public float distanceTo(net.minecraft.world.entity.monster.Monster a0) { return 0.0F; }
    public float distanceTo(net.minecraft.world.entity.Mob a0) { return 0.0F; }
    public float distanceTo(net.minecraft.world.entity.player.Player a0) { return 0.0F; }
    public float distanceTo(net.minecraft.world.entity.LivingEntity a0) { return 0.0F; }
    public java.util.UUID getUUID() { return null; }

    public boolean isCreative() { return false; }
    public java.util.List<net.minecraft.world.entity.Entity> getPassengers() { return null; }
    public boolean isFallFlying() { return false; }
    public double getX() { return 0.0; }
    public double getZ() { return 0.0; }
    public int m_204036_(java.lang.Object a0) { return 0; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public void m_21011_(net.minecraft.world.InteractionHand a0, boolean a1) {}
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return null; }
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public void m_21166_(net.minecraft.world.entity.EquipmentSlot a0) {}
    public void m_21190_(net.minecraft.world.InteractionHand a0) {}
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes a0) { return 0.0F; }
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor a0, net.minecraft.world.DifficultyInstance a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.world.entity.SpawnGroupData a3, net.minecraft.nbt.CompoundTag a4) { return null; }
    public void m_21557_(boolean a0) {}
    public void m_7292_(net.minecraft.world.effect.MobEffectInstance a0) {}
    public void m_6667_(net.minecraft.world.damagesource.DamageSource a0) {}
    /* end of members written from callers */
    public void m_5802_(net.minecraft.core.BlockPos a0) {}
    protected int f_20903_;
    protected int f_20934_;
}
