package com.alvidor.polity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Позиции игроков друг к другу (ENEMY/NEUTRAL/FRIEND). После выхода из
 * дружбы объявить ENEMY можно лишь через {@value #BREAK_DELAY} тиков;
 * до того запрос висит отложенным.
 */
public final class PlayerStances {

    /** Задержка вражды после разрыва дружбы, в тиках. */
    public static final long BREAK_DELAY = 24_000L;

    /**
     * Saved by ordinal, so reordering or inserting constants changes the meaning of saved data.
     */
    public enum Stance { ENEMY, NEUTRAL, FRIEND }

    private static final class Entry {
        Stance now = Stance.NEUTRAL;
        /** Отложенное превращение на {@code pendingAt}; null — ничего не висит. */
        @Nullable
        Stance pending;
        long pendingAt;
        /** Тик, раньше которого ENEMY только откладывается; 0 — без ограничения. */
        long hostileFrom;
    }

    /**
     * Stances are directional: from→to is kept apart from to→from. A missing entry means NEUTRAL
     * with nothing pending and no delay.
     */
    private final Map<UUID, Map<UUID, Entry>> rows = new HashMap<>();

    public Stance of(UUID from, UUID to) {
        Map<UUID, Entry> r = rows.get(from);
        Entry e = r == null ? null : r.get(to);
        return e == null ? Stance.NEUTRAL : e.now;
    }

    /** Отложенная позиция; null — ничего не висит. */
    @Nullable
    public Stance pending(UUID from, UUID to) {
        Map<UUID, Entry> r = rows.get(from);
        Entry e = r == null ? null : r.get(to);
        return e == null ? null : e.pending;
    }

    public long pendingAt(UUID from, UUID to) {
        Map<UUID, Entry> r = rows.get(from);
        Entry e = r == null ? null : r.get(to);
        // Meaningful only while pending is non-null; the last value stays after it is cleared.
        return e == null ? 0L : e.pendingAt;
    }

    /** Результат {@link #set}. */
    public record Change(Stance was, Stance asked, boolean delayed, long at) { }

    /** Установить позицию {@code from} к {@code to}; ENEMY во время задержки откладывается. */
    public Change set(UUID from, UUID to, Stance s, long now) {
        Entry e = rows.computeIfAbsent(from, k -> new HashMap<>())
                .computeIfAbsent(to, k -> new Entry());
        Stance was = e.now;
        // While a request is pending the delay is not restarted: FRIEND→ENEMY at tick 1000 sets
        // hostileFrom to 25000, and a repeat at 5000 keeps 25000.
        if (was == Stance.FRIEND && s != Stance.FRIEND && e.pending == null) {
            // Выход из дружбы: враждовать можно не раньше чем через BREAK_DELAY
            e.hostileFrom = now + BREAK_DELAY;
        }
        if (s == was) {
            // Позиция не меняется: отложенное отменяется, истёкшая задержка сбрасывается
            if (s == Stance.FRIEND || now >= e.hostileFrom) {
                e.hostileFrom = 0L;
            }
            e.pending = null;
            prune(from, to);
            return new Change(was, s, false, now);
        }
        if (s == Stance.ENEMY && now < e.hostileFrom) {
            // Задержка ещё идёт: ENEMY откладывается до её конца
            e.pending = s;
            e.pendingAt = e.hostileFrom;
            return new Change(was, s, true, e.pendingAt);
        }
        e.now = s;
        // NEUTRAL keeps hostileFrom, so FRIEND→NEUTRAL→ENEMY still waits out the delay; FRIEND or
        // ENEMY clears it.
        if (s != Stance.NEUTRAL) {
            e.hostileFrom = 0L;
        }
        e.pending = null;
        prune(from, to);
        return new Change(was, s, false, now);
    }

    /**
     * Применить созревшие отложенные позиции (о каждой паре сообщает
     * {@code applied}) и убрать ненужные строки; true при изменениях.
     */
    public boolean settle(long now, BiConsumer<UUID, UUID> applied) {
        boolean any = false;
        for (Map.Entry<UUID, Map<UUID, Entry>> r : rows.entrySet()) {
            Iterator<Map.Entry<UUID, Entry>> it = r.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Entry> c = it.next();
                Entry e = c.getValue();
                // The callback runs during iteration and must not change this object, or
                // ConcurrentModificationException follows.
                if (e.pending != null && now >= e.pendingAt) {
                    e.now = e.pending;
                    e.hostileFrom = 0L;
                    e.pending = null;
                    applied.accept(r.getKey(), c.getKey());
                    any = true;
                }
                // Also drops neutral entries whose delay has expired, which prune keeps.
                if (e.pending == null && e.now == Stance.NEUTRAL && now >= e.hostileFrom) {
                    // Нейтральная строка без действующей задержки больше не нужна
                    it.remove();
                    any = true;
                }
            }
        }
        // Empty rows are removed after the loop, not inside it.
        rows.values().removeIf(Map::isEmpty);
        return any;
    }

    /** Все позиции, объявленные {@code from}. */
    public void forEachOf(UUID from, BiConsumer<UUID, Stance> out) {
        Map<UUID, Entry> r = rows.get(from);
        if (r != null) {
            // Only current stances are reported, never pending ones.
            r.forEach((to, e) -> out.accept(to, e.now));
        }
    }

    /** Кто какую позицию объявил К игроку {@code to}. */
    public void forEachToward(UUID to, BiConsumer<UUID, Stance> out) {
        for (Map.Entry<UUID, Map<UUID, Entry>> r : rows.entrySet()) {
            Entry e = r.getValue().get(to);
            if (e != null) {
                out.accept(r.getKey(), e.now);
            }
        }
    }

    /** Перенести позиции с {@code from} на {@code to}; true при изменениях. */
    public boolean rekey(UUID from, UUID to) {
        if (from.equals(to)) {
            return false;
        }
        // Old stances of to in both directions are wiped first, so those of from replace them
        // instead of merging.
        boolean any = removeAll(to);
        Map<UUID, Entry> mine = rows.remove(from);
        if (mine != null) {
            // The stance of from toward to would become a self stance, so it is dropped.
            mine.remove(to);
            if (!mine.isEmpty()) {
                rows.put(to, mine);
            }
            any = true;
        }
        for (Map.Entry<UUID, Map<UUID, Entry>> r : rows.entrySet()) {
            Entry e = r.getValue().remove(from);
            // Entries toward from move to to; in the row of to that would be a self stance, so it
            // is dropped.
            if (e != null && !r.getKey().equals(to)) {
                r.getValue().put(to, e);
                any = true;
            }
        }
        return any;
    }

    /** Сброс: позиции {@code who} по всем сторонам. */
    public boolean removeAll(UUID who) {
        boolean any = rows.remove(who) != null;
        for (Map<UUID, Entry> r : rows.values()) {
            any |= r.remove(who) != null;
        }
        rows.values().removeIf(Map::isEmpty);
        return any;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    private void prune(UUID from, UUID to) {
        Map<UUID, Entry> r = rows.get(from);
        if (r == null) {
            return;
        }
        Entry e = r.get(to);
        // Only an entry equal to the default is removed; a neutral entry with an expired but
        // nonzero hostileFrom stays until settle.
        if (e != null && e.now == Stance.NEUTRAL && e.pending == null && e.hostileFrom == 0L) {
            r.remove(to);
        }
        if (r.isEmpty()) {
            rows.remove(from);
        }
    }

    public ListTag save() {
        ListTag l = new ListTag();
        for (Map.Entry<UUID, Map<UUID, Entry>> r : rows.entrySet()) {
            for (Map.Entry<UUID, Entry> c : r.getValue().entrySet()) {
                Entry e = c.getValue();
                CompoundTag t = new CompoundTag();
                t.m_128362_("f", r.getKey());
                t.m_128362_("t", c.getKey());
                t.m_128344_("s", (byte) e.now.ordinal());
                // hostileFrom is written only when nonzero, "p" and "at" only with a pending
                // stance.
                if (e.hostileFrom != 0L) {
                    t.m_128356_("hostileFrom", e.hostileFrom);
                }
                if (e.pending != null) {
                    t.m_128344_("p", (byte) e.pending.ordinal());
                    t.m_128356_("at", e.pendingAt);
                }
                l.add(t);
            }
        }
        return l;
    }

    public static PlayerStances read(CompoundTag tag, String key) {
        PlayerStances s = new PlayerStances();
        if (!tag.m_128441_(key)) {
            return s;
        }
        ListTag l = tag.m_128437_(key, 10);
        Stance[] vs = Stance.values();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.m_128728_(i);
            // An entry is read only when both "f" and "t" pass this check.
            if (!t.m_128403_("f") || !t.m_128403_("t")) {
                continue;
            }
            Entry e = new Entry();
            // Out-of-range bytes are clamped: -1 reads as ENEMY, 5 as FRIEND.
            e.now = vs[Math.max(0, Math.min(vs.length - 1, t.m_128445_("s")))];
            if (t.m_128441_("p")) {
                e.pending = vs[Math.max(0, Math.min(vs.length - 1, t.m_128445_("p")))];
                e.pendingAt = t.m_128454_("at");
            }
            // Without "hostileFrom" the delay end falls back to pendingAt, which is 0 when nothing
            // is pending.
            e.hostileFrom = t.m_128441_("hostileFrom") ? t.m_128454_("hostileFrom") : e.pendingAt;
            // A duplicate f/t pair overwrites the earlier one; loaded entries are not pruned until
            // settle.
            s.rows.computeIfAbsent(t.m_128342_("f"), k -> new HashMap<>())
                    .put(t.m_128342_("t"), e);
        }
        return s;
    }
}
