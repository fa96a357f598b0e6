// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    public VoxelShape() {}
    public boolean m_83281_() { return false; }
    public net.minecraft.world.phys.BlockHitResult m_83220_(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.core.BlockPos a2) { return null; }
    public java.util.List<net.minecraft.world.phys.AABB> m_83299_() { return null; }
    public net.minecraft.world.phys.shapes.VoxelShape m_83216_(int a0, int a1, int a2) { return null; }
    public double m_83259_(net.minecraft.core.Direction.Axis a0, net.minecraft.world.phys.AABB a1, double a2) { return 0.0; }
    public double m_83297_(net.minecraft.core.Direction.Axis a0) { return 0.0; }
    public int m_83290_(net.minecraft.core.Direction.Axis a0, double a1, double a2) { return 0; }
}
