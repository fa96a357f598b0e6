// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class Shapes {
    public Shapes() {}
    public static net.minecraft.world.phys.shapes.VoxelShape m_83040_() { return null; }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83144_() { return null; }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83110_(java.lang.Object a0, java.lang.Object a1) { return null; }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83124_(java.lang.Object a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3) { return null; }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83124_(java.lang.Object a0, java.lang.Object a1, java.lang.Object a2) { return null; }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83064_(java.lang.Object a0) { return null; }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83113_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.world.phys.shapes.VoxelShape a1, java.lang.Object a2) { return null; }
    public static boolean m_83157_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.world.phys.shapes.VoxelShape a1, java.lang.Object a2) { return false; }
}
