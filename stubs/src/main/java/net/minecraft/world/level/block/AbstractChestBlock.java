// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class AbstractChestBlock<T> extends net.minecraft.world.level.block.Block {
    public AbstractChestBlock() {}
    public net.minecraft.world.MenuProvider m_7246_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.core.BlockPos a2) { return null; }
}
