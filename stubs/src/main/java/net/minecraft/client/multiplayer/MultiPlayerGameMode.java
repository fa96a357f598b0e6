// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    public MultiPlayerGameMode() {}
    /** The block the player is breaking (none: null) and the share of it broken so far, kept by the client's held attack. */
    public net.minecraft.core.BlockPos destroying;
    public float destroyProgress;
    /** isDestroying: a block is being broken. */
    public boolean m_105296_() { return destroying != null; }
    public net.minecraft.world.level.GameType m_105295_() { return null; }
    public net.minecraft.world.InteractionResult m_233732_(net.minecraft.client.player.LocalPlayer a0, net.minecraft.world.InteractionHand a1, net.minecraft.world.phys.BlockHitResult a2) { return null; }
    /** handleInventoryMouseClick: a click on a slot of the player's open menu (that container id) acts on the client's copy, and goes to the server. */
    public void m_171799_(int a0, int a1, int a2, net.minecraft.world.inventory.ClickType a3, net.minecraft.world.entity.player.Player a4) {
        net.minecraft.client.player.LocalPlayer p = (net.minecraft.client.player.LocalPlayer) a4;
        if (p.f_36096_.f_38840_ != a0) return;
        p.f_36096_.m_150399_(a1, a2, a3, p);
        p.f_108617_.m_104910_().send(new net.minecraft.network.protocol.game.ServerboundContainerClickPacket(a0, a1, a2, a3));
    }
    /** handleInventoryButtonClick: a click on a button of the player's open menu (that container id) goes to the server. */
    public void m_105208_(int a0, int a1) {
        net.minecraft.client.Minecraft.m_91087_().f_91074_.f_108617_.m_104910_().send(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(a0, a1));
    }
}
