// Stand-in for Minecraft's WoodType (host class; no registry serves Minecraft): a kind of wood; registering one returns it.
package net.minecraft.world.level.block.state.properties;

public class WoodType {
    public WoodType() {}
    public WoodType(java.lang.String a0, net.minecraft.world.level.block.state.properties.BlockSetType a1) {}
    /** Registers the wood type and returns it. */
    public static net.minecraft.world.level.block.state.properties.WoodType m_61844_(net.minecraft.world.level.block.state.properties.WoodType a0) { return a0; }
}
