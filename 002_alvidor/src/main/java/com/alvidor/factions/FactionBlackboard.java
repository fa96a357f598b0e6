package com.alvidor.factions;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Общая доска фракции — состояние, которое делят между собой все её члены:
 *
 * <ul>
 *   <li>{@code reportDamage} / {@code reportDeath} — «здесь нас бьют/убили»:
 *       поднимают угрозу чанка и заявку на помощь;</li>
 *   <li>{@code raiseAlert} / {@code raiseCityAlarm} — заявки на помощь, к которым
 *       сбегаются бойцы ({@link #nearestAlert});</li>
 *   <li>{@code reportKill} / {@code reportDeath} — сдвиг боевого духа фракции.</li>
 * </ul>
 *
 * Угроза хранится плоско ({@link Long2FloatOpenHashMap} на фракцию, ключ —
 * упакованные координаты чанка), затухает во времени и перетекает в соседние
 * чанки ({@link #DIFFUSE}).
 */
public final class FactionBlackboard {

    /** Доска на фракцию. */
    private static final Map<FactionId, FactionBlackboard> BOARDS = new EnumMap<>(FactionId.class);

    /**
     * A board is created on first use, one per faction. clearAll drops danger, alerts and morale
     * together.
     */
    public static FactionBlackboard of(FactionId f) {
        return BOARDS.computeIfAbsent(f, k -> new FactionBlackboard());
    }

    /** Очистить ВСЕ доски фракций. */
    public static void clearAll() {
        BOARDS.clear();
    }

    // ---- тюнинг --------------------------------------------------------------

    /** Множитель затухания угрозы чанка за тик. */
    private static final float DECAY = 0.985f;
    /** Какой долей угрозы чанк делится с четырьмя соседями за тик (диффузия). */
    private static final float DIFFUSE = 0.05f;
    /** Нижний порог — ниже угрозу забываем. */
    private static final float EPS = 0.05f;
    /** Потолок числа горячих чанков на фракцию; сверх него остаётся сильнейшая половина. */
    private static final int CAP = 2048;
    /** Время жизни заявки на помощь, тиков (1200 = 1 мин). */
    private static final long ALERT_TTL = 1200L;
    /** Базовое число бойцов на заявку. */
    public static final int ALERT_RESPONDERS = 4;
    /** Сколько бойцов добавляет к заявке каждая смерть у точки. */
    public static final int ALERT_PER_DEATH = 4;
    /** Верхний предел числа бойцов на заявку. */
    public static final int ALERT_NEED_MAX = 24;

    // ---- состояние -----------------------------------------------------------

    /** Карта угрозы: чанк → уровень угрозы (примитивные ключи и значения, без боксинга). */
    private final Long2FloatOpenHashMap danger = new Long2FloatOpenHashMap();
    /** Переиспользуемый буфер диффузии. */
    private final Long2FloatOpenHashMap spreadBuf = new Long2FloatOpenHashMap();

    /** Ключ чанка по позиции блока — без создания {@link ChunkPos}. */
    private static long key(BlockPos p) {
        // The shift floors for negative coordinates: block x = -1 falls into chunk -1, not 0.
        return ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }

    /**
     * Нашего ударили в точке {@code pos} на {@code damage} — поднять угрозу
     * чанка и заявку на помощь.
     */
    public static void reportDamage(FactionId f, BlockPos pos, float damage, long now) {
        if (f == FactionId.NONE || damage <= 0f) return;
        FactionBlackboard b = of(f);
        // Damage adds a tenth of its amount, so a 20-point hit adds 2.0 danger. A death adds a
        // flat 1.0.
        b.danger.addTo(key(pos), damage * 0.1f);
        // Escalation 0: repeated hits keep the alert alive but never raise its need.
        b.raiseAlert(pos, 1, now, 0);   // обычная тревога: «по нам бьют»
    }

    /**
     * Наш умер в точке {@code pos} — угроза чанка растёт, поднимается
     * приоритетная заявка, боевой дух фракции падает.
     */
    public static void reportDeath(FactionId f, BlockPos pos, long now) {
        if (f == FactionId.NONE) return;
        FactionBlackboard b = of(f);
        b.danger.addTo(key(pos), 1.0f);
        // ПРИОРИТЕТНАЯ заявка: каждая смерть у точки добавляет
        // {@link #ALERT_PER_DEATH} бойцов к сбору.
        b.raiseAlert(pos, 2, now, ALERT_PER_DEATH);
        // Each death costs 0.03 and each kill gives 0.02, clamped to ±0.25. From zero, nine deaths
        // reach the floor.
        b.moraleBias = Math.max(-0.25f, b.moraleBias - 0.03f);
    }

    /** Наш убил — боевой дух фракции растёт. */
    public static void reportKill(FactionId f) {
        if (f == FactionId.NONE) return;
        FactionBlackboard b = of(f);
        b.moraleBias = Math.min(0.25f, b.moraleBias + 0.02f);
    }

    /** Сдвиг боевого духа (−0.25..+0.25): >0 — на подъёме (победы), <0 — упадок (потери). */
    public float moraleBias() { return moraleBias; }

    private float moraleBias = 0.0f;

    /** Текущая угроза чанка: 0 — тихо. */
    public float dangerAt(BlockPos pos) { return danger.get(key(pos)); }

    // ---- заявки на помощь ----------------------------------------------------

    /** Заявка на помощь: где сбор, насколько срочно и сколько бойцов нужно. */
    public static final class Alert {
        /** Где сбор — точка последнего известного события. */
        public BlockPos pos;
        /** 2 — приоритет (гибель своего), 1 — обычная тревога (нас бьют). */
        public int priority;
        /** Тик, до которого заявка жива. */
        public long until;
        /** Сколько бойцов УЖЕ взяли заявку. */
        public int claimed;
        /** Сколько бойцов нужно (= {@link #ALERT_RESPONDERS} + эскалация). */
        public int need = ALERT_RESPONDERS;
        /** Ключ города, если это тревога города; null — обычная заявка. */
        @Nullable public String cityKey;
        /** Подозреваемый, за которым гонится город. */
        @Nullable public UUID suspect;
        /** До какого тика длится погоня за подозреваемым. */
        public long chaseUntil;
        /** Тик последнего подкрепления. */
        public long lastReinforce = Long.MIN_VALUE / 2;

        Alert(BlockPos pos, int priority, long until) {
            this.pos = pos; this.priority = priority; this.until = until;
        }

        public BlockPos pos() { return pos; }
        public long until() { return until; }
    }

    private final java.util.List<Alert> alerts = new ArrayList<>();

    /** Минимальное число бойцов на тревогу города. */
    public static final int CITY_ALARM_NEED = 6;
    /** Сколько тиков длится погоня за подозреваемым (2400 = 2 мин). */
    public static final long CITY_CHASE_TICKS = 2400L;

    /**
     * Поднять заявку на {@code pos}. Если рядом (ближе 32 блоков) уже есть
     * заявка — усилить её и продлить; иначе создать новую (не больше 16 заявок).
     */
    public void raiseAlert(BlockPos pos, int priority, long now, int escalate) {
        for (Alert a : alerts) {
            // Squared distance compared with 32² = 1024. The first alert within range absorbs the
            // event and keeps its original position.
            if (a.pos.m_123331_(pos) < 32.0 * 32.0) {
                a.priority = Math.max(a.priority, priority);
                a.until = now + ALERT_TTL;
                // Эскалация: каждый новый повод у этой точки просит ещё бойцов.
                a.need = Math.min(ALERT_NEED_MAX, a.need + escalate);
                return;
            }
        }
        // With 16 alerts open, an event far from all of them is dropped without a trace.
        if (alerts.size() < 16) {   // не даём тревогам размножаться без предела
            Alert nu = new Alert(pos.m_7949_(), priority, now + ALERT_TTL);
            // A death alert starts at 4 + 4 = 8 fighters. Each further death nearby adds 4, up to
            // 24.
            nu.need = Math.min(ALERT_NEED_MAX, ALERT_RESPONDERS + escalate);
            alerts.add(nu);
        }
    }

    /**
     * Тревога города. Берёт существующую заявку этого города, иначе обычную
     * заявку без города рядом с {@code pos}, иначе создаёт новую. Такая заявка
     * требует не меньше {@link #CITY_ALARM_NEED} бойцов и помнит подозреваемого
     * до {@link #CITY_CHASE_TICKS} тиков.
     *
     * @param escalate сколько бойцов добавить сверх текущего сбора
     * @return заявка, или null, если заявок уже 16
     */
    @Nullable
    public Alert raiseCityAlarm(String cityKey, UUID suspect, BlockPos pos,
                                int priority, int escalate, long now) {
        // Сначала заявка ЭТОГО города
        Alert a = null;
        // This search ignores expiry, so an expired alert of this city not yet removed by tick is
        // reused.
        for (Alert x : alerts) { if (cityKey.equals(x.cityKey)) { a = x; break; } }
        if (a == null) for (Alert x : alerts) {   // иначе обычная заявка рядом
            // A plain alert nearby is taken over and becomes this city's alert.
            if (x.cityKey == null && x.pos.m_123331_(pos) < 32.0 * 32.0) { a = x; break; }
        }
        if (a == null) {
            if (alerts.size() >= 16) return null;
            a = new Alert(pos.m_7949_(), priority, now + ALERT_TTL);
            alerts.add(a);
        }
        a.cityKey = cityKey;
        a.suspect = suspect;
        a.pos = pos.m_7949_();   // сбор — у свежего места
        a.priority = Math.max(a.priority, priority);
        a.until = now + ALERT_TTL;
        a.chaseUntil = now + CITY_CHASE_TICKS;
        // Need is raised to at least 6, then escalation is added. For example, an existing need of
        // 4 with escalate 2 gives 8, capped at 24.
        a.need = Math.min(ALERT_NEED_MAX, Math.max(a.need, CITY_ALARM_NEED) + escalate);
        return a;
    }

    /** Открытая тревога ЭТОГО города — или null. */
    @Nullable
    public Alert cityAlarm(String cityKey, long now) {
        // An alert whose until equals now still counts as open, matching the until < now removal
        // in tick.
        for (Alert a : alerts) if (a.until >= now && cityKey.equals(a.cityKey)) return a;
        return null;
    }

    /** Подозреваемого увидели — перенести к нему сбор, пока идёт погоня. */
    public void noteSuspectSeen(String cityKey, UUID id, BlockPos pos, long now) {
        for (Alert a : alerts) {
            if (cityKey.equals(a.cityKey) && id.equals(a.suspect) && now <= a.chaseUntil) {
                a.pos = pos.m_7949_();
                // Until is only ever lengthened, and never past the chase end. For example,
                // now=100 and chaseUntil=2500 give at least 1300.
                a.until = Math.max(a.until, Math.min(now + ALERT_TTL, a.chaseUntil));
                return;
            }
        }
    }

    /** Есть ли живая заявка ближе {@code radius} к {@code from}. */
    public boolean alertNear(BlockPos from, double radius, long now) {
        for (Alert a : alerts)
            if (a.until >= now && a.pos.m_123331_(from) < radius * radius) return true;
        return false;
    }

    /**
     * Ближайшая живая заявка, у которой ещё есть свободные места. Радиус поиска —
     * не меньше {@code radius}, а у разросшихся заявок больше: 32 блока плюс 12
     * на каждого бойца сверх базы.
     */
    @Nullable
    public Alert nearestAlert(BlockPos from, double radius, long now) {
        Alert best = null;
        double bd = Double.MAX_VALUE;
        for (Alert a : alerts) {
            if (a.until < now || a.claimed >= a.need) continue;
            double d = a.pos.m_123331_(from);
            // A grown alert is seen from further away: need 24 gives 32 + 12·20 = 272 blocks.
            double r = Math.max(radius, 32.0 + 12.0 * (a.need - ALERT_RESPONDERS));
            if (d < r * r && (best == null || d < bd)) { bd = d; best = a; }
        }
        return best;
    }

    // ---- тик мира ------------------------------------------------------------

    /** Тик всех досок: протухшие заявки, затухание морали и угрозы, диффузия. */
    public static void tickAll(long now) {
        for (FactionBlackboard b : BOARDS.values()) b.tick(now);
    }

    private void tick(long now) {
        // протухшие заявки уходят
        alerts.removeIf(a -> a.until() < now);
        // 0.995 per tick roughly halves the bias every 138 ticks.
        moraleBias *= 0.995f;             // упадок/подъём гаснет со временем
        if (danger.isEmpty()) return;

        // Угроза сильных чанков перетекает в четыре соседних. Обход через
        // fastIterator — на примитивах, без боксинга.
        boolean spread = false;
        // Spread is collected in a separate buffer and applied after the loop, so danger is never
        // modified while being iterated.
        spreadBuf.clear();
        if (danger.size() < CAP) {   // у переполненной карты диффузия пропускается
            ObjectIterator<Long2FloatMap.Entry> it = danger.long2FloatEntrySet().fastIterator();
            while (it.hasNext()) {
                Long2FloatMap.Entry e = it.next();
                float v = e.getFloatValue();
                // The source chunk keeps its full value; neighbours only gain. For example, v = 4
                // gives each neighbour 0.05.
                if (v < 0.4f) continue;                   // слабая угроза не растекается
                spread = true;
                long pk = e.getLongKey();
                int cx = ChunkPos.m_45592_(pk), cz = ChunkPos.m_45602_(pk);
                float share = v * DIFFUSE * 0.25f;        // четверть — каждому из четырёх
                spreadBuf.addTo(ChunkPos.m_45589_(cx + 1, cz), share);
                spreadBuf.addTo(ChunkPos.m_45589_(cx - 1, cz), share);
                spreadBuf.addTo(ChunkPos.m_45589_(cx, cz + 1), share);
                spreadBuf.addTo(ChunkPos.m_45589_(cx, cz - 1), share);
            }
        }
        if (spread) {   // добавить растёкшееся в карту угрозы
            ObjectIterator<Long2FloatMap.Entry> it = spreadBuf.long2FloatEntrySet().fastIterator();
            while (it.hasNext()) {
                Long2FloatMap.Entry e = it.next();
                danger.addTo(e.getLongKey(), e.getFloatValue());
            }
        }
        // затухание: всё, что ниже EPS, забываем
        ObjectIterator<Long2FloatMap.Entry> dit = danger.long2FloatEntrySet().fastIterator();
        while (dit.hasNext()) {
            Long2FloatMap.Entry e = dit.next();
            // 0.985 per tick: a danger of 1.0 falls below EPS after about 198 ticks.
            float v = e.getFloatValue() * DECAY;
            if (v < EPS) dit.remove();
            else e.setValue(v);
        }
        // Сверх потолка оставляем сильнейшую половину.
        if (danger.size() > CAP) {
            java.util.List<long[]> all = new java.util.ArrayList<>(danger.size());
            ObjectIterator<Long2FloatMap.Entry> eit = danger.long2FloatEntrySet().iterator();
            while (eit.hasNext()) {
                Long2FloatMap.Entry e = eit.next();
                // The float is kept as its raw bits in the long slot; the (int) cast below
                // recovers them exactly.
                all.add(new long[] { e.getLongKey(), Float.floatToIntBits(e.getFloatValue()) });
            }
            all.sort((a, b) -> Float.compare(Float.intBitsToFloat((int) b[1]), Float.intBitsToFloat((int) a[1])));
            danger.clear();
            // Size is above CAP here, so the list always has at least CAP / 2 entries.
            for (int i = 0; i < CAP / 2; i++) danger.put(all.get(i)[0], Float.intBitsToFloat((int) all.get(i)[1]));
        }
    }
}
