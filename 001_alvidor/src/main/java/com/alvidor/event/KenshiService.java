package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeSource;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Один плановый сервис мода с ограниченным радиусом поражения.
 *  • {@code interval} — раз в сколько тиков сервера он запускается;
 *  • {@code scope} — где вызывается: на всех уровнях, на уровнях с
 *    KenshiBiomeSource, на оверворлде или один раз на сервер;
 *  • {@code onStopped} — сброс статики на выгрузке мира;
 *  • если тик бросает, сервис на {@link #MUTE_TICKS} тиков глохнет, а
 *    не роняет тик сервера — после паузы он продолжит работу. */
public final class KenshiService {

    /** Сколько тиков глохнет сервис, уронивший исключение (~30 с). */
    private static final int MUTE_TICKS = 600;

    /**
     * SERVER is reserved for server(). perLevel() rejects it because such a service has no level
     * callback.
     */
    public enum Scope {
        /** выполнить один раз за тик всего сервера */
        SERVER,
        /** на каждом уровне */
        ALL_LEVELS,
        /** на уровнях мода (KenshiBiomeSource не null) */
        KENSHI_LEVELS,
        /** только на оверворлде */
        OVERWORLD
    }

    private final String name;
    private final int interval;
    private final Scope scope;
    @Nullable private final Consumer<ServerLevel> levelTick;
    @Nullable private final Consumer<MinecraftServer> serverTick;
    @Nullable private final Runnable onStopped;
    @Nullable private final BooleanSupplier enabled;

    /** счётчик падений с последнего {@link #stop()}. */
    private int failures = 0;
    /** до какого тика сервера глушится (0 — активен). Пауза, а не навсегда. */
    private int mutedUntil = 0;
    /** наносекунд, потрачено на сервис за окно замера; обнуляется {@link #resetSpent()}. */
    private long spentNanos = 0L;

    /** Сколько времени уже потрачено за текущее окно замера, нс. */
    long spentNanos() { return spentNanos; }

    /** Новое окно замера. */
    void resetSpent() { spentNanos = 0L; }

    private KenshiService(String name, int interval, Scope scope,
            @Nullable Consumer<ServerLevel> levelTick,
            @Nullable Consumer<MinecraftServer> serverTick,
            @Nullable Runnable onStopped,
            @Nullable BooleanSupplier enabled) {
        this.name = name;
        // Clamped so that 0 or a negative interval means every tick, and tick() never takes a
        // modulo by zero.
        this.interval = Math.max(1, interval);
        this.scope = scope;
        this.levelTick = levelTick;
        this.serverTick = serverTick;
        this.onStopped = onStopped;
        this.enabled = enabled;
    }

    /** Сервис, работающий на каждом уровне из {@code scope}. */
    public static KenshiService perLevel(String name, int interval, Scope scope,
            Consumer<ServerLevel> tick) {
        if (scope == Scope.SERVER) throw new IllegalArgumentException(
                "perLevel + SERVER: " + name);
        return new KenshiService(name, interval, scope, tick, null, null, null);
    }

    /** Сервис, работающий один раз за тик всего сервера. */
    public static KenshiService server(
            String name, int interval, Consumer<MinecraftServer> tick) {
        return new KenshiService(
                name, interval, Scope.SERVER, null, tick, null, null);
    }

    /** Колбэк сброса статических данных при выгрузке мира. */
    public KenshiService clearingOnStop(Runnable clear) {
        // Returns a new instance with every other field copied and leaves this one unchanged. Only
        // the returned value counts.
        return new KenshiService(
                name, interval, scope, levelTick, serverTick, clear, enabled);
    }

    /** Сервис, которому нужно условие включения. */
    public KenshiService onlyIf(BooleanSupplier cond) {
        // The same copy rule as clearingOnStop applies. The condition is read on every due run,
        // not once.
        return new KenshiService(
                name, interval, scope, levelTick, serverTick, onStopped, cond);
    }

    public String name() { return name; }

    /** Прогон за тик сервера. Обёрнут в try/catch, чтобы падение одного сервиса
     *  не уронило тик; после падения сервис молчит {@link #MUTE_TICKS} тиков. */
    void tick(MinecraftServer srv, int tickCount) {
        // The interval check comes first, so a muted service resumes at the first multiple of
        // interval at or after mutedUntil. With interval 1800, a failure at tick 1800 mutes until
        // 2400, and the next run is at 3600.
        if (tickCount % interval != 0) return;
        if (tickCount < mutedUntil) return; // на паузе после прошлого падения
        if (enabled != null && !enabled.getAsBoolean()) return;
        // Timing starts after the skip checks, so skipped runs add nothing to spentNanos.
        long t0 = System.nanoTime();
        try {
            if (scope == Scope.SERVER) {
                serverTick.accept(srv);
                return;
            }
            // A throw on one level ends this run for all remaining levels too.
            for (ServerLevel level : srv.m_129785_()) {
                if (!inScope(srv, level)) continue;
                levelTick.accept(level);
            }
        } catch (Throwable t) {
            failures++;
            mutedUntil = tickCount + MUTE_TICKS;
            AlviDor.LOGGER.error(
                    "[services] сервис '{}' упал (падений: {}), "
                            + "глохнет на {} тиков",
                    name, failures, MUTE_TICKS, t);
        } finally {
            // И для упавшего тоже: вклад сервиса в такт ровно в том, сколько он
            // успел потратить до падения.
            spentNanos += System.nanoTime() - t0;
        }
    }

    private boolean inScope(MinecraftServer srv, ServerLevel level) {
        return switch (scope) {
            case ALL_LEVELS -> true;
            case KENSHI_LEVELS -> KenshiBiomeSource.of(level) != null;
            case OVERWORLD -> level == srv.m_129783_();
            // This branch only keeps the switch exhaustive; tick() handles SERVER before any level
            // loop.
            case SERVER -> false; // сюда не доходит: serverTick ветка раньше
        };
    }

    /** Дёргается на выгрузке мира: сбрасывает падения и глушение и
     *  вызывает {@code onStopped}. */
    void stop() {
        failures = 0;
        mutedUntil = 0;
        if (onStopped == null) return;
        try {
            onStopped.run();
        } catch (Throwable t) {
            AlviDor.LOGGER.error("[services] чистка сервиса '{}' упала",
                    name, t);
        }
    }
}
