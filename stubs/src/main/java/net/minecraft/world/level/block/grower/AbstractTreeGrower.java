// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.grower;

public class AbstractTreeGrower {
    public AbstractTreeGrower() {}
    protected net.minecraft.resources.ResourceKey m_213888_(net.minecraft.util.RandomSource a0, boolean a1) { return null; }
}
