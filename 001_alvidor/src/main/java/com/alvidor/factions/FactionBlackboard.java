package com.alvidor.factions;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * БЛЭКБОРД ФРАКЦИИ — её разделяемая картина мира:
 *
 * <ul>
 *   <li><b>danger</b> — поле угрозы по чанкам, затухающее с каждым тиком:
 *       0.1 за единицу урона и +1.0 за смерть, с диффузией в соседние чанки;</li>
 *   <li><b>alerts</b> — тревоги в местах гибели с ТТЛ и ограничением на число откликнувшихся;</li>
 *   <li><b>morale</b> — сдвиг морали от убийств и потерь.</li>
 * </ul>
 * Хранение не персистентно: данные живут только в памяти.
 */
public final class FactionBlackboard {

    /**
     * At 0.985 per tick, an isolated 1.0 falls below EPS after about 198 ticks.
     */
    private static final float DECAY = 0.985f;      // затухание угрозы за тик
    /**
     * The source keeps its value while each of the four neighbours gains v × 0.0125, so 1.0 adds
     * 0.0125 to each.
     */
    private static final float DIFFUSE = 0.05f;     // доля, растекающаяся на четыре соседних чанка
    private static final float EPS = 0.05f;         // ниже — запись выкидываем
    /**
     * At CAP entries or more, diffusion stops. Above CAP, tick trims to the CAP/2 strongest.
     */
    private static final int CAP = 2048;
    private static final long ALERT_TTL = 1200L;    // время жизни тревоги в тиках

    /**
     * There is one board per faction, held statically and not saved; clearAll drops them all.
     */
    private static final Map<FactionId, FactionBlackboard> BOARDS = new EnumMap<>(FactionId.class);

    public static FactionBlackboard of(FactionId faction) {
        return BOARDS.computeIfAbsent(faction, k -> new FactionBlackboard());
    }

    /** Сбрасывает блэкборды всех фракций. */
    public static void clearAll() {
        BOARDS.clear();
    }

    private FactionBlackboard() {}

    // --- угроза: экспоненциально затухающее поле ---
    private final Long2FloatOpenHashMap danger = new Long2FloatOpenHashMap();

    private static long key(BlockPos pos) {
        // The arithmetic shift floors negative coordinates too, so x = -1 falls in chunk -1, not
        // 0.
        return ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Каждый удар добавляет угрозу в чанке. */
    public static void reportDamage(FactionId faction, BlockPos pos, float damage) {
        if (faction == FactionId.NONE || damage <= 0f) return;
        FactionBlackboard b = of(faction);
        // 20 damage adds 2.0 to the chunk.
        b.danger.addTo(key(pos), damage * 0.1f);
    }

    /**
     * Смерть бойца фракции: +1.0 угрозы в чанке, тревога с приоритетом 2
     * и падение морали.
     */
    public static void reportDeath(FactionId faction, BlockPos pos, long now) {
        if (faction == FactionId.NONE) return;
        FactionBlackboard b = of(faction);
        b.danger.addTo(key(pos), 1.0f);
        b.raiseAlert(pos, 2, now);
        // Without kills or decay, the floor of -0.25 is hit on the ninth death.
        b.moraleBias = Math.max(-0.25f, b.moraleBias - 0.03f);
    }

    /** Сколько бойцов может откликнуться на одну тревогу. */
    public static final int ALERT_RESPONDERS = 4;

    /** Убийство, совершённое фракцией, поднимает её мораль. */
    public static void reportKill(FactionId faction) {
        if (faction == FactionId.NONE) return;
        FactionBlackboard b = of(faction);
        // Without deaths or decay, the ceiling of 0.25 is hit on the thirteenth kill.
        b.moraleBias = Math.min(0.25f, b.moraleBias + 0.02f);
    }

    /**
     * Сдвиг морали фракции: +0.02 за убийство, −0.03 за смерть своего,
     * в пределах ±0.25; затухает в {@link #tick}.
     */
    private float moraleBias = 0.0f;

    public float moraleBias() { return moraleBias; }

    /** Уровень угрозы в чанке позиции. */
    public float dangerAt(BlockPos pos) { return danger.get(key(pos)); }

    /** Тревога фракции — с ТТЛ, приоритетом и счётчиком откликнувшихся. */
    public static final class Alert {
        public final BlockPos pos;
        public int priority;
        public long until;
        public int claimed;
        Alert(BlockPos pos, int priority, long until) { this.pos = pos; this.priority = priority; this.until = until; }
        public BlockPos pos() { return pos; }
        public long until() { return until; }
    }
    private final List<Alert> alerts = new ArrayList<>();

    /** Слить новую тревогу со старой в радиусе 32 блоков; всего не больше 16 тревог. */
    public void raiseAlert(BlockPos pos, int priority, long now) {
        for (Alert a : alerts) {
            // Squared distance is compared to 32*32. The first alert in range absorbs the new one,
            // keeps the higher priority, gets a fresh TTL and keeps its claimed count.
            if (a.pos.m_123331_(pos) < 32 * 32) {
                a.priority = Math.max(a.priority, priority);
                a.until = now + ALERT_TTL;
                return;
            }
        }
        // Once 16 alerts exist, a new alert outside every existing radius is dropped.
        if (alerts.size() < 16) {
            alerts.add(new Alert(pos.m_7949_(), priority, now + ALERT_TTL));
        }
    }

    /** Ближайшая живая тревога в радиусе, у которой ещё есть места для откликнувшихся; иначе null. */
    @Nullable
    public Alert nearestAlert(BlockPos from, double radius, long now) {
        Alert best = null;
        // The search starts at the radius squared, and strict < excludes an alert exactly at the
        // radius.
        double bestDist = radius * radius;
        for (Alert a : alerts) {
            // An alert is still live while until == now. Alerts with ALERT_RESPONDERS claims are
            // skipped.
            if (a.until < now || a.claimed >= ALERT_RESPONDERS) continue;
            double d = a.pos.m_123331_(from);
            if (d < bestDist) {
                bestDist = d;
                best = a;
            }
        }
        return best;
    }

    /** Общий тик затухания всех блэкбордов. */
    public static void tickAll(long now) {
        for (FactionBlackboard b : BOARDS.values()) b.tick(now);
    }

    private void tick(long now) {
        alerts.removeIf(a -> a.until < now);
        // With no new events, morale halves in about 138 ticks.
        moraleBias *= 0.995f;

        if (danger.isEmpty()) return;
        // диффузия: каждая запись не слабее 0.4 отдаёт по DIFFUSE/4 четырём соседям
        Long2FloatOpenHashMap spread = null;
        // Shares collect in a separate map, so they neither feed back within this pass nor change
        // danger while it is iterated.
        if (danger.size() < CAP) {
            for (var e : danger.long2FloatEntrySet()) {
                float v = e.getFloatValue();
                if (v < 0.4f) continue;
                if (spread == null) spread = new Long2FloatOpenHashMap();
                long k = e.getLongKey();
                int cx = ChunkPos.m_45592_(k), cz = ChunkPos.m_45602_(k);
                float share = v * DIFFUSE * 0.25f;
                spread.addTo(ChunkPos.m_45589_(cx + 1, cz), share);
                spread.addTo(ChunkPos.m_45589_(cx - 1, cz), share);
                spread.addTo(ChunkPos.m_45589_(cx, cz + 1), share);
                spread.addTo(ChunkPos.m_45589_(cx, cz - 1), share);
            }
        }
        if (spread != null) {
            for (var e : spread.long2FloatEntrySet()) {
                danger.addTo(e.getLongKey(), e.getFloatValue());
            }
        }
        // Decay runs after diffusion, so shares spread this tick are decayed in the same tick.
        var it = danger.long2FloatEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            float v = e.getFloatValue() * DECAY;
            if (v < EPS) it.remove();
            else e.setValue(v);
        }

        if (danger.size() > CAP) {
            // кап превышен: оставляем половину самых сильных записей
            List<long[]> all = new ArrayList<>(danger.size());
            for (var e : danger.long2FloatEntrySet()) {
                // Float bits are packed next to the key so each pair sorts together.
                all.add(new long[] {e.getLongKey(), Float.floatToIntBits(e.getFloatValue())});
            }
            // Sorted by descending value, the top CAP/2 = 1024 entries survive. Size > CAP
            // guarantees there are that many.
            all.sort((a, b) -> Float.compare(Float.intBitsToFloat((int) b[1]), Float.intBitsToFloat((int) a[1])));
            danger.clear();
            for (int i = 0; i < CAP / 2; i++) {
                danger.put(all.get(i)[0], Float.intBitsToFloat((int) all.get(i)[1]));
            }
        }
    }
}
