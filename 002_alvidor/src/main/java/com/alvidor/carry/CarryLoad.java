package com.alvidor.carry;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.weight.Burden;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Load a carried body puts on its carrier: anything that is not an animal
 *  counts as one human, an animal by its bounding-box volume relative to a
 *  human's. */
public final class CarryLoad {
    private CarryLoad() {}

    /** Bounding-box volume (width * width * height) of a human-sized body. */
    private static final float HUMAN_VOLUME = 0.648f;
    /** Animals at or below this load are small enough for the arms. */
    private static final float SMALL = 0.12f;
    public static final float OWN_ANIMAL_MAX = 12.0f;

    public static float weight(LivingEntity body) {
        if (!(body instanceof KenshiAnimalEntity)) return 1.0f;
        float w = body.m_20205_(), h = body.m_20206_();
        // A box 0.9 wide and 1.4 tall weighs 1.134 / 0.648 ≈ 1.75. The 0.02 floor keeps tiny or
        // zero boxes from weighing nothing.
        return Math.max(0.02f, w * w * h / HUMAN_VOLUME);
    }

    /** Small enough for the arms. */
    public static boolean small(LivingEntity body) {
        // Non-animals weigh 1 and are never small enough for the arms.
        return body instanceof KenshiAnimalEntity && weight(body) <= SMALL;
    }

    public static void carrierChanged(Entity body, int old, int now) {
        // Server only. A negative id means no carrier on that side.
        if (body.m_9236_().m_5776_() || old == now) return;
        // Both the old and the new carrier's burden must be recomputed.
        if (old >= 0 && body.m_9236_().m_6815_(old) instanceof LivingEntity o)
            Burden.dirty(o);
        if (now >= 0 && body.m_9236_().m_6815_(now) instanceof LivingEntity n)
            Burden.dirty(n);
    }
}
