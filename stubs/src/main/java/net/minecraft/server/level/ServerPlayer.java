// Stand-in for Minecraft's ServerPlayer (host class; no registry serves Minecraft): a player on the server side, made by the host's join in
// its server and level; its position is the entity's; it has a game mode (survival until changed), the permission level of its profile
// (an operator's is 4), a command source of its own, and the messages it is sent are also printed on the server's console.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
    /* members written from the mod's callers */
    public net.minecraft.server.network.ServerPlayerConnection f_8906_;
    public net.minecraft.server.level.ServerPlayerGameMode f_8941_ = new net.minecraft.server.level.ServerPlayerGameMode(this);
    public int f_8943_;
    public net.minecraft.server.MinecraftServer f_8924_;
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_ = f_36095_;
    public ServerPlayer(net.minecraft.server.MinecraftServer a0, net.minecraft.server.level.ServerLevel a1, com.mojang.authlib.GameProfile a2) { super(a1, a2); this.f_8924_ = a0; }
    protected ServerPlayer() { this((GameProfile) null); }
    public int m_19879_() { return super.m_19879_(); }
    public net.minecraft.core.BlockPos m_20183_() { return super.m_20183_(); }
    public net.minecraft.server.level.ServerLevel m_284548_() { return (net.minecraft.server.level.ServerLevel) m_9236_(); }
    public java.util.UUID m_20148_() { return super.m_20148_(); }
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return super.m_20270_(a0); }
    public net.minecraft.server.MinecraftServer m_20194_() { return f_8924_; }
    public boolean m_9232_() { return false; }

    public net.minecraft.world.level.Level m_9236_() { return super.m_9236_(); }
    public int m_146903_() { return super.m_146903_(); }
    public int m_146907_() { return super.m_146907_(); }
    public double m_20280_(java.lang.Object a0) { return super.m_20280_(a0); }
    public net.minecraft.world.phys.Vec3 m_20182_() { return super.m_20182_(); }
    public net.minecraft.world.phys.AABB m_20191_() { return super.m_20191_(); }
    public double m_20185_() { return super.m_20185_(); }
    public double m_20189_() { return super.m_20189_(); }
    public void m_6021_(double a0, double a1, double a2) { super.m_6021_(a0, a1, a2); }
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    public double m_20186_() { return super.m_20186_(); }
    public double m_20275_(double a0, double a1, double a2) { return super.m_20275_(a0, a1, a2); }
    public void m_6034_(double a0, double a1, double a2) { super.m_6034_(a0, a1, a2); }
    public void m_6027_(double a0, double a1, double a2) { super.m_6027_(a0, a1, a2); }
    /** restoreFrom: the new player (after a respawn) takes over Forge's persisted part of the old one's data ("PlayerPersisted"). */
    public void m_9015_(net.minecraft.server.level.ServerPlayer a0, boolean a1) {
        if (a0.getPersistentData().m_128441_("PlayerPersisted")) getPersistentData().m_128365_("PlayerPersisted", a0.getPersistentData().m_128423_("PlayerPersisted").m_6426_());
    }
    public net.minecraft.world.item.ItemStack m_21205_() { return super.m_21205_(); }
    public net.minecraft.world.item.ItemStack m_21206_() { return super.m_21206_(); }
    /** Whether the player has the permission level: its profile's on the server (an operator's is 4). */
    public boolean m_20310_(int a0) { return f_8924_ != null && f_8924_.getProfilePermissions(m_36316_()) >= a0; }
    /** The camera: the player itself until another is set. */
    public net.minecraft.world.entity.Entity m_8954_() { return camera == null ? this : camera; }
    public void m_9213_(net.minecraft.world.entity.Entity a0) { camera = a0; }
    private net.minecraft.world.entity.Entity camera;
    /**
     * Teleports the player to the position and rotation; into another level, the old one lets it go and the new one takes
     * it, then Forge's PlayerChangedDimensionEvent is posted.
     */
    public void m_8999_(net.minecraft.server.level.ServerLevel a0, double a1, double a2, double a3, float a4, float a5) {
        net.minecraft.world.level.Level from = m_9236_();
        if (a0 != from) {
            if (from != null) from.m_143261_(this, net.minecraft.world.entity.Entity.RemovalReason.CHANGED_DIMENSION);
            setLevel(a0);
            m_146912_();
            a0.m_7967_(this);
        }
        m_7678_(a1, a2, a3, a4, a5);
        if (a0 != from && from != null) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), a0.m_46472_()));
    }
    public void m_6885_() {}
    /** The player's command source: at the player, with its permission level; the feedback is sent to the player. */
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        ServerPlayer self = this;
        net.minecraft.commands.CommandSource source = new net.minecraft.commands.CommandSource() {
            @Override public void m_213846_(net.minecraft.network.chat.Component message) { self.m_213846_(message); }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return true; }
        };
        return new net.minecraft.commands.CommandSourceStack(source, m_20182_(), f_8924_ == null ? 0 : f_8924_.getProfilePermissions(m_36316_()), f_8924_, this);
    }
    /** The direction the player faces, on the level. */
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(m_146908_()); }
    /** Closes the open menu: it is told it closes, Forge's PlayerContainerEvent.Close, and the player's own inventory menu is the open one again. */
    public void m_6915_() {
        f_36096_.m_6877_(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
    }
    /** Opens the provider's menu as the player's open one (a menu open before closes first). */
    public void m_5893_(java.lang.Object a0) {
        if (f_36096_ != f_36095_) m_6915_();
        net.minecraftforge.network.NetworkHooks.openScreen(this, (net.minecraft.world.MenuProvider) a0);
    }
    /** A tick, as the player's; first an open menu that no longer lets the player use it closes. */
    public void m_8119_() {
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
        super.m_8119_();
    }

    /** teleportTo: the player, off any vehicle, is teleported there (m_8999_), its head turned with it. */
    public boolean m_264318_(net.minecraft.server.level.ServerLevel a0, double a1, double a2, double a3, java.util.Set<net.minecraft.world.entity.RelativeMovement> a4, float a5, float a6) {
        m_8127_();
        m_8999_(a0, a1, a2, a3, a5, Math.max(-90.0F, Math.min(90.0F, a6)));
        m_5616_(a5);
        return true;
    }
    public void m_9240_() {}
    /**
     * doCheckFallDamage: the server's handling of a move its client reports (the height it changed by, whether it ended
     * on the ground): it stands on the ground as the client says, and the fall is counted on the block under its feet
     * (a landing takes the fall, m_7840_).
     */
    public void doCheckFallDamage(double a0, boolean a1) {
        net.minecraft.core.BlockPos on = net.minecraft.core.BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_());
        m_6853_(a1);
        m_7840_(a0, a1, m_9236_().m_8055_(on), on);
    }
    /** Holds the sneak key down (or lets go). */
    public void m_20260_(boolean a0) { shiftKeyDown = a0; }
    private boolean shiftKeyDown;
    public boolean m_6144_() { return shiftKeyDown; }
    /** rideTick: a player who sneaks gets off (and stops sneaking); else as any passenger. */
    public void m_6083_() {
        if (shiftKeyDown && m_20159_()) {
            m_8127_();
            shiftKeyDown = false;
        } else super.m_6083_();
    }
    public net.minecraft.core.SectionPos m_8965_() { return null; }
    /** The root vehicle: as any entity's (the player itself when it rides nothing). */
    public net.minecraft.world.entity.Entity m_20201_() { return super.m_20201_(); }
    public net.minecraft.server.MinecraftServer getServer() { return f_8924_; }
    public com.mojang.authlib.GameProfile getGameProfile() { return m_36316_(); }
    public boolean hasPermissions(int a0) { return m_20310_(a0); }
    public java.lang.Object getYRot() { return m_146908_(); }
    public java.lang.Object getXRot() { return m_146909_(); }
    public net.minecraft.world.level.Level level() { return m_9236_(); }
    public void refreshDisplayName() {}
    public void refreshTabListName() {}
    /** The client's language: the game's default. */
    public java.lang.String getLanguage() { return "en_us"; }

    public boolean m_36054_(net.minecraft.world.item.ItemStack a0) { return false; }
    public void m_150079_(net.minecraft.world.item.ItemStack a0) {}
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    /** Sets the game mode. */
    public void m_143403_(net.minecraft.world.level.GameType a0) { f_8941_.m_143473_(a0); }
    /** isInvulnerableTo: as an entity, and a creative or spectator player's abilities make her invulnerable too (not to /kill or the void). */
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource a0) { return super.m_6673_(a0) || (m_7500_() || m_5833_()) && !a0.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_); }
    public java.lang.Object m_36063_(net.minecraft.world.item.ItemStack a0) { return null; }
    public void m_6211_() {}
    public void sendSystemMessage(net.minecraft.network.chat.Component a0) { m_213846_(a0); }
    public void m_6330_(java.lang.Object a0, net.minecraft.sounds.SoundSource a1, float a2, float a3) {}
    public int m_6643_() { return 0; }
    /* end of members written from callers */

    /** A message to the player: kept with its messages, and printed on the server's console. */
    public void m_213846_(net.minecraft.network.chat.Component a0) {
        super.m_213846_(a0);
        if (f_8924_ != null) f_8924_.m_213846_(net.minecraft.network.chat.Component.m_237113_("[to " + m_36316_().getName() + "] " + a0.getString()));
    }

    /** Creative and spectator: the game mode's. */
    public boolean m_7500_() { return f_8941_.m_9290_() == net.minecraft.world.level.GameType.CREATIVE; }
    public boolean m_5833_() { return f_8941_.m_9290_() == net.minecraft.world.level.GameType.SPECTATOR; }
}
