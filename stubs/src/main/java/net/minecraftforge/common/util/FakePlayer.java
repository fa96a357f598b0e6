// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.util;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public float f_19789_;
    public FakePlayer() {}
    public FakePlayer(net.minecraft.server.level.ServerLevel a0, com.mojang.authlib.GameProfile a1) {}
    public void m_6858_(boolean a0) {}
}
