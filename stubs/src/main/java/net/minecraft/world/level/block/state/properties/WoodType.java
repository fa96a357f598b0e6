// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

public class WoodType {
    public WoodType() {}
    public WoodType(java.lang.String a0, net.minecraft.world.level.block.state.properties.BlockSetType a1) {}
    public static net.minecraft.world.level.block.state.properties.WoodType m_61844_(net.minecraft.world.level.block.state.properties.WoodType a0) { return null; }
}
