// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class CampfireBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_51227_ = null;
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_51228_ = null;
    public CampfireBlock() {}
}
