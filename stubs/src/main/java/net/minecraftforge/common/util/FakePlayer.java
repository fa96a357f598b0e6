// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.util;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer() {}
    /** A player of this profile in the level, run by the server (no connection). */
    public FakePlayer(net.minecraft.server.level.ServerLevel a0, com.mojang.authlib.GameProfile a1) { super(a0.m_7654_(), a0, a1); }
}
