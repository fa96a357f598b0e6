// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.placement;

public class PlacementModifier {
    public PlacementModifier() {}
    public java.util.stream.Stream<net.minecraft.core.BlockPos> m_213676_(net.minecraft.world.level.levelgen.placement.PlacementContext a0, net.minecraft.util.RandomSource a1, net.minecraft.core.BlockPos a2) { return null; }
}
