// Stand-in for Minecraft's Shapes (host class; no registry serves Minecraft): makes block shapes out of boxes.
package net.minecraft.world.phys.shapes;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape();
    private static final VoxelShape BLOCK = new VoxelShape(java.util.List.of(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1)));

    public Shapes() {}
    /** The empty shape. */
    public static net.minecraft.world.phys.shapes.VoxelShape m_83040_() { return EMPTY; }
    /** The whole block (always the same shape: the mod compares it by identity). */
    public static net.minecraft.world.phys.shapes.VoxelShape m_83144_() { return BLOCK; }
    /** The shape of one box (the whole block's is the whole block, m_83144_). */
    public static net.minecraft.world.phys.shapes.VoxelShape m_83064_(java.lang.Object a0) { return BLOCK.m_83299_().get(0).equals(a0) ? BLOCK : new VoxelShape(java.util.List.of((net.minecraft.world.phys.AABB) a0)); }
    /** The union of the shapes. */
    public static net.minecraft.world.phys.shapes.VoxelShape m_83110_(java.lang.Object a0, java.lang.Object a1) { return or(a0, a1); }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83124_(java.lang.Object a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3) { return or(a0, a1, a2, a3); }
    public static net.minecraft.world.phys.shapes.VoxelShape m_83124_(java.lang.Object a0, java.lang.Object a1, java.lang.Object a2) { return or(a0, a1, a2); }

    private static VoxelShape or(Object... shapes) {
        java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
        for (Object s : shapes) {
            if (s instanceof VoxelShape v) boxes.addAll(v.m_83299_());
            else if (s instanceof VoxelShape[] vs) for (VoxelShape v : vs) boxes.addAll(v.m_83299_());
        }
        return new VoxelShape(boxes);
    }
    /* members written from the mod's callers */
    public static boolean m_83157_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.world.phys.shapes.VoxelShape a1, java.lang.Object a2) { return false; }
    /* end of members written from callers */
    /** The shapes joined by an operation: the operation is not modelled here, the first shape is kept. */
    public static net.minecraft.world.phys.shapes.VoxelShape m_83113_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.world.phys.shapes.VoxelShape a1, java.lang.Object a2) { return a0; }
}
