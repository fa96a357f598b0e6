// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    public boolean f_19862_;
    /** The movement input (no key held). */
    public net.minecraft.client.player.Input f_108618_ = new net.minecraft.client.player.Input();
    public net.minecraft.client.multiplayer.ClientPacketListener f_108617_;
    /** The open menu: the player's own inventory menu while no other is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_ = f_36095_;
    public LocalPlayer() {}
    /** The player of this client, in its level. */
    public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) { super(level, profile); }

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

    public int m_6062_() { return 0; }
    public int m_20146_() { return 0; }
    public boolean m_5842_() { return false; }
    public boolean m_21023_(java.lang.Object a0) { return false; }
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() { return null; }
}
