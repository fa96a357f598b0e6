// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> {
    public EnumProperty() {}
    public static net.minecraft.world.level.block.state.properties.EnumProperty<java.lang.Enum> m_61587_(java.lang.String a0, java.lang.Class a1) { return null; }
}
