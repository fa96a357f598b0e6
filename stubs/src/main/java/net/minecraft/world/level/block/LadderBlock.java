// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class LadderBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54337_ = null;
    public LadderBlock() {}
}
