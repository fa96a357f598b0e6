// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class ChunkHolder {
    net.minecraft.world.level.ChunkPos f_140009_;
    public ChunkHolder() {}
    public int m_140093_() { return 0; }
    public static class ChunkLoadingFailure {
    }
}
