// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core.particles;

public class BlockParticleOption {
    public BlockParticleOption() {}
    public BlockParticleOption(java.lang.Object a0, net.minecraft.world.level.block.state.BlockState a1) {}
}
