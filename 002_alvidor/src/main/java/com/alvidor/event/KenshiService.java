package com.alvidor.event;

import com.alvidor.AlviDor;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Серверный тик-сервис: периодический тик подсистемы на сервере или на
 * выбранных уровнях.
 *
 * <p>Сервис, бросивший исключение, глохнет на {@value #MUTE_TICKS} тиков, а не
 * падает раз за разом.
 */
public final class KenshiService {

    /** Где повесить сервис. SERVER — раз на сервер (а не на каждый уровень). */
    public enum Scope {
        SERVER,
        ALL_LEVELS,
        /** Каждый уровень Кенши. */
        KENSHI_LEVELS,
        /** Только оверворлд. */
        OVERWORLD
    }

    /** Сколько тиков стопим сервис после срыва. */
    private static final int MUTE_TICKS = 600;

    /** Сервисы с меньшим интервалом при перегрузке не откладываются. */
    private static final int DEFER_MIN_INTERVAL = 20;

    private final String name;
    private final int interval;
    /**
     * Сдвиг расписания по хешу имени, чтобы сервисы с одним интервалом
     * не срабатывали в один и тот же тик.
     */
    private final int phase;
    private final Scope scope;
    /**
     * Тик, с которого запуск отложен из-за перегрузки; -1 — ничего не отложено.
     */
    private int pendingSince = -1;
    @Nullable
    private final Consumer<ServerLevel> levelTick;
    @Nullable
    private final Consumer<MinecraftServer> serverTick;
    /** Зачистка при остановке сервера. */
    @Nullable
    private final Runnable onStopped;
    @Nullable
    private final BooleanSupplier enabled;

    private int failures = 0;
    private int mutedUntil = 0;
    /** Накопленное время работы сервиса, нс. */
    private long spentNanos = 0;

    /** Накопленное время работы, нс. */
    long spentNanos() {
        return spentNanos;
    }

    /** Накопленные аллокации сервиса, байты. */
    private long allocBytes = 0;

    /** Аллокации сервиса с последнего сброса, байты. */
    long allocBytes() {
        return allocBytes;
    }

    /** Сбрасывает счётчик аллокаций. */
    void resetAlloc() {
        allocBytes = 0;
    }

    /** Сбрасывает накопленное время. */
    void resetSpent() {
        spentNanos = 0;
    }

    private KenshiService(String name, int interval, Scope scope,
                          @Nullable Consumer<ServerLevel> levelTick,
                          @Nullable Consumer<MinecraftServer> serverTick,
                          @Nullable Runnable onStopped,
                          @Nullable BooleanSupplier enabled) {
        this.name = name;
        // Intervals below 1 are treated as 1, meaning every tick, which avoids a modulo by zero in
        // tick().
        this.interval = Math.max(1, interval);
        // floorMod keeps the phase in [0, interval) even when the scrambled hash is negative. An
        // interval of 1 needs no offset.
        this.phase = this.interval == 1 ? 0
                : Math.floorMod(name.hashCode() * 0x9E3779B9, this.interval);
        this.scope = scope;
        this.levelTick = levelTick;
        this.serverTick = serverTick;
        this.onStopped = onStopped;
        this.enabled = enabled;
    }

    /** Сервис, тикающий на каждом уровне в пределах {@code scope}. */
    public static KenshiService perLevel(String name, int interval, Scope scope,
                                         Consumer<ServerLevel> tick) {
        // A SERVER scope would make tick() call serverTick, which is null for a per-level service.
        if (scope == Scope.SERVER) {
            throw new IllegalArgumentException("perLevel + SERVER: " + name);
        }
        return new KenshiService(name, interval, scope, tick, null, null, null);
    }

    /** Сервис с одним тиком на сервер. */
    public static KenshiService server(String name, int interval, Consumer<MinecraftServer> tick) {
        return new KenshiService(name, interval, Scope.SERVER, null, tick, null, null);
    }

    /** Копия сервиса с зачисткой при остановке сервера. */
    public KenshiService clearingOnStop(Runnable clear) {
        // Returns a new instance with failure, mute and timing counters at zero. The original is
        // unchanged, so register the copy.
        return new KenshiService(name, interval, scope, levelTick, serverTick, clear, enabled);
    }

    /** Копия сервиса, тикающая только при выполнении условия. */
    public KenshiService onlyIf(BooleanSupplier cond) {
        // Keeps any onStopped set earlier, so clearingOnStop and onlyIf can be chained in either
        // order.
        return new KenshiService(name, interval, scope, levelTick, serverTick, onStopped, cond);
    }

    public String name() {
        return name;
    }

    /**
     * Гоняет сервис на этом тике. Возвращает {@code true}, если запуск отложен
     * из-за перегрузки.
     */
    boolean tick(MinecraftServer srv, int tickCount, boolean overBudget) {
        // A deferred run is always due. Otherwise the service fires when (tickCount + phase) is a
        // multiple of interval. For example, with interval 100 and phase 37 it fires at ticks 63,
        // 163 and so on.
        boolean due = pendingSince >= 0 || (tickCount + phase) % interval == 0;
        if (!due) return false;
        // While muted, a deferred run is dropped rather than kept. The service resumes at the
        // first scheduled tick after the mute ends.
        if (tickCount < mutedUntil) {
            pendingSince = -1; // заглушён — отложенный запуск сбрасывается
            return false;
        }
        // При перегрузке редкие сервисы откладываются, но не дольше четверти интервала
        if (overBudget && interval >= DEFER_MIN_INTERVAL && (pendingSince < 0
                || tickCount - pendingSince < interval / 4)) {
            if (pendingSince < 0) pendingSince = tickCount;
            return true;
        }
        pendingSince = -1;
        // A disabled service neither counts as a failure nor keeps its deferral. It simply waits
        // for its next scheduled tick.
        if (enabled != null && !enabled.getAsBoolean()) return false;
        long t0 = System.nanoTime();
        long a0 = com.alvidor.diag.Alloc.now();
        try {
            if (scope == Scope.SERVER) {
                serverTick.accept(srv);
                // This return still passes through finally, so time and allocations are counted
                // for server-scoped services too.
                return false;
            }
            for (ServerLevel level : srv.m_129785_()) {
                if (!inScope(srv, level)) continue;
                levelTick.accept(level);
            }
        } catch (Throwable t) {
            // An exception on one level skips the remaining levels for this run, and the whole
            // service is muted.
            failures++;
            mutedUntil = tickCount + MUTE_TICKS;
            AlviDor.LOGGER.error(
                    "[services] сервис '{}' упал (падений: {}), глохнет на {} тиков",
                    name, failures, MUTE_TICKS, t);
        } finally {
            spentNanos += System.nanoTime() - t0;
            allocBytes += com.alvidor.diag.Alloc.now() - a0;
        }
        return false;
    }

    private boolean inScope(MinecraftServer srv, ServerLevel level) {
        return switch (scope) {
            case KENSHI_LEVELS -> com.alvidor.worldgen.KenshiBiomeSource.of(level) != null;
            case OVERWORLD -> level == srv.m_129783_();
            case ALL_LEVELS -> true;
            // Unreachable in practice: tick() returns for SERVER scope before iterating levels.
            case SERVER -> false;
        };
    }

    /** Сброс состояния и зачистка при остановке сервера. */
    void stop() {
        // Resets scheduling so a following server start begins unmuted. spentNanos and allocBytes
        // are not reset here.
        failures = 0;
        mutedUntil = 0;
        pendingSince = -1;
        // Падение зачистки не прерывает остановку
        if (onStopped == null) return;
        // Caught so that a failing clear does not interrupt the shutdown of other services.
        try {
            onStopped.run();
        } catch (Throwable t) {
            AlviDor.LOGGER.error("[services] чистка сервиса '{}' упала", name, t);
        }
    }
}
