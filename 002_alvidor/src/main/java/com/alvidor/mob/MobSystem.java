package com.alvidor.mob;

import net.minecraft.server.level.ServerLevel;

/**
 * Системный поток (R05): одна обязанность сразу для всех мобов.
 * <p>
 * Контракт:
 * <ol>
 *   <li>{@link #prepare} — подготовить буферы под размер снимка до запуска
 *       рабочих потоков.</li>
 *   <li>{@link #think} — рабочие потоки по своим срезам: ТОЛЬКО читать снимок,
 *       ТОЛЬКО писать в буфер своей сущности (индекс i принадлежит одному потоку).</li>
 *   <li>{@link #apply} — перенести буферы в реальные компоненты мира.</li>
 * </ol>
 * Частоту задаёт система ({@link #everyTicks}), фазу — вызывающий: за проход
 * обрабатываются только индексы с {@code i % every == phase}.
 */
public interface MobSystem {
    /**
     * A system's buffers are indexed by snapshot position, so prepare, think and apply for one
     * phase must all work on the same snapshot. The slices given to think should together cover
     * [0, n).
     */
    String name();

    /** Период системы в тиках. */
    int everyTicks();

    /** Подготовка буферов под снимок. */
    void prepare(WorldSnapshot snap);

    /**
     * Рабочий поток. Обрабатывает i из [from, to), только те, что
     * {@code i % every == phase}. Мир не трогает — только снимок.
     */
    void think(WorldSnapshot snap, int from, int to, int phase, int every);

    /** Перенос результатов фазы в мир. */
    void apply(ServerLevel level, WorldSnapshot snap, int phase, int every);
}
