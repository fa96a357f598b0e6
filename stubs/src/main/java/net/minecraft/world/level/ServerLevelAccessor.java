// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level;

public interface ServerLevelAccessor {
    default java.lang.Object m_46791_() { return null; }
    default net.minecraft.server.level.ServerLevel m_6018_() { return null; }
    default net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos a0) { return null; }
    default int m_45517_(java.lang.Object a0, net.minecraft.core.BlockPos a1) { return 0; }
}
