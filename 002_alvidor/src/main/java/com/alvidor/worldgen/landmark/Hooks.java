package com.alvidor.worldgen.landmark;

import java.util.Map;

/**
 * Хуки процедурных площадок по имени, которое запись landmarks.json даёт в ключе {@code hook}.
 */
final class Hooks {

    private Hooks() {}

    /** Known hooks by id. None is defined yet, so every id reads as no hook. */
    private static final Map<String, LandmarkHook> BY_ID = Map.of();

    /** The hook under {@code id}, or {@code null} when there is none: the landmark is then drawn without one. */
    static LandmarkHook get(String id) {
        return BY_ID.get(id);
    }
}
