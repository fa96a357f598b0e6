// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
    public static net.minecraft.world.level.block.state.properties.ChestType LEFT = null;
    public static net.minecraft.core.Direction SINGLE = null;
    public static java.lang.Object RIGHT = null;
    public ChestType() {}
}
