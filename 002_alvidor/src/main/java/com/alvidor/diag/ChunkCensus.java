/*
 * Counts a level's chunk holders by load-level band and its distance-manager tickets by type,
 * reporting each figure to a caller-supplied name-and-count consumer. Private fields and a method
 * are found by reflection, matched by type rather than name, and cached in statics after the first
 * successful lookup. levels reports "level:сбой" with -1 on failure and tries again on its next
 * call. tickets sets broken on any failure or unsuccessful lookup and then stays silent for good.
 */
package com.alvidor.diag;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ObjIntConsumer;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

/**
 * Перепись чанков: холдеры по уровням загрузки и билеты по типам. Приватные поля
 * читаются рефлексией и ищутся по типу.
 */
public final class ChunkCensus {
    private ChunkCensus() {}

    private static Field chunkMapField;
    private static Method chunksMethod;
    private static Field distanceManager, tickets;
    private static boolean broken;

    /** Корзины уровней холдеров. */
    private static final String[] LEVEL_KEYS = new String[]{
        "level:entity_ticking(<=31)", "level:block_ticking(32)", "level:loaded(33)",
        "level:partial(34-40)", "level:border(41-44)", "level:unloading(45+)"};

    /** Обход всех холдеров ChunkMap и разбивка по уровню. */
    public static void levels(ServerLevel level, ObjIntConsumer<String> out) {
        try {
            // The cache is keyed on chunksMethod. While the lookup keeps failing, each call
            // repeats the scan and returns without reporting anything.
            if (chunksMethod == null) {
                for (Field f : ServerChunkCache.class.getDeclaredFields())
                    if (f.getType() == ChunkMap.class) { f.setAccessible(true); chunkMapField = f; }
                for (var m : ChunkMap.class.getDeclaredMethods()) // метод без параметров, отдающий Iterable холдеров
                    if (m.getParameterCount() == 0 && m.getReturnType() == Iterable.class)
                { m.setAccessible(true); chunksMethod = m; }
                if (chunkMapField == null || chunksMethod == null) return;
            }
            Object cm = chunkMapField.get(level.m_7726_());
            // There are six bins, one per entry of LEVEL_KEYS, in the same order. The output pairs
            // them by index.
            int[] bin = new int[6];
            int total = 0;
            for (var o : (Iterable<?>) chunksMethod.invoke(cm)) {
                int lv = ((ChunkHolder) o).m_140093_(); // уровень холдера
                // For example, 31 goes to bin 0, 32 to bin 1, 33 to bin 2, 35 and 40 to bin 3, 44
                // to bin 4, and 45 or more to bin 5.
                bin[lv <= 31 ? 0 : lv == 32 ? 1 : lv == 33 ? 2 : lv <= 40 ? 3 : lv <= 44 ? 4 : 5]++;
                total++;
            }
            out.accept("holders", total);
            for (int i = 0; i < bin.length; i++) out.accept(LEVEL_KEYS[i], bin[i]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // -1 is the failure marker. No count can be negative, so consumers can tell it apart
            // from real figures.
            out.accept("level:сбой", -1);
        }
    }

    /**
     * Все билеты DistanceManager по типам: число билетов и минимальный уровень,
     * плюс число позиций с билетами.
     */
    public static void tickets(ServerLevel level, ObjIntConsumer<String> out) {
        if (broken) return;
        try {
            if (distanceManager == null) {
                for (Field f : ServerChunkCache.class.getDeclaredFields())
                    if (f.getType() == DistanceManager.class) { f.setAccessible(true); distanceManager = f; }
                for (Field f : DistanceManager.class.getDeclaredFields())
                    // карта позиция→билеты; forcedTickets того же типа отсекается по имени
                    if (tickets == null && f.getType() == Long2ObjectOpenHashMap.class
                        && !"forcedTickets".equals(f.getName())) { f.setAccessible(true); tickets = f; }
                // A failed lookup marks the census broken permanently. The ticket figures are
                // never attempted again until the class reloads.
                if (distanceManager == null || tickets == null) { broken = true; return; }
            }
            Object dm = distanceManager.get(level.m_7726_());
            Long2ObjectMap<SortedArraySet<Ticket<?>>> map =
                (Long2ObjectMap<SortedArraySet<Ticket<?>>>) tickets.get(dm);
            // тип → {число билетов, минимальный уровень}
            Map<String, int[]> byType = new TreeMap<>();
            // positions counts entries in the map, one per chunk position. Each ticket at a
            // position is counted separately under its type.
            int positions = 0;
            for (SortedArraySet<Ticket<?>> set : map.values()) {
                positions++;
                for (Ticket<?> t : set) {
                    // Types are keyed by the string form of m_9428_. The minimum starts at
                    // Integer.MAX_VALUE, so the first ticket of a type always replaces it.
                    int[] v = byType.computeIfAbsent(String.valueOf(t.m_9428_()), k -> new int[]{0, Integer.MAX_VALUE});
                    v[0]++;
                    v[1] = Math.min(v[1], t.m_9433_());
                }
            }
            out.accept("ticket_positions", positions);
            // The TreeMap emits types in sorted name order. Each type gives two entries: its
            // ticket count and its smallest m_9433_ value.
            byType.forEach((k, v) -> {
                out.accept("ticket:" + k, v[0]);
                out.accept("ticket_min:" + k, v[1]);
            });
        } catch (ReflectiveOperationException | RuntimeException e) {
            // после сбоя больше не пробуем
            broken = true;
        }
    }
}
