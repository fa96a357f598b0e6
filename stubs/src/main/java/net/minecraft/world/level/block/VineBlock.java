// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class VineBlock extends net.minecraft.world.level.block.Block {
    public VineBlock() {}
    public static net.minecraft.world.level.block.state.properties.BooleanProperty m_57883_(net.minecraft.core.Direction a0) { return null; }
}
