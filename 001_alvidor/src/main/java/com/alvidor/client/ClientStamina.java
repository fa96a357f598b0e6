package com.alvidor.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентская выносливость: текущее значение и максимум, присланные сервером.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientStamina {

    private ClientStamina() {}

    private static float current = 100f;
    private static float max     = 100f;

    public static void apply(float cur, float cap) {
        current = cur;
        max = cap;
    }

    public static float current() { return current; }
    /**
     * The cap is at least 1, so frac never divides by zero or by a negative number.
     */
    public static float max()     { return Math.max(1f, max); }

    public static float frac() {
        // The result is clamped to 0..1 even if the server sends current above the cap.
        return Math.max(0f, Math.min(1f, current / max()));
    }

    /** Предикт клиента: вычитаем расход локально до прихода значения от сервера. */
    public static void predictSpend(float amount) {
        // The prediction floors at 0 and is overwritten by the next apply from the server.
        current = Math.max(0f, current - amount);
    }

    /** Сброс к значениям по умолчанию. */
    public static void reset() {
        max = 100f;
        current = 100f;
    }
}
