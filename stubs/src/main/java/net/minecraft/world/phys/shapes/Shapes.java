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
    /** joinIsNotEmpty: whether the shapes joined by the operation hold anything. */
    public static boolean m_83157_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.world.phys.shapes.VoxelShape a1, java.lang.Object a2) { return !m_83113_(a0, a1, a2).m_83281_(); }
    /* end of members written from callers */
    /** join: the shapes joined by the operation, cut at every box edge of either: each cell the operation keeps (by whether it is in each shape) is a box. */
    public static net.minecraft.world.phys.shapes.VoxelShape m_83113_(net.minecraft.world.phys.shapes.VoxelShape a0, net.minecraft.world.phys.shapes.VoxelShape a1, java.lang.Object a2) {
        java.util.List<net.minecraft.world.phys.AABB> all = new java.util.ArrayList<>(a0.m_83299_());
        all.addAll(a1.m_83299_());
        double[] xs = cuts(all, 0), ys = cuts(all, 1), zs = cuts(all, 2);
        java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
        for (int i = 1; i < xs.length; i++)
            for (int j = 1; j < ys.length; j++)
                for (int k = 1; k < zs.length; k++) {
                    double x = (xs[i - 1] + xs[i]) / 2, y = (ys[j - 1] + ys[j]) / 2, z = (zs[k - 1] + zs[k]) / 2;
                    if (((BooleanOp) a2).apply(holds(a0, x, y, z), holds(a1, x, y, z)))
                        boxes.add(new net.minecraft.world.phys.AABB(xs[i - 1], ys[j - 1], zs[k - 1], xs[i], ys[j], zs[k]));
                }
        return new VoxelShape(boxes);
    }

    private static double[] cuts(java.util.List<net.minecraft.world.phys.AABB> boxes, int axis) {
        java.util.TreeSet<Double> at = new java.util.TreeSet<>();
        for (net.minecraft.world.phys.AABB b : boxes) {
            at.add(axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_);
            at.add(axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_);
        }
        return at.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean holds(VoxelShape s, double x, double y, double z) {
        for (net.minecraft.world.phys.AABB b : s.m_83299_()) if (b.m_82393_(x, y, z)) return true;
        return false;
    }
}
