// Stand-in for Minecraft's EnumProperty (host class; no registry serves Minecraft): a block state property over an enum's constants.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> extends net.minecraft.world.level.block.state.properties.Property<T> {
    private final Class<T> type;

    public EnumProperty() { this("property", null); }

    protected EnumProperty(String name, Class<T> type) {
        super(name);
        this.type = type;
    }

    /** A property of that name over the constants of the enum class. */
    public static <T> net.minecraft.world.level.block.state.properties.EnumProperty<T> m_61587_(java.lang.String a0, java.lang.Class<T> a1) { return new EnumProperty<>(a0, a1); }

    @Override
    public Object firstValue() {
        T[] all = type == null ? null : type.getEnumConstants();
        return all == null || all.length == 0 ? null : all[0];
    }

    @Override
    public java.util.List<?> values() { return type == null || type.getEnumConstants() == null ? super.values() : java.util.List.of(type.getEnumConstants()); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
