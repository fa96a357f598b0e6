// Stand-in for Minecraft's ServerPlayerGameMode (host class; no registry serves Minecraft): a player's game mode, survival (the server's default) until changed.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    private net.minecraft.world.level.GameType gameType = net.minecraft.world.level.GameType.SURVIVAL;
    public ServerPlayerGameMode() {}
    public net.minecraft.world.level.GameType m_9290_() { return gameType; }
    /** Changes the game mode; false when it already was that one. */
    public boolean m_143473_(net.minecraft.world.level.GameType a0) {
        if (a0 == gameType) return false;
        gameType = a0;
        return true;
    }
    public boolean m_9280_(net.minecraft.core.BlockPos a0) { return false; }
}
