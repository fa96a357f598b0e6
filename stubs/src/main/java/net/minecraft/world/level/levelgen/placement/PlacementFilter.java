// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.placement;

public class PlacementFilter extends net.minecraft.world.level.levelgen.placement.PlacementModifier {
    public static java.lang.Object CODEC = null;
    public PlacementFilter() {}
    protected boolean m_213917_(net.minecraft.world.level.levelgen.placement.PlacementContext a0, net.minecraft.util.RandomSource a1, net.minecraft.core.BlockPos a2) { return false; }
    public net.minecraft.world.level.levelgen.placement.PlacementModifierType<?> m_183327_() { return null; }
}
