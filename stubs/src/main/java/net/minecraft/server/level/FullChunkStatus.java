// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE,
    BLOCK_TICKING,
    ENTITY_TICKING;
}
