// Stand-in for Minecraft's Mob (host class; no registry serves Minecraft): a living entity with a brain; its attribute builder is real.
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
    /* members written from the mod's callers */
    public float f_20900_;
    public float f_19859_;
    public net.minecraft.world.entity.ai.goal.GoalSelector f_21346_;
    public net.minecraft.world.entity.ai.goal.GoalSelector f_21345_;
    public Mob() {}
    public boolean m_21525_() { return false; }
    public net.minecraft.world.entity.EntityType<?> m_6095_() { return null; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public boolean m_6084_() { return false; }
    public net.minecraft.network.chat.Component m_7755_() { return null; }

    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public net.minecraft.world.entity.LivingEntity m_5448_() { return null; }
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {}
    public net.minecraft.world.entity.LivingEntity m_21188_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public net.minecraft.world.entity.ai.navigation.GroundPathNavigation m_21573_() { return null; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public net.minecraft.sounds.SoundSource m_5720_() { return null; }
    public java.util.UUID m_20148_() { return null; }
    public boolean m_6779_(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public void m_21557_(boolean a0) {}
    public net.minecraft.world.entity.Pose m_20089_() { return null; }
    public void m_6021_(double a0, double a1, double a2) {}
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public net.minecraft.server.MinecraftServer m_20194_() { return null; }
    public void m_146922_(float a0) {}
    public void m_146926_(float a0) {}
    public void m_7910_(float a0) {}
    public void m_6862_(boolean a0) {}
    public void m_6858_(boolean a0) {}
    public net.minecraft.world.item.ItemStack m_21205_() { return null; }
    public void m_7327_(net.minecraft.world.entity.LivingEntity a0) {}
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return null; }
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() { return null; }
    public void m_6210_() {}
    public net.minecraft.resources.ResourceLocation m_5743_() { return null; }
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public boolean m_21224_() { return false; }
    public void m_21153_(float a0) {}
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public float m_146908_() { return 0.0F; }
    public void m_21530_() {}
    public void m_6034_(double a0, double a1, double a2) {}
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public float m_20205_() { return 0.0F; }
    public void m_20334_(double a0, double a1, double a2) {}
    public float m_6100_() { return 0.0F; }
    public boolean m_21532_() { return false; }
    public boolean m_8077_() { return false; }
    public void m_146870_() {}
    public boolean m_213877_() { return false; }
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_20153_() {}
    public int m_19879_() { return 0; }
    public void m_8127_() {}
    public void m_5616_(float a0) {}
    public float getBbWidth() { return 0.0F; }
    public boolean isDeadOrDying() { return false; }
    public boolean isAlive() { return false; }
    public static net.minecraft.world.entity.EquipmentSlot m_147233_(net.minecraft.world.item.ItemStack a0) { return null; }
    public boolean m_20159_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public void m_20049_(java.lang.String a0) {}
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() { return null; }
    public float getStepHeight() { return 0.0F; }
    public int m_146903_() { return 0; }
    public int m_146904_() { return 0; }
    public int m_146907_() { return 0; }
    public float m_20206_() { return 0.0F; }
    public boolean m_20142_() { return false; }
    public net.minecraft.world.entity.Entity m_20202_() { return null; }
    public boolean m_6117_() { return false; }
    public void m_5810_() {}
    public void discard() {}
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return null; }
    public double m_21133_(java.lang.Object a0) { return 0.0; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor a0, net.minecraft.world.DifficultyInstance a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.world.entity.SpawnGroupData a3, net.minecraft.nbt.CompoundTag a4) { return null; }
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
    public void m_19998_(net.minecraft.world.item.Item a0) {}
    public java.lang.Object m_6688_() { return null; }
    public void m_6672_(net.minecraft.world.InteractionHand a0) {}
    public void m_6667_(net.minecraft.world.damagesource.DamageSource a0) {}
    public void m_7292_(net.minecraft.world.effect.MobEffectInstance a0) {}
    public net.minecraft.world.entity.Entity m_21524_() { return null; }
    /* end of members written from callers */
    /** A new attribute builder for a mob. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() { return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder(); }
}

