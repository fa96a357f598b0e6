// Stand-in for Minecraft's ServerPlayerGameMode (host class; no registry serves Minecraft): a player's game mode, survival (the server's default) until changed,
// and the player's breaking of a block.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    private net.minecraft.world.level.GameType gameType = net.minecraft.world.level.GameType.SURVIVAL;
    /** The player whose game mode this is. */
    protected ServerPlayer f_9245_;
    public ServerPlayerGameMode() {}
    public ServerPlayerGameMode(ServerPlayer a0) { f_9245_ = a0; }
    public net.minecraft.world.level.GameType m_9290_() { return gameType; }
    /** Changes the game mode; false when it already was that one. */
    public boolean m_143473_(net.minecraft.world.level.GameType a0) {
        if (a0 == gameType) return false;
        gameType = a0;
        return true;
    }
    /**
     * destroyBlock: the player breaks the block there. Forge's BreakEvent first (a cancel keeps the block); then, outside
     * creative, the held item mines it (mineBlock: a blade wears); the block is told the player destroys it, it is removed,
     * its destroy runs and, outside creative, its drops fall (for the item as it was before mining). True when broken.
     */
    public boolean m_9280_(net.minecraft.core.BlockPos a0) {
        net.minecraft.world.level.Level level = f_9245_.m_9236_();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(a0);
        if (state.m_60795_() || !(level instanceof ServerLevel server)) return false;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(server, a0, state, f_9245_))) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(a0);
        net.minecraft.world.level.block.Block block = state.m_60734_();
        net.minecraft.world.item.ItemStack held = f_9245_.m_21205_(), tool = held.m_41777_();
        if (gameType != net.minecraft.world.level.GameType.CREATIVE) held.m_41686_(server, state, a0, f_9245_);
        block.m_5707_(level, a0, state, f_9245_);
        level.m_7471_(a0, false);
        if (!level.m_8055_(a0).m_60795_()) return false;
        block.m_6786_(level, a0, state);
        if (gameType != net.minecraft.world.level.GameType.CREATIVE) block.m_6240_(level, f_9245_, a0, state, blockEntity, tool);
        return true;
    }
}
