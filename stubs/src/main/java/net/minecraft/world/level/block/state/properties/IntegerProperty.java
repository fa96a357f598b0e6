// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Integer> {
    public IntegerProperty() {}
    public static net.minecraft.world.level.block.state.properties.IntegerProperty m_61631_(java.lang.String a0, int a1, int a2) { return null; }
    public net.minecraft.nbt.ListTag getPossibleValues() { return null; }
}
