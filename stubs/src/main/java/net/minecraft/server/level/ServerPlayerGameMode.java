// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    public ServerPlayerGameMode() {}
    public net.minecraft.world.level.GameType m_9290_() { return null; }
    public boolean m_143473_(net.minecraft.world.level.GameType a0) { return false; }
    public boolean m_9280_(net.minecraft.core.BlockPos a0) { return false; }
}
