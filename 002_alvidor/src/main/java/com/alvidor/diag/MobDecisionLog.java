package com.alvidor.diag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Журнал решений моба: запуски и остановки целей ИИ, смена и потеря цели атаки. Активный журнал
 * задаётся через {@link #enter}/{@link #exit}, так что {@link #onGoal} пишет в журнал моба,
 * чей тик сейчас идёт. Кольцо на {@link #SIZE} записей.
 */
public final class MobDecisionLog {
    public static final int SIZE = 20;
    private static final int START = 0, STOP = 1, TARGET = 2, TARGET_LOST = 3;

    /** Активный журнал; null — запись не ведётся. */
    private static MobDecisionLog current;

    /**
     * Calls must pair up: prev = enter(log), then exit(prev). This lets nested ticks restore the
     * outer journal.
     */
    public static MobDecisionLog enter(MobDecisionLog log) {
        MobDecisionLog prev = current;
        current = log;
        return prev;
    }

    public static void exit(MobDecisionLog prev) { current = prev; }

    /** Хук-точка для целей ИИ: пишет в активный журнал. */
    public static void onGoal(Goal g, boolean start) {
        MobDecisionLog log = current;
        if (log != null) log.add(start ? START : STOP, GOAL_ID.get(g.getClass()));
    }

    // Имя класса цели → int id: кольцо хранит только числа.
    private static final List<String> NAMES = new ArrayList<>();

    private static final ClassValue<Integer> GOAL_ID = new ClassValue<>() {
        @Override protected Integer computeValue(Class<?> c) {
            String n = c.getSimpleName();
            // Anonymous classes have an empty simple name, so the text after the last dot is used
            // instead, e.g. "Foo$1".
            if (n.isEmpty()) n = c.getName().substring(c.getName().lastIndexOf('.') + 1);
            // Ids are list indices given in first-seen order and are never removed, so an id keeps
            // its name.
            synchronized (NAMES) { NAMES.add(n); return NAMES.size() - 1; }
        }
    };

    // Нет цели атаки (t==null) → id −1.
    private int[] kind; // 0=начал, 1=бросил, 2=цель, 3=цель потеряна
    private int[] what; // int goal-id (start/stop) или entity id (target)
    private int[] tick; // тик моба на момент записи
    private int head, count;
    private int lastTargetId = -1;
    public void noteTarget(LivingEntity t, int mobTick) {
        // nowTick is updated even when the target has not changed.
        nowTick = mobTick;
        // Смена цели сравнивается по id сущности.
        int id = t == null ? -1 : t.m_19879_();
        if (id == lastTargetId) return;
        if (id < 0) add(TARGET_LOST, lastTargetId);
        else add(TARGET, id);
        lastTargetId = id;
    }

    private int nowTick;

    /** Тик моба заносится из noteTarget плюс явным setTick для прочих событий. */
    public void setTick(int mobTick) { nowTick = mobTick; }

    private void add(int k, int w) {
        // Arrays are allocated on the first event, so a mob with no events holds none.
        if (kind == null) { kind = new int[SIZE]; what = new int[SIZE]; tick = new int[SIZE]; }
        kind[head] = k;
        what[head] = w;
        tick[head] = nowTick;
        // head is the next slot to write. After SIZE events the oldest record is overwritten.
        head = (head + 1) % SIZE;
        if (count < SIZE) count++;
    }

    /** Строки от новых к старым: «−X.X с  текст».
     *  entityName переводит id сущности в имя в момент вывода. */
    public List<String> describe(int mobTickNow, java.util.function.IntFunction<String> entityName) {
        List<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The newest record is at head−1. floorMod wraps a negative index back into 0..SIZE−1;
            // for example, head 0 and i 0 give slot 19.
            int j = Math.floorMod(head - 1 - i, SIZE);
            // Assumes 20 ticks per second: a gap of 50 ticks shows as "−2.5 с".
            String ago = String.format(Locale.ROOT, "−%.1f с", (mobTickNow - tick[j]) / 20.0);
            String text = switch (kind[j]) {
                case START -> "начал " + goal(what[j]);
                case STOP -> "бросил " + goal(what[j]);
                case TARGET -> "цель → " + entityName.apply(what[j]);
                default -> "цель потеряна (" + entityName.apply(what[j]) + ")";
            };
            out.add(ago + "  " + text);
        }
        return out;
    }

    private static String goal(int id) {
        String n;
        // An id outside the list shows as "?".
        synchronized (NAMES) { n = id >= 0 && id < NAMES.size() ? NAMES.get(id) : "?"; }
        return n + " [" + AiSystems.of(n).label + "]";
    }
}
