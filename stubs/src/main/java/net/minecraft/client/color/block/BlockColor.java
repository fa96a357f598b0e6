// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.color.block;

public interface BlockColor {
    int m_92566_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.BlockAndTintGetter a1, net.minecraft.core.BlockPos a2, int a3);
}
