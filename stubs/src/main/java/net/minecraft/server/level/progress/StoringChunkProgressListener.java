// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level.progress;

public class StoringChunkProgressListener {
    public StoringChunkProgressListener() {}
    public float m_9674_() { return 0.0F; }
}
