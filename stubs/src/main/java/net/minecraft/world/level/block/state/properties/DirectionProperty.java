// Stand-in for Minecraft's DirectionProperty (host class; no registry serves Minecraft): a block state property over directions.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty extends net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> {
    public DirectionProperty() { this("facing"); }

    /** A property of that name over the directions. */
    public DirectionProperty(String name) { super(name, net.minecraft.core.Direction.class); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
