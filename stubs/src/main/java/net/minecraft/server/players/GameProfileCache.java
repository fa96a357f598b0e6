// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.players;

public class GameProfileCache {
    public GameProfileCache() {}
    public java.util.Optional<com.mojang.authlib.GameProfile> m_11002_(java.util.UUID a0) { return null; }
}
