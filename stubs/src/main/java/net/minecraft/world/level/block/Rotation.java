// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public enum Rotation {
    CLOCKWISE_90, COUNTERCLOCKWISE_90, CLOCKWISE_180, NONE;
    public net.minecraft.core.Direction m_55954_(net.minecraft.core.Direction a0) { return null; }
}
