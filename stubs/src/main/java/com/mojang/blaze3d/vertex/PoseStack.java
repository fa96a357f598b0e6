// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; a stack of poses (position and normal matrices, JOML), nothing is drawn.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private final java.util.ArrayDeque<Pose> poses = new java.util.ArrayDeque<>();
    public PoseStack() { poses.addLast(new Pose()); }
    /** Pushes a copy of the current pose. */
    public void m_85836_() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(new org.joml.Matrix4f(last.pose), new org.joml.Matrix3f(last.normal)));
    }
    public void m_85837_(double a0, double a1, double a2) { m_252880_((float) a0, (float) a1, (float) a2); }
    /** Scales the pose; the normal matrix takes the inverse scale (only the sign for a uniform one). */
    public void m_85841_(float a0, float a1, float a2) {
        Pose last = poses.getLast();
        last.pose.scale(a0, a1, a2);
        if (a0 == a1 && a1 == a2) {
            if (a0 < 0.0F) last.normal.scale(-1.0F);
        } else {
            last.normal.scale(1.0F / a0, 1.0F / a1, 1.0F / a2);
        }
    }
    /** The current pose. */
    public com.mojang.blaze3d.vertex.PoseStack.Pose m_85850_() { return poses.getLast(); }
    public void m_85849_() { poses.removeLast(); }
    public void m_252781_(org.joml.Quaternionf a0) {
        Pose last = poses.getLast();
        last.pose.rotate(a0);
        last.normal.rotate(a0);
    }
    public void m_252880_(float a0, float a1, float a2) { poses.getLast().pose.translate(a0, a1, a2); }
    public void m_252931_(org.joml.Matrix4f a0) { poses.getLast().pose.mul(a0); }
    /** Resets the current pose to the identity. */
    public void m_166856_() {
        Pose last = poses.getLast();
        last.pose.identity();
        last.normal.identity();
    }
    public static class Pose {
        private final org.joml.Matrix4f pose;
        private final org.joml.Matrix3f normal;
        public Pose() { this(new org.joml.Matrix4f(), new org.joml.Matrix3f()); }
        Pose(org.joml.Matrix4f pose, org.joml.Matrix3f normal) { this.pose = pose; this.normal = normal; }
        /** The position matrix. */
        public org.joml.Matrix4f m_252922_() { return pose; }
        /** The normal matrix. */
        public org.joml.Matrix3f m_252943_() { return normal; }
    }
}
