// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
    public PlacedFeature() {}
    public net.minecraft.core.Holder<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> f_191775_() { return null; }
    public java.util.List<net.minecraft.world.level.levelgen.placement.PlacementModifier> f_191776_() { return null; }
}
