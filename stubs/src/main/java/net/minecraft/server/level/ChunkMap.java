// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class ChunkMap {
    net.minecraft.server.level.ServerLevel f_140133_;
    private it.unimi.dsi.fastutil.ints.Int2ObjectMap<?> f_140150_;
    private volatile it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<net.minecraft.server.level.ChunkHolder> f_140130_;
    private boolean m_198874_(net.minecraft.server.level.ChunkHolder a0) { return false; }
    public class TrackedEntity {
        net.minecraft.server.level.ServerEntity f_140471_;
        net.minecraft.world.entity.Entity f_140472_;
        private java.util.Set<net.minecraft.server.network.ServerPlayerConnection> f_140475_;
    }
    /** read: the chunk's data saved on disk; the stand-in keeps no chunks on disk, so none. */
    public java.util.concurrent.CompletableFuture<java.util.Optional<?>> m_223454_(net.minecraft.world.level.ChunkPos a0) { return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.empty()); }
}
