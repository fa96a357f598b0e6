// Stand-in for Minecraft's Monster (host class; no registry serves Minecraft): a hostile mob; its attribute builder is real.
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.PathfinderMob {
    /* members written from the mod's callers */
    public net.minecraft.world.phys.Vec3 f_19865_;
    public int f_20891_;
    public Monster() {}
    public Monster(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }

    public void m_20242_(boolean a0) {}
    public boolean m_142582_(net.minecraft.world.entity.LivingEntity a0) { return super.m_142582_(a0); }
    public double m_6049_() { return 0.0; }
    /**
     * The drop chance for the slot is ignored here, while Minecraft's Mob stores it for each slot.
     */
    public void m_21409_(net.minecraft.world.entity.EquipmentSlot a0, float a1) {}
    public void m_20260_(boolean a0) {}
    public void m_21446_(net.minecraft.core.BlockPos a0, int a1) {}
    public net.minecraft.world.damagesource.DamageSource m_21225_() { return null; }
    public void m_8032_() {}
    public void m_6043_() {}
    /**
     * This gives a fixed ambient-sound interval of 0, where Minecraft's Mob gives 80 ticks.
     */
    public int m_8100_() { return 0; }
    public void m_21455_(boolean a0, boolean a1) {}
    public boolean m_6573_(net.minecraft.world.entity.player.Player a0) { return false; }
    public void m_7822_(byte a0) {}
    public float m_6134_() { return 0.0F; }
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource a0) { return null; }
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    /**
     * This gives a fixed sound volume of 0, where Minecraft's LivingEntity gives 1.
     */
    protected float m_6121_() { return 0.0F; }
    protected void m_7355_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) {}
    public int m_8085_() { return 0; }
    protected net.minecraft.world.entity.ai.control.BodyRotationControl m_7560_() { return null; }
    public boolean m_6785_(double a0) { return false; }
    protected boolean m_6107_() { return false; }
    /** isLeftHanded / setLeftHanded, and the main arm that follows it. */
    private boolean leftHanded;
    public boolean m_21526_() { return leftHanded; }
    public void m_21559_(boolean a0) { leftHanded = a0; }
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return leftHanded ? net.minecraft.world.entity.HumanoidArm.LEFT : net.minecraft.world.entity.HumanoidArm.RIGHT; }
    public boolean m_5830_() { return false; }
    public boolean m_8028_() { return false; }
    protected void m_267689_(float a0) {}
    public void m_8107_() { super.m_8107_(); }
    protected void m_213945_(net.minecraft.util.RandomSource a0, net.minecraft.world.DifficultyInstance a1) {}
    public boolean m_7066_(net.minecraft.world.item.ItemStack a0) { return false; }
    protected void m_6138_() {}
    public void m_146872_() {}
    protected void m_8024_() { super.m_8024_(); }
    public boolean m_146886_() { return false; }
    public void m_146915_(boolean a0) {}
    public boolean m_20068_() { return false; }
    public void m_21053_(net.minecraft.world.entity.item.ItemEntity a0) {}
    public void m_7938_(net.minecraft.world.entity.item.ItemEntity a0, int a1) {}
    public void m_19920_(float a0, net.minecraft.world.phys.Vec3 a1) {}
    public boolean m_6914_(net.minecraft.server.level.ServerLevel a0) { return false; }

    public java.lang.Object m_7307_(net.minecraft.world.entity.LivingEntity a0) { return null; }
    public boolean m_6097_() { return false; }
    public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance a0) { return false; }
    public void saveAsPassenger(net.minecraft.nbt.CompoundTag a0) {}
    public void setPersistenceRequired() {}
    public java.lang.String getName() { return null; }
    public java.lang.Object m_5446_() { return null; }
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor a0, net.minecraft.world.phys.Vec3 a1) {}
    /* end of members written from callers */
    /** A new attribute builder for a monster. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() { return new net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder(); }
}
