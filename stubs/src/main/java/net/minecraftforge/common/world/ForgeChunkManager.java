// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
    public ForgeChunkManager() {}
    public static void setForcedChunkLoadingCallback(java.lang.String a0, java.util.function.BiConsumer a1) {}
    public static void setForcedChunkLoadingCallback(java.lang.String a0, java.util.function.BiFunction a1) {}
    public static void forceChunk(net.minecraft.server.level.ServerLevel a0, java.lang.String a1, net.minecraft.core.BlockPos a2, int a3, int a4, boolean a5, boolean a6) {}
}
