// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies; fire sets an entity in it on fire.
package net.minecraft.world.level.block;

public class BaseFireBlock extends net.minecraft.world.level.block.Block {
    /** entityInside: one not immune to fire burns a tick longer, and one that was not burning is set on fire for 8 seconds. */
    public void m_7892_(net.minecraft.world.level.block.state.BlockState a0, net.minecraft.world.level.Level a1, net.minecraft.core.BlockPos a2, net.minecraft.world.entity.Entity a3) {
        if (a3.m_5825_()) return;
        a3.m_7311_(a3.m_20094_() + 1);
        if (a3.m_20094_() == 0) a3.m_20254_(8);
    }
}
