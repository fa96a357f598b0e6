// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    public PlayerInfo() {}
    public com.mojang.authlib.GameProfile m_105312_() { return null; }
}
