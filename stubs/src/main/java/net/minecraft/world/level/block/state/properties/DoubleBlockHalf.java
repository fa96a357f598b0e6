// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
    public static net.minecraft.core.Direction LOWER = null;
    public static net.minecraft.core.Direction UPPER = null;
    public DoubleBlockHalf() {}
}
