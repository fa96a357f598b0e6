// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class DistanceManager {
    protected net.minecraft.server.level.ChunkHolder m_7316_(long a0) { return null; }
}
