package com.alvidor.worldgen.landmark;

/**
 * Хук процедурной площадки: вызывается до и после её отрисовки.
 */
public interface LandmarkHook {

    /**
     * Both hooks are no-ops by default; override only the one that is needed.
     */
    default void before(LandmarkCtx ctx, DataLandmark self) { }

    default void after(LandmarkCtx ctx, DataLandmark self) { }

    /**
     * Хук по имени из {@link Hooks}.
     */
    static LandmarkHook of(String id) {
        return Hooks.get(id);
    }

}
