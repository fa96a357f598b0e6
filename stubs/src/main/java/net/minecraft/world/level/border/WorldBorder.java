// Stand-in for Minecraft's world border (host class; no registry serves Minecraft): what ServerLevel.getWorldBorder() returns; no border limits anything here.
package net.minecraft.world.level.border;

public class WorldBorder {
    public WorldBorder() {}
    public boolean m_156093_(double a0, double a1) { return true; }
    /** isWithinBounds(BlockPos) */
    public boolean m_61937_(net.minecraft.core.BlockPos a0) { return true; }
    public boolean m_187566_(net.minecraft.world.entity.Entity a0, net.minecraft.world.phys.AABB a1) { return false; }
}
