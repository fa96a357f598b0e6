// Stand-in for Minecraft's BlockStateProperties (host class; no registry serves Minecraft): the shared block state properties, each a property named after its field.
package net.minecraft.world.level.block.state.properties;

// (the number properties take the host's ranges: rotation 0-15, age 0-4 and 0-3, moisture 0-7)
public class BlockStateProperties {
    /**
     * These fields are not final and each property's name is its field's name, unlike Minecraft,
     * where the shared properties are final fields with short names of their own, such as
     * "facing", which are also the keys in saved block states.
     */
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_61374_ = new DirectionProperty("f_61374_");
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("f_61401_", net.minecraft.world.level.block.state.properties.DoubleBlockHalf.class);
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_61446_ = BooleanProperty.m_61465_("f_61446_");
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_61390_ = IntegerProperty.m_61631_("f_61390_", 0, 15);
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_61362_ = BooleanProperty.m_61465_("f_61362_");
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_61391_ = EnumProperty.m_61587_("f_61391_", net.minecraft.world.level.block.state.properties.BedPart.class);
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_61448_ = BooleanProperty.m_61465_("f_61448_");
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction.Axis> f_61365_ = EnumProperty.m_61587_("f_61365_", net.minecraft.core.Direction.Axis.class);
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_222999_ = IntegerProperty.m_61631_("f_222999_", 0, 4);
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_61407_ = IntegerProperty.m_61631_("f_61407_", 0, 3);
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_61372_ = new DirectionProperty("f_61372_");
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.AttachFace> f_61376_ = EnumProperty.m_61587_("f_61376_", net.minecraft.world.level.block.state.properties.AttachFace.class);
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_61423_ = IntegerProperty.m_61631_("f_61423_", 0, 7);
    public BlockStateProperties() {}
}
