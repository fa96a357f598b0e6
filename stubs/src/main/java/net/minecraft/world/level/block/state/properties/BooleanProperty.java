// Stand-in for Minecraft's BooleanProperty (host class; no registry serves Minecraft): a true/false block state property.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Boolean> {
    public BooleanProperty() {}

    protected BooleanProperty(String name) { super(name); }

    /** A property of that name. */
    public static net.minecraft.world.level.block.state.properties.BooleanProperty m_61465_(java.lang.String a0) { return new BooleanProperty(a0); }

    @Override
    public Object firstValue() { return Boolean.FALSE; }

    @Override
    public java.util.List<?> values() { return java.util.List.of(Boolean.FALSE, Boolean.TRUE); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
