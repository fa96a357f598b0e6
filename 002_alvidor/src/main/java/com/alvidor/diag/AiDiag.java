/*
 * Collects server-side AI timing and per-mob state and sends it as packets only to players who
 * asked for it. request records each subscription under the player's UUID together with the tick
 * of the request, and onTick drops any subscription not renewed within EXPIRE_TICKS. In SYSTEMS
 * mode accumulate adds up one tick of figures from AiTimer, MobScheduler and the services
 * callback, and sendSystems turns each 20-tick window into averaged rows. It takes GoalProfiler
 * counters as differences against the prevGoals baseline, then resets the sums. In INSPECT mode
 * every tenth tick builds rows for one chosen mob per subscriber. All of this state is static and
 * shared, and clearAll puts it back to the idle state.
 */
package com.alvidor.diag;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.event.KenshiServices;
import com.alvidor.mob.BirthBudget;
import com.alvidor.mob.CrowdSystem;
import com.alvidor.mob.MobScheduler;
import com.alvidor.mob.WorldSnapshot;
import com.alvidor.network.AiDiagPacket;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.network.PacketDistributor;

/**
 * Сервер-сайдовая часть диагностики. Два режима:
 * <ul>
 *   <li>{@link #SYSTEMS} — «где тратится время» за прошедшую ~секунду. Берёт
 *       уже найденное {@link AiTimer}'ом (тело мобов: движение vs рубка vs
 *       растаскивание), {@link MobScheduler}'ом (чем занят пул/снимок) и
 *       {@link GoalProfiler}'ом (реальная стоимость каждой системы ИИ по
 *       имени цели).</li>
 *   <li>{@link #INSPECT} — «что с этим конкретным мобом»: цели, цель, путь,
 *       последние решения, состояния.</li>
 * </ul>
 * Включается только теми игроками, кто запросил; без подписчиков ничего не считает.
 */
public final class AiDiag {

    /**
     * Mode codes, also sent as the packet mode; request treats any value other than SYSTEMS and
     * INSPECT as off and drops both of that player's subscriptions.
     */
    public static final byte SYSTEMS = 1;
    public static final byte INSPECT = 2;
    public static final byte OFF     = 0;

    private AiDiag() {}

    /** Через сколько тиков без повторного запроса подписка снимается. */
    private static final int EXPIRE_TICKS = 100;
    /** Сводка уходит раз в секунду. */
    private static final int SYSTEMS_EVERY = 20;
    /** Инспекция уходит раз в полсекунды. */
    private static final int INSPECT_EVERY = 10;

    /**
     * Distance in blocks beyond which an inspected mob is reported as gone; a mob at exactly 96
     * blocks still counts as in range.
     */
    private static final double INSPECT_RANGE = 96.0;

    /**
     * Player UUID mapped to the tick of that player's last SYSTEMS request; one player may sit in
     * both subscription maps at once.
     */
    private static final Map<UUID, Integer> SYSTEMS_SUBS = new HashMap<>();
    /** Для каждого подписчика: [id сущности, тик запроса]. */
    private static final Map<UUID, int[]> INSPECT_SUBS = new HashMap<>();

    /**
     * Set only when this class switched GoalProfiler on itself, so that it switches it off again
     * only in that case and leaves a profiler enabled elsewhere running.
     */
    private static boolean profilerOurs;
    /** True while SYSTEMS subscribers were present on the previous tick. */
    private static boolean systemsLive;
    /**
     * GoalProfiler counters at the start of the current window; each report subtracts them to get
     * that window's activity, then replaces them.
     */
    private static Map<String, long[]> prevGoals = Map.of();

    // Накопители за окно сводки.
    private static int ticks;
    /**
     * Millisecond sums over the current window, except tickMax, which keeps the single worst tick.
     */
    private static double tickSum, tickMax, bodySum, aiSum, pushSum, oursSum;
    private static long mobsSum;
    /**
     * Scheduler timings summed in nanoseconds and converted when reported; schedCount sums the
     * per-tick creature counts.
     */
    private static long schedSnap, schedThink, schedApply, schedCount;
    private static final Map<String, long[]> SVC = new HashMap<>(); // name → [sum, max]

    /**
     * Every call refreshes the stored tick, so the client has to repeat the request within
     * EXPIRE_TICKS to stay subscribed; a new INSPECT request replaces the previously watched
     * entity id.
     */
    public static void request(ServerPlayer sp, byte mode, int entityId) {
        if (!sp.m_20310_(2)) return; // диагностика — только для операторов
        int now = sp.f_8924_.m_129921_();
        switch (mode) {
            case SYSTEMS -> SYSTEMS_SUBS.put(sp.m_20148_(), now);
            case INSPECT -> INSPECT_SUBS.put(sp.m_20148_(), new int[]{entityId, now});
            default -> {
                SYSTEMS_SUBS.remove(sp.m_20148_());
                INSPECT_SUBS.remove(sp.m_20148_());
            }
        }
    }

    // ---- серверный тик ---------------------------------------------------

    /**
     * @param services передаёт консьюмеру замеры сервисов за тик: имя и наносекунды
     */
    public static void onTick(MinecraftServer srv, long tickNanos,
                              Consumer<ObjLongConsumer<String>> services) {
        // With no subscribers at all nothing is measured. Clearing systemsLive makes the next
        // subscriber start with a fresh baseline and empty sums.
        if (SYSTEMS_SUBS.isEmpty() && INSPECT_SUBS.isEmpty()) {
            systemsLive = false;
            if (profilerOurs) { GoalProfiler.enabled = false; profilerOurs = false; }
            return;
        }
        int now = srv.m_129921_();
        // Expiry example: a request at tick 1000 survives through tick 1100 and is removed at tick
        // 1101, because 1101 − 1000 = 101 > 100.
        expire(SYSTEMS_SUBS.values().iterator(), now);
        INSPECT_SUBS.values().removeIf(v -> now - v[1] > EXPIRE_TICKS);

        // If only inspectors remain, systemsLive is cleared so that a later SYSTEMS subscriber
        // does not pick up stale sums.
        if (!SYSTEMS_SUBS.isEmpty()) accumulate(tickNanos, services, srv, now);
        else systemsLive = false;
        // Inspections go out on ticks divisible by 10, whatever tick the request arrived on.
        if (!INSPECT_SUBS.isEmpty() && now % INSPECT_EVERY == 0) sendInspections(srv);
    }

    private static void expire(Iterator<Integer> it, int now) {
        while (it.hasNext()) if (now - it.next() > EXPIRE_TICKS) it.remove();
    }

    /**
     * Called once per tick while SYSTEMS subscribers exist, and sends the report itself once the
     * window is full.
     */
    private static void accumulate(long tickNanos,
                                   Consumer<ObjLongConsumer<String>> services,
                                   MinecraftServer srv, int now) {
        if (!GoalProfiler.enabled) {
            GoalProfiler.enabled = true;
            profilerOurs = true;
        }
        // On the first tick of a reporting run, all sums and the service map are reset, so that
        // figures left over from an earlier run do not leak into the new window.
        if (!systemsLive) {
            systemsLive = true;
            // The baseline is taken at the moment systems reporting starts, so the first window
            // holds only time measured from now on.
            prevGoals = GoalProfiler.snapshot();
            ticks = 0;
            tickSum = tickMax = bodySum = aiSum = pushSum = oursSum = 0;
            mobsSum = 0;
            schedSnap = schedThink = schedApply = schedCount = 0;
            SVC.clear();
        }
        // Nanoseconds to milliseconds, e.g. 2_500_000 ns → 2.5 ms.
        double t = tickNanos / 1e6;
        ticks++;
        tickSum += t;
        tickMax = Math.max(tickMax, t);
        bodySum += AiTimer.tickMs();
        aiSum += AiTimer.aiMs();
        pushSum += AiTimer.pushMs();
        oursSum += AiTimer.ourMs();
        mobsSum += AiTimer.mobs();
        // Read by position: [0] snapshot, [1] systems in the pool, [2] applying decisions, [3]
        // creature count, as the rows in sendSystems label them.
        long[] sched = MobScheduler.lastTick();
        schedSnap += sched[0];
        schedThink += sched[1];
        schedApply += sched[2];
        schedCount += sched[3];

        // The services callback reports each name with its nanoseconds for this tick. Non-positive
        // times are skipped, so a service that did no work never gets an entry; otherwise its
        // total and worst tick are kept per name.
        services.accept((name, ns) -> {
            if (ns <= 0) return;
            long[] a = SVC.computeIfAbsent(name, k -> new long[2]);
            a[0] += ns;
            if (ns > a[1]) a[1] = ns;
        });

        if (ticks >= SYSTEMS_EVERY) sendSystems(srv);
    }

    private static void sendSystems(MinecraftServer srv) {
        // n is at least 1 so the divisions below cannot divide by zero; seconds assumes 20 ticks
        // per second, so a full window of 20 ticks gives 1.0.
        int n = Math.max(1, ticks);
        double seconds = n / 20.0;
        // Mob count averaged over the window and rounded, e.g. 4010 summed over 20 ticks → 200.5 →
        // 201.
        int mobs = (int) Math.round((double) mobsSum / n);
        List<AiDiagPacket.Row> rows = new ArrayList<>();

        String sec = "Тик сервера, мс";
        rows.add(new AiDiagPacket.Row(sec, "тик (средний / худший)",
                (float) (tickSum / n), (float) tickMax, 0));
        // Per-mob cost in microseconds: average milliseconds per tick ÷ mobs × 1000, e.g. 4 ms
        // over 200 mobs → 20 µs; zero mobs gives 0.
        rows.add(new AiDiagPacket.Row(sec,
                "тела наших мобов: " + mobs + " шт. (мс / мкс на моба)",
                (float) (bodySum / n), mobs == 0 ? 0f
                : (float) (bodySum / n / mobs * 1000.0), 0));
        rows.add(new AiDiagPacket.Row(sec, "  шаг ИИ: ход, столкновения, цели",
                (float) (aiSum / n), 0, 0));
        rows.add(new AiDiagPacket.Row(sec, "    растаскивание",
                (float) (pushSum / n), 0, 0));
        rows.add(new AiDiagPacket.Row(sec, "  наш код в теле",
                (float) (oursSum / n), 0, 0));

        String sch = "Планировщик новой архитектуры (R05), мс за тик";
        // schedCount / n is integer division on longs, so the shown creature count is truncated.
        rows.add(new AiDiagPacket.Row(sch,
                "снимок мира (существ: " + schedCount / n + ")",
                (float) (schedSnap / 1e6 / n), 0, 0));
        rows.add(new AiDiagPacket.Row(sch,
                "системы в пуле (" + MobScheduler.systems().size() + ")",
                (float) (schedThink / 1e6 / n), 0, 0));
        rows.add(new AiDiagPacket.Row(sch, "применение решений",
                (float) (schedApply / 1e6 / n), 0, 0));
        // The two summary values fill the two numeric columns: mobs in a crush, then the largest
        // neighbour count.
        int[] crowd = CrowdSystem.INSTANCE.summary();
        rows.add(new AiDiagPacket.Row(sch,
                "теснота: мобов в давке (≥3 вплотную) / максимум соседей",
                crowd[0], crowd[1], 0));
        int[] births = BirthBudget.lastSecond();
        rows.add(new AiDiagPacket.Row(sch,
                "рождение тел за секунду: родилось / отказано бюджетом (≤6 на тик)",
                births[0], births[1], 0));
        rows.add(new AiDiagPacket.Row(sch,
                "сервисы: перенесено запусков за секунду (бюджет тика)",
                KenshiServices.deferredLastSecond(), 0, 0));

        // --- ИИ: цели по именам через GoalProfiler ---
        Map<String, long[]> goals = GoalProfiler.snapshot();
        // Goal names are grouped into systems by AiSystems.of. perGoal keeps each goal's own rates
        // so the costliest can be listed separately.
        Map<AiSystems.System, double[]> bySystem = new EnumMap<>(AiSystems.System.class);
        List<Map.Entry<String, double[]>> perGoal = new ArrayList<>();
        for (var e : goals.entrySet()) {
            long[] cur = e.getValue();
            // A goal missing from the baseline is diffed against zeros, so all its counters so far
            // count. Time is the sum of the first two counters, e.g. a 30_000_000 ns increase over
            // 1.0 s → 30 ms per second.
            long[] prev = prevGoals.getOrDefault(e.getKey(), new long[4]);
            double ms = (cur[0] - prev[0] + cur[1] - prev[1]) / 1e6 / seconds;
            double checks = (cur[2] - prev[2]) / seconds;
            double works = (cur[3] - prev[3]) / seconds;
            // Goals with no time, checks or work in this window are left out of both tables.
            if (ms <= 0 && checks <= 0 && works <= 0) continue;
            var s = bySystem.computeIfAbsent(AiSystems.of(e.getKey()), k -> new double[3]);
            s[0] += ms;
            s[1] += checks;
            s[2] += works;
            perGoal.add(Map.<String, double[]>entry(e.getKey(),
                    new double[]{ms, checks, works}));
        }
        // The current counters become the baseline for the next window.
        prevGoals = goals;

        String ss = "Системы (цели ИИ): мс в секунду / проверок в с / работ в с";
        bySystem.entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]))
                .forEach(e -> rows.add(new AiDiagPacket.Row(ss,
                        e.getKey().label + " · " + e.getKey().stage,
                        (float) e.getValue()[0], (float) e.getValue()[1],
                        (float) e.getValue()[2])));

        // Sorted by milliseconds per second, highest first; only the top 14 are sent.
        perGoal.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
        String sg = "Цели — дороже всего (мс в секунду / проверок / работ)";
        for (int i = 0; i < Math.min(14, perGoal.size()); i++) {
            var e = perGoal.get(i);
            rows.add(new AiDiagPacket.Row(sg,
                    e.getKey() + "  [" + AiSystems.of(e.getKey()).label + "]",
                    (float) e.getValue()[0], (float) e.getValue()[1],
                    (float) e.getValue()[2]));
        }

        // --- директора и сервисы ---
        List<Map.Entry<String, long[]>> svc = new ArrayList<>(SVC.entrySet());
        // Services are ranked by total nanoseconds and the top 10 are kept. The first column is
        // the per-tick average (sum / 1e6 / n), and the second is the worst single tick in
        // milliseconds.
        svc.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        String sd = "Директора и сервисы: мс за тик в среднем / худший тик";
        for (int i = 0; i < Math.min(10, svc.size()); i++) {
            rows.add(new AiDiagPacket.Row(sd, svc.get(i).getKey(),
                    (float) (svc.get(i).getValue()[0] / 1e6 / n),
                    (float) (svc.get(i).getValue()[1] / 1e6), 0));
        }

        // TPS comes from the average tick with a floor of 50 ms, e.g. an 80 ms average → 1000/80 =
        // 12.5, and 30 ms → 20.
        AiDiagPacket pkt = new AiDiagPacket(SYSTEMS,
                String.format(Locale.ROOT, "за %.1f с, TPS %.1f",
                        seconds, Math.min(20.0, 1000.0 / Math.max(50.0, tickSum / n))),
                rows);
        // Subscribers who cannot be found are skipped but stay in the map until their subscription
        // expires.
        for (UUID id : SYSTEMS_SUBS.keySet()) {
            ServerPlayer sp = srv.m_6846_().m_11259_(id);
            if (sp != null) KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), pkt);
        }

        // Sums restart for the next window; systemsLive stays true, so the baseline is not taken
        // again.
        ticks = 0;
        tickSum = tickMax = bodySum = aiSum = pushSum = oursSum = 0;
        mobsSum = 0;
        schedSnap = schedThink = schedApply = schedCount = 0;
        SVC.clear();
    }

    /**
     * Each inspector gets a separate packet for the entity id they asked for, looked up through
     * that player.
     */
    private static void sendInspections(MinecraftServer srv) {
        for (var e : INSPECT_SUBS.entrySet()) {
            ServerPlayer sp = srv.m_6846_().m_11259_(e.getKey());
            if (sp == null) continue;
            Entity ent = sp.m_284548_().m_6815_(e.getValue()[0]);
            String header;
            List<AiDiagPacket.Row> rows;
            // Rows are built only for a KenshiMobBase that passes m_6084_ and is within range.
            // Otherwise the player still gets a packet, with an explanatory header and no rows, so
            // the client can show that the mob is gone.
            if (ent instanceof KenshiMobBase mob && mob.m_6084_()
                    && !(mob.m_20270_(sp) > INSPECT_RANGE)) {
                header = mob.m_7755_().getString() + " · " + mob.raceProfile().id()
                        + " · #" + mob.m_19879_();
                rows = inspect(mob);
            } else {
                header = "моб пропал (умер, выгружен или дальше " + (int) INSPECT_RANGE + " блоков)";
                rows = List.of();
            }
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new AiDiagPacket(INSPECT, header, rows));
        }
    }

    /** Готовит строки инспекции моба. */
    static List<AiDiagPacket.Row> inspect(KenshiMobBase mob) {
        // Rows are grouped by their first argument, the section title.
        List<AiDiagPacket.Row> rows = new ArrayList<>();
        String s1 = "Кто";
        rows.add(AiDiagPacket.Row.text(s1, "роль " + mob.brain().role()
                + ", фракция " + mob.getFactionId()
                + (mob.getOwnerUUID().isPresent() ? ", есть хозяин" : "")
                + (mob.getSquadId().isPresent() ? ", в отряде" : "")));
        // Active states are joined with "; "; if none apply, a single "normal" line is sent
        // instead.
        StringBuilder flags = new StringBuilder();
        if (mob.m_21525_()) flags.append("ИИ выключен; ");
        if (mob.isKnockedOut()) flags.append("без сознания; ");
        if (mob.isCrawling()) flags.append("ползёт; ");
        if (mob.isInDialog()) flags.append("в разговоре; ");
        rows.add(AiDiagPacket.Row.text(s1, flags.length() == 0 ? "состояние обычное"
                : flags.toString()));
        rows.add(AiDiagPacket.Row.text(s1, String.format(Locale.ROOT,
                "позиция %.1f %.1f %.1f", mob.m_20185_(), mob.m_20186_(), mob.m_20189_())));
        rows.add(AiDiagPacket.Row.text(s1, "намерение: " + mob.brain().intent()));

        // A snapshot is only looked up for a ServerLevel. si stays −1 when there is no snapshot or
        // the mob is not in it, and then the neighbour row is left out.
        WorldSnapshot snap = mob.m_9236_() instanceof ServerLevel sl
                ? MobScheduler.snapshot(sl) : null;
        int si = snap == null ? -1 : snap.indexOf(mob.m_19879_());
        if (si >= 0) rows.add(AiDiagPacket.Row.text(s1,
                "вплотную соседей (снимок): " + CrowdSystem.count(snap, si)));

        String s2 = "Цель и путь";
        LivingEntity t = mob.m_5448_();
        rows.add(AiDiagPacket.Row.text(s2, t == null ? "цели боя нет"
                : String.format(Locale.ROOT, "цель боя: %s, %.1f бл.",
                t.m_7755_().getString(), t.m_20270_(mob))));
        rows.add(AiDiagPacket.Row.text(s2, "движение: " + mob.locomotion.describe()));
        // The format labels the parts as current node, node count, end position and a suffix when
        // the end is marked unreachable.
        Path path = mob.m_21573_().m_26570_();
        rows.add(AiDiagPacket.Row.text(s2, path == null ? "пути нет"
                : String.format(Locale.ROOT, "путь: узел %d из %d, конец %s%s",
                path.m_77399_(), path.m_77398_(), path.m_77406_().m_123344_(),
                path.m_77403_() ? "" : " (не достижим)")));

        String s3 = "Цели (* — исполняется)";
        for (String l : mob.debugGoals()) rows.add(AiDiagPacket.Row.text(s3, l));
        String s4 = "Целеуказание (кого бить)";
        for (String l : mob.debugTargetGoals()) rows.add(AiDiagPacket.Row.text(s4, l));

        String s5 = "Последние решения";
        Level level = mob.m_9236_();
        // The resolver turns entity ids in decisions into "name #id", or just "#id" when the id no
        // longer resolves in the mob's level.
        for (String l : mob.decisions.describe(mob.f_19797_, id -> {
            Entity en = level.m_6815_(id);
            return en == null ? "#" + id : en.m_7755_().getString() + " #" + id;
        })) rows.add(AiDiagPacket.Row.text(s5, l));
        return rows;
    }

    /**
     * Drops every subscription and accumulator and turns GoalProfiler off only if this class was
     * the one that enabled it.
     */
    public static void clearAll() {
        SYSTEMS_SUBS.clear();
        INSPECT_SUBS.clear();
        if (profilerOurs) GoalProfiler.enabled = false;
        profilerOurs = false;
        systemsLive = false;
        prevGoals = Map.of();
        ticks = 0;
        tickSum = tickMax = bodySum = aiSum = pushSum = oursSum = 0;
        mobsSum = 0;
        schedSnap = schedThink = schedApply = schedCount = 0;
        SVC.clear();
    }
}
