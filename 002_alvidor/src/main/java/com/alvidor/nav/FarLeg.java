package com.alvidor.nav;

import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.ai.path.KenshiNodeEvaluator;
import com.alvidor.util.LoadedChunks;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Дальний путь моба: запрашивает у NavMap коридор к далёкой цели и выдаёт
 * промежуточные точки (куски) вдоль него.
 *
 * {@link #SHADOW} (-Dalvidor.navShadow) - теневой режим.
 * {@link #USE} (выключается -Dalvidor.navFar=false) - куски включены.
 */
public final class FarLeg {

    /** Дальше этого по горизонтали цель считается далёкой. */
    public static final double FAR = 48;
    /** Наибольшая длина куска вдоль коридора. */
    public static final double LEG = 40;
    /** Отошёл от коридора дальше - перезапрос. */
    static final double STRAY = 80;
    /** Через сколько тиков перезапрашивать неточный или недошедший коридор. */
    static final long REASK = 200;

    /** Пауза в тиках после коридора без пути. */
    static final long FAIL_PAUSE = 200;

    public static final boolean SHADOW = Boolean.getBoolean("alvidor.navShadow");

    /**
     * SHADOW always disables USE. Only the exact string "false" disables navFar.
     */
    public static final boolean USE = !SHADOW
            && !"false".equals(System.getProperty("alvidor.navFar", "true"));

    /** Зона, которую коридор должен обходить. */
    @Nullable
    private int[] avoid;
    static final int AVOID_MULT = 20;

    private final double near;

    private BlockPos goal;
    private NavMap.Corridor pending;
    private NavMap.Corridor corridor;
    private int idx;
    /**
     * Half of Long.MIN_VALUE makes "now - askedAt" exceed every throttle without overflowing.
     */
    private long askedAt = Long.MIN_VALUE / 2;
    /** До этого тика новые запросы не делаются. */
    private long failUntil;

    /** Последний непройденный кусок и число неудач подряд рядом с ним. */
    private BlockPos failedLeg;
    private int legFails;
    private long legsOffUntil;
    /** На сколько тиков отключаются куски после повторных неудач. */
    static final long LEGS_OFF = 200;
    /** Сколько тиков ждать первый коридор. */
    static final long WAIT = 40;
    /** Последний кусок вёл к точке коридора, а не к самой цели. */
    private boolean lastViaPoint;

    public FarLeg() {
        this(FAR);
    }

    public FarLeg(double near) {
        this.near = near;
    }

    /** Смена зоны обхода сбрасывает коридор. */
    public void avoid(@Nullable int[] zone) {
        // Arrays.equals also matches two nulls, so setting the same zone keeps the corridor.
        if (Arrays.equals(zone, avoid)) return;
        avoid = zone;
        if (pending != null) pending.cancel();
        pending = null;
        corridor = null;
        askedAt = Long.MIN_VALUE / 2;
    }

    /**
     * Нужен ли коридор: цель далеко по горизонтали или заметно выше/ниже.
     */
    public boolean wants(Mob mob, BlockPos goal) {
        double dx = goal.m_123341_() + 0.5 - mob.m_20185_();
        double dz = goal.m_123343_() + 0.5 - mob.m_20189_();
        // при обходе зоны коридор нужен уже с 16 блоков
        double lim = avoid != null ? Math.min(near, 16) : near;
        // With near = 48 a goal is wanted beyond 48 blocks (16 when avoiding). Otherwise it needs
        // more than 2.5 blocks of height and more than 3 horizontally.
        return dx * dx + dz * dz > lim * lim
                || Math.abs(goal.m_123342_() - mob.m_20186_()) > 2.5 && dx * dx + dz * dz > 9;
    }

    /**
     * Коридор посчитан точно, и пути нет.
     */
    public boolean unreachable() {
        // The low two bits of status equal to 2 mean no path. An estimated corridor never counts
        // as unreachable.
        return corridor != null && (corridor.status() & 3) == 2 && !corridor.estimated();
    }

    public static boolean far(Mob mob, BlockPos goal) {
        double dx = goal.m_123341_() + 0.5 - mob.m_20185_();
        double dz = goal.m_123343_() + 0.5 - mob.m_20189_();
        return dx * dx + dz * dz > FAR * FAR;
    }

    /** Следующая точка на пути к цели или null, если куска сейчас нет. */
    @Nullable
    public BlockPos leg(Mob mob, BlockPos goal, boolean priority) {
        long now = mob.m_9236_().m_46467_();
        lastViaPoint = false;
        if (!NavMap.on() || !wants(mob, goal)) {
            reset();
            return null;
        }
        // цель сместилась - начинаем заново
        if (this.goal == null || this.goal.m_123331_(goal) > 64) {
            reset();
            this.goal = goal.m_7949_();
            askedAt = Long.MIN_VALUE / 2;
        }
        if (pending != null && pending.done()) {
            corridor = pending;
            pending = null;
            idx = 0;
            // A finished corridor that is empty and not reached blocks new asks for FAIL_PAUSE
            // ticks.
            if (!corridor.reached() && corridor.size() == 0) failUntil = now + FAIL_PAUSE;
        }
        if (corridor == null || corridor.size() == 0) {
            ask(mob, priority, now);
            return null;
        }

        // пропускаем уже пройденные точки
        int n = corridor.size();
        // Skip points within 3 blocks, and points already passed: the next point is closer
        // horizontally than this segment's length minus 1.
        while (idx < n) {
            double d = dist2(mob, corridor, idx);
            if (d < 9) idx++;
            else if (idx + 1 < n && distXZ(mob, corridor, idx + 1) < seg(corridor, idx) - 1) idx++;
            else break;
        }
        // A corridor not ending at the goal is re-asked once within its last 4 points.
        boolean ends = n > 0 && corridor.kind(n - 1) == 101;   // 101 - точка цели
        if (idx >= n || Math.sqrt(dist2(mob, corridor, Math.min(idx, n - 1))) > STRAY || !ends && idx >= n - 4
                || (corridor.estimated() || !corridor.reached()) && now - askedAt > REASK) {
            ask(mob, priority, now);
        }
        if (idx >= n) return null;

        // самая дальняя точка в пределах LEG вдоль коридора
        if (now < legsOffUntil) return null;
        int best = idx;
        double along = Math.sqrt(dist2(mob, corridor, idx));
        // Look at most 12 points ahead and at most LEG (40) blocks of cumulative length.
        for (int j = idx + 1; j < n && j <= idx + 12; j++) {
            along += seg3(corridor, j - 1);
            if (along > LEG) break;
            best = j;
        }
        // The goal marker returns the exact goal block, and lastViaPoint stays false.
        if (corridor.kind(best) == 101) return goal;
        lastViaPoint = true;
        int y = corridor.y(best);
        // высота неизвестна - берём поверхность
        if (y == Integer.MIN_VALUE) y = LoadedChunks.surfaceOr(mob.m_9236_(),
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, corridor.x(best), corridor.z(best), mob.m_146904_());
        return new BlockPos(corridor.x(best), y, corridor.z(best));
    }

    /**
     * Коридор ещё считается, а идти пока не по чему.
     */
    public boolean waiting(Mob mob) {
        // True only during the first WAIT (40) ticks after a request.
        return pending != null && (corridor == null || corridor.size() == 0)
                && mob.m_9236_().m_46467_() - askedAt < WAIT;
    }

    /** Кусок не удалось пройти: на второй неудаче перезапрос, с четвёртой куски отключаются. */
    public void failed(Mob mob, BlockPos leg) {
        long now = mob.m_9236_().m_46467_();
        // A failure near the previous failed leg extends the streak; anywhere else restarts it at
        // 1.
        legFails = failedLeg != null && failedLeg.m_123331_(leg) <= 16 ? legFails + 1 : 1;
        failedLeg = leg.m_7949_();
        if (legFails == 2) {
            if (pending != null) pending.cancel();
            pending = null;
            // Clearing askedAt lifts the 20-tick throttle, but failUntil still applies.
            askedAt = Long.MIN_VALUE / 2;
            ask(mob, false, now);
        } else if (legFails >= 4) {
            legsOffUntil = now + LEGS_OFF;
            // The streak restarts, so legs returning after LEGS_OFF need four new failures to shut
            // off again.
            legFails = 0;
            NavMap.LEGS_OFF.incrementAndGet();
        }
    }

    private void ask(Mob mob, boolean priority, long now) {
        // At most one request in flight, at most one per 20 ticks, and none during the fail pause.
        if (pending != null || now < failUntil || now - askedAt < 20) return;
        askedAt = now;
        // 4 - не умеет прыгать, 2 - мирный
        int flags = mob.m_21573_() instanceof KenshiGroundNavigation k && !k.profile().canJump() ? 4 : 0;
        if (KenshiNodeEvaluator.peaceful(mob)) flags |= 2;
        pending = NavMap.corridor(mob.m_20183_(), goal, flags, priority, now,
                avoid == null ? null : new int[]{
                        avoid[0], avoid[1], avoid[2], 2000});
    }

    /**
     * Теневой вариант: только считает коридор к далёкой цели, не ведя по нему.
     */
    @Nullable
    public NavMap.Corridor shadow(Mob mob, BlockPos goal) {
        long now = mob.m_9236_().m_46467_();
        if (!NavMap.on() || !far(mob, goal)) return null;
        if (this.goal == null || this.goal.m_123331_(goal) > 64) {
            reset();
            this.goal = goal.m_7949_();
        }
        if (pending != null && pending.done()) {
            corridor = pending;
            pending = null;
        }
        // Shadow mode asks only while it has no corridor, and at most every 100 ticks.
        if (corridor == null && pending == null && now - askedAt > 100) {
            ask(mob, false, now);
        }
        return corridor;
    }

    /**
     * askedAt, failUntil and legsOffUntil survive a reset, so their pauses still hold.
     */
    public void reset() {
        failedLeg = null;
        legFails = 0;
        if (pending != null) pending.cancel();
        goal = null;
        pending = null;
        corridor = null;
        idx = 0;
    }

    /** Текущая цель коридора. */
    @Nullable
    public BlockPos goal() {
        return goal;
    }

    /** Вёл ли последний кусок к точке коридора, а не к цели. */
    public boolean detour() {
        return lastViaPoint;
    }

    /** Строка состояния для отладки. */
    public String debug(Mob mob) {
        long now = mob.m_9236_().m_46467_();
        if (corridor == null) {
            return "коридора нет" + (pending != null ? " (считается " + (now - askedAt) + " т)" : "")
                    + (now < failUntil ? ", пути нет - пауза" : "");
        }
        int n = corridor.size();
        String at = idx < n ? corridor.x(idx) + " "
                + (corridor.y(idx) == Integer.MIN_VALUE ? "?" : corridor.y(idx)) + " " + corridor.z(idx) : "-";
        return String.format(Locale.ROOT,
                "коридор %s%s, точка %d/%d (%s), неудач куска %d%s%s",
                corridor.reached() ? "дошёл" : (corridor.status() & 3) == 1 ? "частичный" : "нет",
                corridor.estimated() ? " прикидкой" : "",
                idx, n, at, legFails, now < legsOffUntil ? ", куски выключены" : "",
                pending != null ? ", переспрашивается" : "");
    }

    private static double dist2(Mob m, NavMap.Corridor c, int i) {
        double dx = c.x(i) + 0.5 - m.m_20185_();
        double dz = c.z(i) + 0.5 - m.m_20189_();
        int y = c.y(i);
        // An unknown height adds no vertical distance.
        double dy = y == Integer.MIN_VALUE ? 0 : y - m.m_20186_();
        return dx * dx + dy * dy + dz * dz;
    }

    private static double distXZ(Mob m, NavMap.Corridor c, int i) {
        double dx = c.x(i) + 0.5 - m.m_20185_();
        double dz = c.z(i) + 0.5 - m.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    // Длина отрезка коридора с высотой, если она известна на обоих концах.
    private static double seg3(NavMap.Corridor c, int i) {
        double dx = c.x(i + 1) - c.x(i);
        double dz = c.z(i + 1) - c.z(i);
        int y0 = c.y(i);
        int y1 = c.y(i + 1);
        double dy = y0 == Integer.MIN_VALUE || y1 == Integer.MIN_VALUE ? 0 : y1 - y0;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Длина отрезка коридора по горизонтали. */
    private static double seg(NavMap.Corridor c, int i) {
        double dx = c.x(i + 1) - c.x(i);
        double dz = c.z(i + 1) - c.z(i);
        return Math.sqrt(dx * dx + dz * dz);
    }
}
