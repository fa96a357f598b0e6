package com.alvidor.mob.combat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

/**
 * Собственная память позиций игроков и их транспорта по тикам сервера — для оценки скорости.
 */
public final class PlayerMotion {
    private PlayerMotion() {}

    /** Кольцо сэмплов на RING тиков. */
    private static final int RING = 4;
    /** Через сколько тиков без сэмплов кольцо выбрасывается. */
    private static final int STALE = 40;

    /**
     * Weak keys let a level's rings go once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, Int2ObjectMap<double[]>> samples = new WeakHashMap<>();

    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !(e.level instanceof ServerLevel level)) return;
        Int2ObjectMap<double[]> moved = samples.computeIfAbsent(level, key -> new Int2ObjectOpenHashMap<>());
        long now = level.m_46467_();
        // сэмплим игрока и то, на чем он едет
        for (ServerPlayer player : level.m_6907_()) {
            record(moved, player, now);
            Entity mount = player.m_20201_();
            // This is skipped when m_20201_() returns the player itself, so one slot is not
            // written twice in a tick.
            if (mount != player) record(moved, mount, now);
        }
        // Cleanup runs only every STALE ticks. A ring with no sample in the last 40 ticks is
        // dropped.
        if (now % STALE == 0) moved.values().removeIf(ring -> now - newest(ring) > STALE);
    }

    private static void record(Int2ObjectMap<double[]> moved, Entity entity, long now) {
        // [4n] номер тика (NaN — пусто); [+1..3] позиция
        double[] r = moved.computeIfAbsent(entity.m_19879_(), i -> { double[] a = new double[RING * 4]; Arrays.fill(a, Double.NaN); return a; });
        // The slot is the tick mod RING, which overwrites the sample from four ticks earlier. Tick
        // 10 writes at index 8.
        int i = (int) (now % RING) * 4;
        r[i] = now; r[i + 1] = entity.m_20185_(); r[i + 2] = entity.m_20186_(); r[i + 3] = entity.m_20189_();
    }

    private static long newest(double[] ring) {
        double t = -1;
        for (int i = 0; i < ring.length; i += 4) if (!Double.isNaN(ring[i]) && ring[i] > t) t = ring[i];
        // Gives -1 for a ring with no filled slot.
        return (long) t;
    }

    /** Перемещение за тик (блоков/тик); null — если сэмплов еще не набралось. */
    @Nullable
    static Vec3 velocity3(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return null;
        Int2ObjectMap<double[]> moved = samples.get(level);
        double[] r = moved == null ? null : moved.get(entity.m_19879_());
        if (r == null) return null;
        long now = level.m_46467_();
        int t1 = -1, t0 = -1; long old = Long.MAX_VALUE;
        // текущий сэмпл — этого тика, иначе прошлого; база — самый старый из сэмплов не дальше SPAN до него
        for (int i = 0; i < r.length; i += 4) {
            if (Double.isNaN(r[i])) continue;
            long n = (long) r[i];
            // A sample from this tick wins over one from the previous tick, whichever is met
            // first.
            if (n == now || (t1 < 0 && n == now - 1)) t1 = i;
        }
        if (t1 < 0) return null;
        long stamp = (long) r[t1];
        for (int i = 0; i < r.length; i += 4) {
            if (Double.isNaN(r[i]) || i == t1) continue;
            long n = (long) r[i];
            // The base is the oldest sample 1..SPAN ticks before the current one. Stamp 100 with
            // 97, 98 and 99 stored uses 97 and divides by 3. Missed ticks shorten the base, and
            // nothing older than SPAN is used.
            if (n < stamp && stamp - n <= SPAN && n < old) { old = n; t0 = i; }
        }
        if (t0 < 0) return null;
        double span = stamp - old;
        return new Vec3((r[t1 + 1] - r[t0 + 1]) / span, (r[t1 + 2] - r[t0 + 2]) / span, (r[t1 + 3] - r[t0 + 3]) / span);
    }

    /** Наибольшая база оценки скорости, тиков. */
    static final int SPAN = 3;
}
