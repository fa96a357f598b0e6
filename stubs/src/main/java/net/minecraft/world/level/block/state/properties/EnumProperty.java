// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> extends net.minecraft.world.level.block.state.properties.Property<T> {
    public EnumProperty() {}
    public static <T> net.minecraft.world.level.block.state.properties.EnumProperty<T> m_61587_(java.lang.String a0, java.lang.Class<T> a1) { return null; }
}
