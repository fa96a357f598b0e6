package com.alvidor.client.lod;

/**
 * Уровни детализации entity.
 *
 * <ul>
 *   <li>{@link #FULL} — полная модель.</li>
 *   <li>{@link #NO_LAYERS} — модель без дополнительных слоёв.</li>
 *   <li>{@link #CUBE} — без модели: простой куб {@link LodCubeRenderer}-ом.</li>
 * </ul>
 */
public enum LodTier {
    /**
     * Listed from most to least detailed.
     */
    FULL,
    NO_LAYERS,
    CUBE;
}
