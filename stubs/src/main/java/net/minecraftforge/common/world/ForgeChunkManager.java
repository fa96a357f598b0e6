// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
    public ForgeChunkManager() {}
    public static void setForcedChunkLoadingCallback(java.lang.String a0, net.minecraftforge.common.world.ForgeChunkManager.LoadingValidationCallback a1) {}
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(net.minecraft.server.level.ServerLevel level, net.minecraftforge.common.world.ForgeChunkManager.TicketHelper helper);
    }
    public static class TicketHelper {
        public TicketHelper() {}
        public java.util.Map<net.minecraft.core.BlockPos, java.lang.Object> getBlockTickets() { return java.util.Map.of(); }
        public void removeAllTickets(net.minecraft.core.BlockPos a0) {}
    }
    public static void forceChunk(net.minecraft.server.level.ServerLevel a0, java.lang.String a1, net.minecraft.core.BlockPos a2, int a3, int a4, boolean a5, boolean a6) {}
}
