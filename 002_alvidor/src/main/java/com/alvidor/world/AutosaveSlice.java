package com.alvidor.world;

import com.alvidor.AlviDor;

/**
 * Нарезает автосохранение на бюджетные срезы, чтобы оно не вставало стеной в один тик.
 *
 * <p>Включается только на выделенном сервере; отключается свойством
 * {@code -Dalvidor.autosaveSlice=false}.</p>
 */
public final class AutosaveSlice {
    private AutosaveSlice() {}

    /** Целевое время на тик. */
    public static final long BUDGET_NS = 1_200_000L;

    /**
     * Volatile, because it is set at server start and stop but read by whichever thread saves.
     */
    public static volatile boolean enabled;

    public static void onServerStarted(boolean dedicated) {
        // Только на выделенном сервере; свойство оставлено для отката.
        enabled = dedicated && !"false".equalsIgnoreCase(System.getProperty("alvidor.autosaveSlice"));
        AlviDor.LOGGER.warn("[autosave] нарезка автосохранения: {} (выделенный сервер: {})",
                enabled ? "ВКЛ" : "выкл", dedicated);
    }

    public static void onServerStopped() {
        enabled = false;
    }
}
