// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class Half {
    public static net.minecraft.core.Direction BOTTOM = null;
    public static java.lang.Object TOP = null;
    public Half() {}
}
