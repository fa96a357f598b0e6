// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.LocalPlayer {
    public float f_19859_;
    public float f_20886_;
    public float f_20883_;
    public float f_20884_;
    public float f_19860_;
    public RemotePlayer() {}
    public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel a0, com.mojang.authlib.GameProfile a1) {}
    public void m_5616_(float a0) {}
}
