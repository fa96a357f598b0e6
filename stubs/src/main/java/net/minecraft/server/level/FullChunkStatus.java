// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class FullChunkStatus {
    public static net.minecraft.server.level.FullChunkStatus INACCESSIBLE = null;
    public static net.minecraft.server.level.FullChunkStatus ENTITY_TICKING = null;
    public static net.minecraft.server.level.FullChunkStatus BLOCK_TICKING = null;
    public FullChunkStatus() {}
}
