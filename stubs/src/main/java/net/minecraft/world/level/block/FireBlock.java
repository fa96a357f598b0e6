// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; the host's fire block (a BaseFireBlock).
package net.minecraft.world.level.block;

public class FireBlock extends net.minecraft.world.level.block.BaseFireBlock {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_53408_ = null;
    public FireBlock() {}
    protected boolean m_53428_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1) { return false; }
}
