// Stand-in for Minecraft's DirectionalBlock (host class; no registry serves Minecraft): a block facing a direction; its state properties are real, each named after its field.
package net.minecraft.world.level.block;

public class DirectionalBlock {
    /* members written from the mod's callers */
    public DirectionalBlock() {}
    /* end of members written from callers */
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_52588_ = new net.minecraft.world.level.block.state.properties.DirectionProperty("f_52588_");
}
