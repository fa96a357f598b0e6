package com.alvidor.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиент: отметка ожидающего уклонения и короткая вспышка экрана
 * на 8 клиентских тиков.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientDodgeTracker {

    private ClientDodgeTracker() {}

    private static volatile boolean pending = false;
    private static int flashTick = 0;

    /** Помечаем, что уклонение ожидает обработки. */
    public static void setPending() {
        pending = true;
    }

    /** Возвращает и сбрасывает отметку pending. */
    public static boolean consumePending() {
        // Returns true once per setPending, then false until the next setPending.
        boolean v = pending;
        pending = false;
        return v;
    }

    /** Триггер визуальной вспышки. */
    public static void triggerFlash() {
        // Re-triggering restarts the flash at full strength; triggers do not add up.
        flashTick = 8;
    }

    /** Тик.  Уменьшает таймер вспышки. */
    public static void tick() {
        if (flashTick > 0) flashTick--;
    }

    /** Альфа вспышки 0..0.18. */
    public static float flashAlpha() {
        // Linear fade from 0.18 at 8 ticks down to 0. For example, 4 ticks left gives 0.09.
        return (flashTick / 8.0f) * 0.18f;
    }
}
