// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    public RotationSegment() {}
    public static int m_246374_(float a0) { return 0; }
}
