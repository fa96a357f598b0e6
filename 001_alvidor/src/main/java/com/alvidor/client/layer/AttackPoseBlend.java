package com.alvidor.client.layer;

import net.minecraft.world.entity.LivingEntity;

/**
 * 0 = idle, 1 = attacking (while the entity is swinging).
 */
public final class AttackPoseBlend {
    /** Set by the weapon-placement tuner to preview the attack pose; null = live state. */
    private static Float forced = null;

    private AttackPoseBlend() {}

    /** Tuner preview: force the pose blend (0 idle … 1 attack). */
    public static void forcePreview(float value) { forced = value; }
    public static void clearPreview() { forced = null; }

    public static float get(LivingEntity entity) {
        // A forced preview value wins even when the entity is null, so the tuner can show the
        // attack pose without a live swing.
        if (forced != null) return forced;
        if (entity == null) return 0f;
        return entity.f_20911_ ? 1f : 0f;
    }
}
