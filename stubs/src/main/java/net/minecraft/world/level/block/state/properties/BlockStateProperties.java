// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_61374_ = null;
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_61401_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_61446_ = null;
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_61390_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_61362_ = null;
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_61391_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_61448_ = null;
    public static java.lang.Object HORIZONTAL_FACING = null;
    public static java.lang.Object FACING = null;
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction.Axis> f_61365_ = null;
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_222999_ = null;
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_61407_ = null;
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_61372_ = null;
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.AttachFace> f_61376_ = null;
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_61423_ = null;
    public BlockStateProperties() {}
}
