// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class ChunkMap {
    public java.util.concurrent.CompletableFuture<java.util.Optional<?>> m_223454_(net.minecraft.world.level.ChunkPos a0) { return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.empty()); }
}
