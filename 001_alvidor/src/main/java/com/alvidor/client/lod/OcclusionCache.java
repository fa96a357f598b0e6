package com.alvidor.client.lod;

import java.util.HashMap;
import java.util.Map;

/**
 * Кэш результатов occlusion-теста для LOD-рендера:
 * <ul>
 *   <li>{@link Decision#TRACE} — свежего результата нет: рендерер должен сделать трассу
 *       (сколько ещё можно в этом кадре — см. {@link #budgetLeft()}).</li>
 *   <li>{@link Decision#HIDDEN} — по свежему результату entity за блоком, рендер можно пропустить
 *       до истечения TTL.</li>
 *   <li>{@link Decision#VISIBLE} — было видно (или бюджет трасс в этом кадре исчерпан),
 *       рендерим как обычно.</li>
 * </ul>
 *
 * <p>Результат живёт {@code TTL_TICKS} тиков (~0.5 сек), потом трасса делается заново,
 * так что ставший видимым entity не остаётся скрытым надолго.
 *
 * <p><b>Не потокобезопасен.</b>
 */
public final class OcclusionCache {

    public enum Decision { VISIBLE, HIDDEN, TRACE }

    /** Жёсткий лимит трасс за кадр. */
    public static final int BUDGET_PER_FRAME = 12;

    /** TTL результата в тиках. */
    public static final int TTL_TICKS = 10;

    /** Hard-cap на размер map, чтобы устаревшие записи не копились бесконечно. */
    public static final int MAX_ENTRIES = 4096;

    /**
     * Keyed by entity id. The flag is 0 for hidden and 1 for visible. A record counts as fresh
     * while gameTick < expiresAtTick.
     */
    private final Map<Integer, long[]> seen = new HashMap<>();     // [visibilityFlag, expiresAtTick]
    private int budget = BUDGET_PER_FRAME;
    private int hiddenThisFrame; // для дебаг-вывода
    private int hiddenLastFrame;

    // ── Cycle ───────────────────────────────────────────────────────────────

    /** Начало кадра: сброс бюджета и счётчиков. */
    public void frameStart() {
        budget = BUDGET_PER_FRAME;
        hiddenLastFrame = hiddenThisFrame;
        hiddenThisFrame = 0;
        // Cap на размер — иначе ушедшие entity в stale-кеше будут копиться бесконечно.
        if (seen.size() > MAX_ENTRIES) seen.clear();
    }

    // ── API ─────────────────────────────────────────────────────────────────

    /**
     * @return действие для рендерера: {@link Decision#TRACE} тратит единицу бюджета.
     *         Если вернёт {@link Decision#HIDDEN}, рендер можно пропустить.
     */
    public Decision ask(int entityId, int gameTick) {
        long[] rec = seen.get(entityId);
        // Expiry is exclusive: a put at tick 100 stores 110, and the record is fresh for ticks
        // 100–109.
        boolean fresh = rec != null && gameTick < rec[1];

        if (fresh) {
            if (rec[0] == 0L) {
                // Hidden answers served from the cache and hidden results from put both count
                // toward the same frame total.
                hiddenThisFrame++;
                return Decision.HIDDEN;
            }
            return Decision.VISIBLE;
        }

        // трассировать нельзя — показываем как видимый, но в кэш не пишем,
        // чтобы в следующем кадре бюджет мог всё-таки дать трассу.
        if (budget <= 0) return Decision.VISIBLE;

        budget--;
        return Decision.TRACE;
    }

    /** Записывает результат трассы после {@link Decision#TRACE}. */
    public void put(int entityId, boolean visible, int gameTick) {
        // Overwrites any earlier record for this id. A put without a preceding TRACE uses no
        // budget.
        seen.put(entityId, new long[]{visible ? 1L : 0L, (long) (gameTick + TTL_TICKS)});
        if (!visible) hiddenThisFrame++;
    }

    // ── Debug ───────────────────────────────────────────────────────────────

    public int hiddenLastFrame() { return hiddenLastFrame; }
    public int budgetLeft()      { return budget; }
    public int size()            { return seen.size(); }

    /**
     * After this call, the next ask for the id returns TRACE if budget remains.
     */
    public void forget(int entityId) { seen.remove(entityId); }

    public OcclusionCache() {}
}
