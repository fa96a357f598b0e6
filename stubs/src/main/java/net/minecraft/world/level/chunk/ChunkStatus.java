// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static java.lang.Object f_62326_ = null;
    public ChunkStatus() {}
}
