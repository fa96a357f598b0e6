// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock {
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_154009_ = null;
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DripstoneThickness> f_154010_ = null;
    public PointedDripstoneBlock() {}
}
