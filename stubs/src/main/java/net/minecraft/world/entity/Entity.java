// Stand-in for Minecraft's Entity (host class; no registry serves Minecraft): any thing in the world.
package net.minecraft.world.entity;

public class Entity {
    /* members written from the mod's callers */
    public int f_19797_;
    public boolean f_19794_;
    public boolean f_19850_;
    public net.minecraft.network.syncher.SynchedEntityData f_19804_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19860_;
    public boolean f_19864_;
    public boolean f_19812_;
    public float f_20883_;
    public float f_20902_;
    public Entity(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {}
    protected Entity() {}
    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public float m_20206_() { return 0.0F; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public net.minecraft.world.phys.AABB m_6921_() { return null; }
    public int m_19879_() { return 0; }
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return 0.0F; }
    public java.util.UUID m_20148_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public double m_20188_() { return 0.0; }
    public float m_146908_() { return 0.0F; }
    public boolean m_20159_() { return false; }
    public boolean m_20160_() { return false; }
    public boolean m_142038_() { return false; }
    public boolean m_6060_() { return false; }
    protected void m_8097_() {}
    public void m_8119_() {}
    public boolean m_142391_() { return false; }
    protected void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    protected void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; }
    public boolean m_6087_() { return false; }
    public boolean m_20365_(net.minecraft.world.entity.Entity a0) { return false; }
    public boolean m_6094_() { return false; }
    public void m_146870_() {}
    public boolean m_213877_() { return false; }
    protected boolean m_7310_(net.minecraft.world.entity.Entity a0) { return false; }
    public boolean canRiderInteract() { return false; }
    public net.minecraft.world.phys.Vec3 m_7688_(net.minecraft.world.entity.LivingEntity a0) { return null; }
    public boolean m_20363_(net.minecraft.world.entity.Entity a0) { return false; }
    public java.util.List<net.minecraft.world.entity.Entity> m_20197_() { return java.util.List.of(); }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public boolean m_20096_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public net.minecraft.world.entity.Entity m_146895_() { return null; }
    public void m_8127_() {}
    public void onAddedToWorld() {}
    public void onRemovedFromWorld() {}
    public boolean m_5825_() { return false; }
    public void m_20331_(boolean a0) {}
    public boolean m_6084_() { return false; }
    public void m_6034_(double a0, double a1, double a2) {}
    public void m_146922_(float a0) {}
    public int m_146903_() { return 0; }
    public int m_146907_() { return 0; }
    public net.minecraft.world.phys.HitResult m_19907_(double a0, float a1, boolean a2) { return null; }
    public net.minecraft.world.phys.Vec3 m_20299_(float a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return null; }
    public boolean shouldRiderSit() { return false; }
    public double m_6048_() { return 0.0; }
    public void m_6021_(double a0, double a1, double a2) {}
    public net.minecraft.network.chat.Component m_7755_() { return null; }

    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public void m_5618_(float a0) {}
    public void m_5616_(float a0) {}
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public net.minecraft.world.phys.Vec3 m_20318_(float a0) { return null; }
    public net.minecraft.world.entity.EntityType<?> m_6095_() { return null; }
    public net.minecraft.world.entity.Entity m_20202_() { return null; }
    public float m_20205_() { return 0.0F; }
    public int getId() { return 0; }
    public double m_20192_() { return 0.0; }
    public float m_146909_() { return 0.0F; }
    public boolean m_20163_() { return false; }
    public float m_278726_() { return 0.0F; }
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public boolean m_6063_() { return false; }
    public boolean m_5829_() { return false; }
    public void m_20334_(double a0, double a1, double a2) {}
    public net.minecraft.nbt.CompoundTag m_19880_() { return null; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public void m_6453_(double a0, double a1, double a2, float a3, float a4, int a5, boolean a6) {}
    public void m_6853_(boolean a0) {}
    public void m_6541_(float a0, int a1) {}
    public void m_146926_(float a0) {}
    public boolean m_5833_() { return false; }
    public void m_7334_(net.minecraft.world.entity.LivingEntity a0) {}
    public net.minecraft.world.entity.Entity m_20201_() { return null; }
    public net.minecraft.server.MinecraftServer m_20194_() { return null; }
    public boolean m_20069_() { return false; }
    public double m_6143_() { return 0.0; }
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return null; }
    protected void m_19956_(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity.MoveFunction a1) {}
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason a0) {}
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public static net.minecraft.world.phys.Vec3 m_198894_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.phys.AABB a2, net.minecraft.server.level.ServerLevel a3, java.util.List a4) { return null; }
    public void m_6027_(double a0, double a1, double a2) {}
    public void m_6478_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1) {}
    public net.minecraft.world.entity.LivingEntity m_5448_() { return null; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public void m_7910_(float a0) {}
    public float m_6113_() { return 0.0F; }
    public java.lang.Object m_6703_(net.minecraft.world.entity.LivingEntity a0) { return null; }
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return null; }
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {}
    public net.minecraft.world.entity.Entity m_19749_() { return null; }
    public void m_21564_(float a0) {}
    public static class MoveFunction {
        public MoveFunction() {}
        public void m_20372_(net.minecraft.world.entity.Entity a0, double a1, double a2, double a3) {}
    }
    public static enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK;
    }
    public net.minecraft.world.entity.Entity.RemovalReason m_146911_() { return null; }
    public void setPos(double a0, double a1, double a2) {}
    /* end of members written from callers */
    // The entity's own tag of mod data, made on first use.
    private net.minecraft.nbt.CompoundTag persistentData;

    /** The entity's own tag of mod data. */
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new net.minecraft.nbt.CompoundTag();
        return persistentData;
    }
    public float f_19859_;
    public void m_20254_(int a0) {}
    public boolean m_20077_() { return false; }
    public boolean m_7337_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_20219_(net.minecraft.world.phys.Vec3 a0) {}
}
