// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    /** The movement input (no key held). */
    public net.minecraft.client.player.Input f_108618_ = new net.minecraft.client.player.Input();
    public net.minecraft.client.multiplayer.ClientPacketListener f_108617_;
    /** The open menu: the player's own inventory menu while no other is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_ = f_36095_;
    public LocalPlayer() {}
    /** The player of this client, in its level. */
    public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) { super(level, profile); }

    /** Its passengers as the server sends them: its server copy's (the single player's client shares the server's entities). */
    public java.util.List<net.minecraft.world.entity.Entity> m_20197_() {
        net.minecraft.server.level.ServerPlayer copy = serverCopy();
        return copy != null ? copy.m_20197_() : super.m_20197_();
    }
    /** The vehicle it rides as the server sends it: its server copy's. */
    public net.minecraft.world.entity.Entity m_20202_() {
        net.minecraft.server.level.ServerPlayer copy = serverCopy();
        return copy != null ? copy.m_20202_() : super.m_20202_();
    }
    /** Its copy on the single player's server, if there is one. */
    private net.minecraft.server.level.ServerPlayer serverCopy() {
        net.minecraft.client.server.IntegratedServer server = net.minecraft.client.Minecraft.m_91087_().m_91092_();
        return server == null ? null : server.m_6846_().m_11259_(m_20148_());
    }
    /** This client moves its own player. */
    public boolean m_6109_() { return true; }
    /** isShiftKeyDown: as its movement input has it. */
    public boolean m_6144_() { return f_108618_.f_108573_; }
    /** hurt: the client's copy takes no hurt (its health follows the server's). */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    /**
     * aiStep: Forge's MovementInputUpdateEvent with the player and the input read from its keys this tick (its handlers
     * may change it); the sprint key sprints it going forward, until it stops going forward or runs into a wall; then the
     * living step moves it by that input (m_6140_) and by its motion. A jump pressed in the air, neither riding nor flying, starts
     * a glide on wings it may glide on, and tells the server.
     */
    private boolean wasJumping;
    public void m_8107_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MovementInputUpdateEvent(this, f_108618_));
        if (f_108618_.f_108572_ && !wasJumping && !m_20159_() && !m_150110_().f_35935_ && m_36319_() && f_108617_ != null)
            f_108617_.m_104910_().send(new net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket(net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.START_FALL_FLYING));
        wasJumping = f_108618_.f_108572_;
        boolean forward = f_108618_.f_108567_ >= 0.8F;
        if (forward && !m_20142_() && net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92091_.m_90857_()) m_6858_(true);
        else if (m_20142_() && (!forward || f_19862_)) m_6858_(false);
        super.m_8107_();
    }
    /** Its AI step: while the camera views from it, the move input is the movement input (across, forward, jump), at its movement speed. */
    protected void m_6140_() {
        if (net.minecraft.client.Minecraft.m_91087_().m_91288_() != this) return;
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        f_20899_ = f_108618_.f_108572_;
        m_7910_((float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_));
    }
    /** Closes the open menu, telling the server; the player's own inventory menu is the open one again. */
    public void m_6915_() {
        if (f_108617_ != null)
            f_108617_.m_104910_().send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(f_36096_.f_38840_));
        f_36096_ = f_36095_;
    }
    /** Asks the server to respawn this (dead) player. */
    public void m_7583_() {
        f_108617_.m_104910_().send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }
    /** The game mode the server gave this player. */
    public net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.SURVIVAL;
    public boolean m_5833_() { return gameMode == net.minecraft.world.level.GameType.SPECTATOR; }
    public boolean m_7500_() { return gameMode == net.minecraft.world.level.GameType.CREATIVE; }
    /** The permission level the server gave this player (an operator's is 4). */
    public int permissionLevel;
    /** Whether the server gave this player at least that permission level. */
    public boolean m_20310_(int a0) { return permissionLevel >= a0; }

}
