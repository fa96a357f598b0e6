// Stand-in for Minecraft's ServerPlayer (host class; no registry serves Minecraft): a player on the server side, made by the host's join in
// its server and level; its position is the entity's.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
    /* members written from the mod's callers */
    public int f_19797_;
    public float f_19789_;
    public net.minecraft.server.network.ServerPlayerConnection f_8906_;
    public net.minecraft.server.level.ServerPlayerGameMode f_8941_;
    public int f_8943_;
    public boolean f_19864_;
    public net.minecraft.world.inventory.AbstractContainerMenu f_36095_;
    public net.minecraft.server.MinecraftServer f_8924_;
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_;
    public int f_20916_;
    public boolean f_20911_;
    public float f_20883_;
    public float f_20885_;
    public ServerPlayer(net.minecraft.server.MinecraftServer a0, net.minecraft.server.level.ServerLevel a1, com.mojang.authlib.GameProfile a2) { super(a1, a2); this.f_8924_ = a0; }
    protected ServerPlayer() { this((GameProfile) null); }
    public int m_19879_() { return super.m_19879_(); }
    public net.minecraft.core.BlockPos m_20183_() { return super.m_20183_(); }
    public net.minecraft.server.level.ServerLevel m_284548_() { return (net.minecraft.server.level.ServerLevel) m_9236_(); }
    public java.util.UUID m_20148_() { return super.m_20148_(); }
    public boolean m_6084_() { return false; }
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return super.m_20270_(a0); }
    public net.minecraft.server.MinecraftServer m_20194_() { return f_8924_; }
    public boolean m_9232_() { return false; }
    public net.minecraft.network.chat.Component m_7755_() { return null; }

    public net.minecraft.world.level.Level m_9236_() { return super.m_9236_(); }
    public int m_146903_() { return super.m_146903_(); }
    public int m_146907_() { return super.m_146907_(); }
    public double m_20280_(java.lang.Object a0) { return super.m_20280_(a0); }
    public net.minecraft.world.phys.Vec3 m_20182_() { return super.m_20182_(); }
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public net.minecraft.world.phys.AABB m_20191_() { return super.m_20191_(); }
    public float m_146908_() { return 0.0F; }
    public double m_20185_() { return super.m_20185_(); }
    public double m_20189_() { return super.m_20189_(); }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public void m_6021_(double a0, double a1, double a2) { super.m_6021_(a0, a1, a2); }
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    public float m_146909_() { return 0.0F; }
    public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect a0) { return null; }

    public boolean m_21023_(net.minecraft.world.effect.MobEffect a0) { return false; }
    public void m_21195_(net.minecraft.world.effect.MobEffect a0) {}
    public double m_20186_() { return super.m_20186_(); }
    public double m_20275_(double a0, double a1, double a2) { return super.m_20275_(a0, a1, a2); }
    public void m_5796_() {}
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public void m_6034_(double a0, double a1, double a2) { super.m_6034_(a0, a1, a2); }
    public void m_6027_(double a0, double a1, double a2) { super.m_6027_(a0, a1, a2); }
    public void m_9015_(net.minecraft.server.level.ServerPlayer a0, boolean a1) {}
    public net.minecraft.world.item.ItemStack m_21205_() { return super.m_21205_(); }
    public boolean m_142582_(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public net.minecraft.util.RandomSource m_217043_() { return null; }
    public net.minecraft.world.item.ItemStack m_21206_() { return super.m_21206_(); }
    public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag a0) { return null; }
    public void m_20258_(net.minecraft.nbt.CompoundTag a0) {}
    public float m_21233_() { return 0.0F; }
    public net.minecraft.world.food.FoodData m_36324_() { return null; }
    public void m_20095_() {}
    public void m_21219_() {}
    public boolean m_20310_(int a0) { return false; }
    public net.minecraft.world.entity.Entity m_8954_() { return null; }
    public void m_9213_(net.minecraft.world.entity.Entity a0) {}
    /** teleportTo: to the position in the level; a player from another level leaves it and joins this one. */
    public void m_8999_(net.minecraft.server.level.ServerLevel a0, double a1, double a2, double a3, float a4, float a5) {
        if (a0 != m_9236_()) {
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel from) from.m_143261_(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(a0);
            a0.m_7967_(this);
        }
        m_7678_(a1, a2, a3, a4, a5);
    }
    public void m_6885_() {}
    public net.minecraft.commands.CommandSourceStack m_20203_() { return null; }
    public net.minecraft.core.Direction m_6350_() { return null; }
    public boolean m_21224_() { return false; }
    public void m_21153_(float a0) {}
    public void m_6915_() {}
    public void m_20334_(double a0, double a1, double a2) {}
    public double m_20188_() { return 0.0; }

    public net.minecraft.world.phys.Vec3 getDeltaMovement() { return null; }
    public boolean isCrouching() { return false; }
    public boolean isSwimming() { return false; }
    public boolean m_213877_() { return false; }
    public boolean m_264318_(net.minecraft.server.level.ServerLevel a0, double a1, double a2, double a3, java.util.Set<net.minecraft.world.entity.RelativeMovement> a4, float a5, float a6) { return false; }
    public void m_8119_() {}
    public void m_9240_() {}
    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public int m_20094_() { return 0; }
    public int m_20146_() { return 0; }
    public int m_6062_() { return 0; }
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_146870_() {}
    public void m_20260_(boolean a0) {}
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return null; }
    public void m_146922_(float a0) {}
    public void m_146926_(float a0) {}
    public void setPos(double a0, double a1, double a2) {}
    public net.minecraft.core.SectionPos m_8965_() { return null; }
    /** The root vehicle: as any entity's (the player itself when it rides nothing). */
    public net.minecraft.world.entity.Entity m_20201_() { return super.m_20201_(); }
    public net.minecraft.server.MinecraftServer getServer() { return f_8924_; }
    public com.mojang.authlib.GameProfile getGameProfile() { return m_36316_(); }
    public boolean hasPermissions(int a0) { return false; }
    public java.lang.Object getYRot() { return null; }
    public java.lang.Object getXRot() { return null; }
    public net.minecraft.world.level.Level level() { return m_9236_(); }
    public void openMenu(net.minecraft.world.MenuProvider a0) {}
    public void refreshDisplayName() {}
    public void refreshTabListName() {}
    public java.lang.String getLanguage() { return null; }

    public boolean m_36054_(net.minecraft.world.item.ItemStack a0) { return false; }
    public void m_150079_(net.minecraft.world.item.ItemStack a0) {}
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_143403_(net.minecraft.world.level.GameType a0) {}
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot a0) { return super.m_6844_(a0); }
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource a0) { return false; }
    public void m_20301_(int a0) {}
    public java.lang.Object m_36063_(net.minecraft.world.item.ItemStack a0) { return null; }
    public void m_6211_() {}
    public void teleportTo(net.minecraft.server.level.ServerLevel a0, double a1, int a2, double a3, java.lang.Object a4, java.lang.Object a5) {}
    public void displayClientMessage(net.minecraft.network.chat.Component a0, boolean a1) {}
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public void m_20124_(java.lang.Object a0) {}
    public void setPose(net.minecraft.world.entity.Pose a0) {}
    public java.lang.Object m_36157_(net.minecraft.world.entity.animal.horse.Horse a0, net.minecraft.world.InteractionHand a1) { return null; }
    public float m_36281_(net.minecraft.world.level.block.state.BlockState a0) { return 0.0F; }
    public java.lang.Object m_204029_(java.lang.Object a0) { return null; }
    public void sendSystemMessage(net.minecraft.network.chat.Component a0) {}
    public void m_6330_(java.lang.Object a0, net.minecraft.sounds.SoundSource a1, float a2, float a3) {}
    public void m_6667_(net.minecraft.world.damagesource.DamageSource a0) {}
    public int m_6643_() { return 0; }
    /* end of members written from callers */
}
