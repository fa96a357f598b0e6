// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class FireBlock {
    public static net.minecraft.world.level.block.state.properties.IntegerProperty f_53408_ = null;
    public FireBlock() {}
}
