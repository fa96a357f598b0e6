// Stand-in for Minecraft's IntegerProperty (host class; no registry serves Minecraft): a whole-number block state property with a range.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Integer> {
    private final int min;
    private final int max;

    public IntegerProperty() { this("property", 0, 0); }

    protected IntegerProperty(String name, int min, int max) {
        super(name);
        this.min = min;
        this.max = max;
    }

    /** A property of that name taking min..max. */
    public static net.minecraft.world.level.block.state.properties.IntegerProperty m_61631_(java.lang.String a0, int a1, int a2) { return new IntegerProperty(a0, a1, a2); }

    @Override
    public Object firstValue() { return min; }

    @Override
    public java.util.List<?> values() { return getPossibleValues(); }
    /* members written from the mod's callers */
    /** The values, min to max. */
    public java.util.List<java.lang.Integer> getPossibleValues() { return java.util.stream.IntStream.rangeClosed(min, max).boxed().toList(); }
    /* end of members written from callers */
}
