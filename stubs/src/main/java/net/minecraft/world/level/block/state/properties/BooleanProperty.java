// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Boolean> {
    public BooleanProperty() {}
    public static net.minecraft.world.level.block.state.properties.BooleanProperty m_61465_(java.lang.String a0) { return null; }
}
