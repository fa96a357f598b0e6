// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource extends net.minecraft.util.RandomSource {
    public LegacyRandomSource() {}
    public LegacyRandomSource(long a0) {}
}
