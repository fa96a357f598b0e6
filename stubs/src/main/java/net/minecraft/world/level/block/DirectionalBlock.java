// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class DirectionalBlock {
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_52588_ = null;
    public DirectionalBlock() {}
}
