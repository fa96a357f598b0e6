// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class BedBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_49440_ = null;
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_54117_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_49441_ = null;
    public BedBlock() {}
}
