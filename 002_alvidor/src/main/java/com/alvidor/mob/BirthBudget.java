package com.alvidor.mob;

import net.minecraft.server.level.ServerLevel;

/**
 * Бюджет рождения тел: не больше {@link #PER_TICK} новых мобов за тик
 * на все миры, чтобы пачки спавна не ложились в один тик.
 * <p>
 * Спавнер берёт билет до создания тел: {@link #take} на одно тело,
 * {@link #takeGroup} на весь отряд сразу. Отказ значит «не сейчас» —
 * спавнер повторит на следующем проходе. Тела, рождённые мимо бюджета,
 * отмечаются через {@link #note}, чтобы они тоже заняли место в тике.
 */
public final class BirthBudget {
    private BirthBudget() {
    }

    /** Тел за один тик на все миры. */
    static final int PER_TICK = 6;

    /** Кто просит: фоновый спавн уступает место обычному. */
    public enum Priority {
        /** Фон (дикие отряды, звери): только первые {@link #BACKGROUND_SHARE} мест тика. */
        BACKGROUND,
        /** Обычный спавн: весь бюджет тика. */
        NORMAL;

        /** Сколько мест тика доступно этому приоритету. */
        int share() {
            return this == BACKGROUND ? BACKGROUND_SHARE : PER_TICK;
        }
    }

    /** Мест тика для фона; остальное держится для обычного спавна. */
    static final int BACKGROUND_SHARE = 4;

    /**
     * One budget shared by all levels. It resets whenever a different m_46467_ value is seen,
     * the same way the terrain snapshot budget does.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int used;

    /** Счётчики текущей секунды и итог прошлой: родилось, отказано. */
    private static long windowStart = System.currentTimeMillis();
    private static int born, refused;
    private static final int[] last = new int[2];

    /** Билет на одно тело. {@code false} — бюджет тика исчерпан. */
    public static boolean take(ServerLevel level, Priority priority) {
        return takeGroup(level, 1, priority);
    }

    /**
     * Один билет на {@code count} тел сразу: весь отряд или никто.
     * Группа больше доли приоритета проходит только в пустом тике,
     * иначе большой отряд не родился бы никогда.
     */
    public static synchronized boolean takeGroup(ServerLevel level, int count, Priority priority) {
        roll(level);
        if (count <= 0) return true;
        // An empty tick admits any group, so a squad larger than the share still spawns once the
        // tick is clear.
        if (used > 0 && used + count > priority.share()) {
            refused += count;
            return false;
        }
        used += count;
        born += count;
        return true;
    }

    /** Тело родилось мимо бюджета: занять им место в тике. */
    public static synchronized void note(ServerLevel level) {
        roll(level);
        used++;
        born++;
    }

    /** Прошлая полная секунда: {@code {родилось, отказано}}. */
    public static synchronized int[] lastSecond() {
        rollSecond();
        return new int[]{last[0], last[1]};
    }

    private static void roll(ServerLevel level) {
        long now = level.m_46467_();
        if (now != budgetTick) {
            budgetTick = now;
            used = 0;
        }
        rollSecond();
    }

    private static void rollSecond() {
        long now = System.currentTimeMillis();
        long elapsed = now - windowStart;
        if (elapsed < 1000L) return;
        // A window that closed more than a second ago had nothing after it, so the last second
        // reads as zeros instead of an old count.
        if (elapsed < 2000L) {
            last[0] = born;
            last[1] = refused;
        } else {
            last[0] = 0;
            last[1] = 0;
        }
        born = 0;
        refused = 0;
        windowStart = now - elapsed % 1000L;
    }
}
