// Stand-in for Minecraft's VoxelShape (host class; no registry serves Minecraft): a block's shape, kept as the boxes it is made of.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final java.util.List<net.minecraft.world.phys.AABB> boxes;

    public VoxelShape() { this(java.util.List.of()); }

    /** The shape made of these boxes. */
    public VoxelShape(java.util.List<net.minecraft.world.phys.AABB> boxes) { this.boxes = java.util.List.copyOf(boxes); }

    /** Whether the shape has no box. */
    public boolean m_83281_() { return boxes.isEmpty(); }
    /** The boxes of the shape. */
    public java.util.List<net.minecraft.world.phys.AABB> m_83299_() { return boxes; }
    /** The shape moved by the offset. */
    public net.minecraft.world.phys.shapes.VoxelShape m_83216_(int a0, int a1, int a2) {
        java.util.List<net.minecraft.world.phys.AABB> out = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.AABB b : boxes) out.add(b.m_82386_(a0, a1, a2));
        return new VoxelShape(out);
    }
    /** The highest coordinate along the axis (0 for an empty shape). */
    public double m_83297_(net.minecraft.core.Direction.Axis a0) {
        double max = boxes.isEmpty() ? 0.0 : Double.NEGATIVE_INFINITY;
        for (net.minecraft.world.phys.AABB b : boxes)
            max = Math.max(max, a0 == net.minecraft.core.Direction.Axis.X ? b.f_82291_ : a0 == net.minecraft.core.Direction.Axis.Y ? b.f_82292_ : b.f_82293_);
        return max;
    }
    /* members written from the mod's callers */
    public net.minecraft.world.phys.BlockHitResult m_83220_(net.minecraft.world.phys.Vec3 a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.core.BlockPos a2) { return null; }
    /** collide: how far the box can move along the axis, up to a2 (either sign), before it meets a box of the shape. */
    public double m_83259_(net.minecraft.core.Direction.Axis a0, net.minecraft.world.phys.AABB a1, double a2) {
        int axis = a0 == net.minecraft.core.Direction.Axis.X ? 0 : a0 == net.minecraft.core.Direction.Axis.Y ? 1 : 2;
        double[] box = {a1.f_82288_, a1.f_82289_, a1.f_82290_, a1.f_82291_, a1.f_82292_, a1.f_82293_};
        for (net.minecraft.world.phys.AABB b : boxes) {
            if (Math.abs(a2) < 1.0E-7) return 0.0;
            double[] s = {b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_};
            boolean across = true;
            for (int i = 0; i < 3; i++) if (i != axis && (s[i] >= box[i + 3] - 1.0E-7 || s[i + 3] <= box[i] + 1.0E-7)) across = false;
            if (!across) continue;
            if (a2 > 0 && s[axis] >= box[axis + 3] - 1.0E-7) a2 = Math.min(a2, s[axis] - box[axis + 3]);
            else if (a2 < 0 && s[axis + 3] <= box[axis] + 1.0E-7) a2 = Math.max(a2, s[axis + 3] - box[axis]);
        }
        return a2;
    }
    public int m_83290_(net.minecraft.core.Direction.Axis a0, double a1, double a2) { return 0; }
    /* end of members written from callers */
}
