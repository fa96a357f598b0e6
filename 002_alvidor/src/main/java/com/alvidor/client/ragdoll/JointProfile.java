package com.alvidor.client.ragdoll;

import org.joml.Vector3f;

final class JointProfile {
    private JointProfile() {}

    /**
     * Roundish means the longest half-extent is at most 1.6 times the shortest; 0.3 against 0.2
     * gives 1.5.
     */
    static float[] limits(int depth, Vector3f half) {
        float hi = Math.max(half.x, Math.max(half.y, half.z));
        float lo = Math.min(half.x, Math.min(half.y, half.z));
        boolean roundish = hi <= lo * 1.6f;
        if (depth <= 1) return roundish ? new float[]{50f, 45f} : new float[]{40f, 85f};
        return roundish ? new float[]{30f, 40f} : new float[]{15f, 55f};
    }
}
