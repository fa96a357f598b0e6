// Stand-in for Minecraft's Property (host class; no registry serves Minecraft): a named property of block states.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
    private final String name;

    public Property() { this("property"); }

    protected Property(String name) { this.name = name; }

    /** The value a block's first state has for this property. */
    public Object firstValue() { return null; }

    /** The values the property takes, the first one first. */
    public java.util.List<?> values() { return java.util.Collections.singletonList(firstValue()); }

    @Override
    public String toString() { return name; }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
