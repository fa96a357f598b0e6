/*
 * Watchdog for long soak runs that, once switched on, samples every 20th counted server tick and
 * records lasting faults of KenshiMobBase mobs, sieges and squads into a run log. onServerTick
 * drives probe for each live mob in a ticking chunk, probeSieges per level and probeSquads every
 * 200 counted ticks. Each subject has a Track in TRACKS whose since and reported maps let hold,
 * holdRaw and hit raise a fault only after its threshold and once per streak. Every fault goes
 * through record, which keeps running totals, a per-minute window and capped examples. noteDeath
 * and the onLog tap feed record from outside the tick, and setEnabled must open the log before any
 * of this is written.
 */
package com.alvidor.diag;

import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * SoakMonitor — сторож долгого прогона: раз в 20 тиков опрашивает мобов,
 * осады и отряды, отмечает устойчивые сбои (застревание, мёртвые и свои цели,
 * пустые осады, дубли в отрядах), смерти от среды и ошибки в логе.
 *
 * <p>Примеры и поминутные сводки пишутся в {@code <run>/kenshi_soak.log}.
 * Каждый класс сбоя фиксируется, только если состояние держится дольше
 * своего порога.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoakMonitor {

    private SoakMonitor() {}

    /** Период опроса мобов, тики. */
    private static final int SAMPLE_TICKS = 20;
    /**
     * A multiple of SAMPLE_TICKS, so every census tick is also a sample tick and is not cut off by
     * the early return in onServerTick (1200 / 20 = every 60th sample).
     */
    private static final int SUMMARY_TICKS = 1200; // минута
    /** Сколько примеров каждого класса логируем до «дальше только счёт». */
    private static final int EXAMPLES_PER_KIND = 40;
    /** «Не двигался» — сдвиг меньше блока. */
    private static final double MOVE_EPS = 1.0;

    /**
     * Fault classes with their threshold in level game ticks, compared in hold and holdRaw as now
     * minus streak start. STUCK_PATH, STUCK_CHASE, FROZEN_CITIZEN and SIEGE_STALL also use their
     * own threshold inside the bad condition, so the first record comes after about twice the
     * threshold. ENV_DEATH, SQUAD_DUP and the LOG kinds go straight to record and ignore it.
     */
    public enum Kind {
        NAN_POS        (0,     "позиция/скорость NaN"),
        VOID           (0,     "ниже дна мира"),
        IN_WALL        (200,   "сидит в блоке 10+ с"),
        STUCK_PATH     (600,   "есть путь, но 30 с не сдвинулся"),
        STUCK_CHASE    (600,   "30 с не может подойти к цели"),
        STALE_TARGET   (60,    "держит мёртвую/исчезнувшую цель 3+ с"),
        FRIENDLY_TARGET(40,    "целится в своего (отряд/хозяин)"),
        SPECTATOR_TARGET(0,    "целится в наблюдателя/творческого"),
        LONG_DOWN      (6000,  "лежит без сознания 5+ мин"),
        POST_UNREACHED (2400,  "2+ мин не может занять пост (стена/лейн/укрытие)"),
        FROZEN_CITIZEN (6000,  "горожанин 5 мин стоит без цели и дела"),
        ENV_DEATH      (0,     "смерть от среды (стена/падение/пустота/утопление)"),
        SQUAD_DUP      (0,     "боец числится в отряде дважды/в двух отрядах"),
        SIEGE_STALL    (18000, "фаза осады не меняется 15+ мин"),
        SIEGE_EMPTY    (2400,  "у живой осады нет живых бойцов 2+ мин"),
        LOG_ERROR      (0,     "ERROR в логе"),
        LOG_WARN       (0,     "WARN с исключением в логе");

        /** Порог устойчивости (тиков), 0 — фиксируем сразу. */
        final int ticks;
        /**
         * Human-readable text printed next to the count in report.
         */
        final String label;
        Kind(int ticks, String label) { this.ticks = ticks; this.label = label; }
    }

    /** Лог прогона. Файл открывается при включении монитора. */
    private static final DiagLog LOG = new DiagLog();

    /**
     * Gates the tick handler, the log tap and noteDeath; flipped only by setEnabled.
     */
    private static boolean enabled;
    /**
     * Counts END-phase server ticks since the last reset, not level game time. Track.seen and the
     * cleanup cut use it, while thresholds use the level's own time.
     */
    private static int tick;
    /**
     * Wall-clock start, used only for the whole minutes shown in the summary and the report.
     */
    private static long startMs;

    /**
     * AtomicInteger, because onLog increments totals outside the synchronized record path.
     */
    private static final EnumMap<Kind, AtomicInteger> TOTAL = new EnumMap<>(Kind.class);
    /**
     * Per-minute counts that summary prints and then zeroes.
     */
    private static final EnumMap<Kind, Integer> WINDOW = new EnumMap<>(Kind.class);
    /**
     * Examples already logged per kind. Cleared only by reset, so the 40-example cap applies to
     * the whole run.
     */
    private static final EnumMap<Kind, Integer> EXAMPLES = new EnumMap<>(Kind.class);
    /**
     * Concurrent map, because onLog runs on whatever thread emitted the log event.
     */
    private static final java.util.Map<String, AtomicInteger> LOG_SOURCES = new java.util.concurrent.ConcurrentHashMap<>();
    /** Тип:причина → счёт смертей. */
    private static final java.util.Map<String, Integer> DEATH_CAUSES = new java.util.TreeMap<>();
    /** Тип сущности → [первый, пик, сейчас] — снимок за каждые 60 с. */
    private static final java.util.Map<String, int[]> TYPE_COUNTS = new java.util.TreeMap<>();

    /**
     * Подопытный. Держит свои таймеры сам: {@code KenshiMobBase} не
     * обязан нести поля под наблюдения.
     */
    private static final class Track {
        /**
         * Position at the last horizontal move of more than MOVE_EPS. anchorTick is the level time
         * of that move.
         */
        Vec3 anchor;
        long anchorTick;
        /**
         * Best distance reached toward chaseTarget, and when it was reached. It resets when the
         * target changes.
         */
        double chaseBest = Double.MAX_VALUE;
        long chaseBestTick;
        UUID chaseTarget;
        /**
         * Level time at which each kind's current bad streak began.
         */
        final EnumMap<Kind, Long> since = new EnumMap<>(Kind.class);
        /**
         * Kinds already recorded for this subject. hold and holdRaw clear them when the state
         * clears; kinds raised only through hit, or added directly as SQUAD_DUP is, stay until the
         * track itself is dropped.
         */
        final Set<Kind> reported = EnumSet.noneOf(Kind.class);
        /** Тик последнего опроса — по нему чистятся пропавшие треки. */
        long seen;
    }

    /**
     * Keyed by mob UUID, campaign id, or a name-based UUID for squad members, so the three kinds
     * of subject share one map and one cleanup.
     */
    private static final java.util.Map<UUID, Track> TRACKS = new HashMap<>();

    /** Подписка на лог. */
    private static final java.util.function.Consumer<org.apache.logging.log4j.core.LogEvent> TAP = SoakMonitor::onLog;

    public static boolean enabled() { return enabled; }

    /** `-Dalvidor.soak=true` — монитор включается сам со стартом сервера. */
    @SubscribeEvent
    public static void onServerStarted(net.minecraftforge.event.server.ServerStartedEvent e) {
        if (Boolean.getBoolean("alvidor.soak")) {
            setEnabled(e.getServer(), true);
        }
    }

    /** Итоговый отчёт в лог при остановке сервера. */
    @SubscribeEvent
    public static void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent e) {
        if (!enabled) return;
        // The report goes out before disabling, because setEnabled(false) drains and closes the
        // log file.
        writeReport(e.getServer(), "ИТОГ (остановка сервера)");
        setEnabled(e.getServer(), false); // закрывает файл — запись добита
    }

    // ===== управление ====================================================

    public static synchronized void setEnabled(MinecraftServer server, boolean on) {
        // Repeated enabling does not reset counters or reopen the file.
        if (on == enabled) return;
        enabled = on;
        if (on) {
            // Reset runs before the tap is added, so TOTAL holds a counter for every kind before
            // onLog can call TOTAL.get.
            reset();
            LOG.open(server.m_6237_().toPath().resolve("kenshi_soak.log"));
            LOG.line("[soak] сторож включён");
            // Added last, so log events are only recorded once the file is open.
            LogTap.add(TAP);
        } else {
            // Сначала снимаем тап, чтобы записи не шли в закрываемый лог.
            LogTap.remove(TAP);
            LOG.line("[soak] сторож выключен");
            LOG.drain(2000);
            LOG.close();
            // Track histories are dropped on disable. Counters stay, so report still works after
            // stopping.
            TRACKS.clear();
        }
    }

    /**
     * Fills all three per-kind maps, which record, summary and report read without null checks
     * (apart from the guard in report).
     */
    public static synchronized void reset() {
        for (Kind k : Kind.values()) {
            TOTAL.put(k, new AtomicInteger());
            WINDOW.put(k, 0);
            EXAMPLES.put(k, 0);
        }
        LOG_SOURCES.clear();
        DEATH_CAUSES.clear();
        TYPE_COUNTS.clear();
        TRACKS.clear();
        // Restarts the census, squad and cleanup cadences, which are all multiples of tick.
        tick = 0;
        startMs = System.currentTimeMillis();
    }

    // ===== опрос мобов ===================================================

    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so each server tick advances tick once.
        if (!enabled || e.phase != TickEvent.Phase.END) return;
        // Pre-increment: ticks 20, 40, 60 and so on are sampled.
        if (++tick % SAMPLE_TICKS != 0) return;
        MinecraftServer server = e.getServer();
        boolean census = tick % SUMMARY_TICKS == 0;
        // Census map exists only on minute ticks; a null value is what switches off counting in
        // the loop.
        java.util.Map<String, Integer> snap = census ? new java.util.HashMap<>() : null;
        for (ServerLevel level : server.m_129785_()) {
            // Each level's own game time, so streak times are compared within the level being
            // probed.
            long now = level.m_46467_();
            for (Entity ent : level.m_8583_()) {
                // The census counts every entity, dead or not a mob, before the KenshiMobBase
                // filter below.
                if (snap != null) {
                    snap.merge(net.minecraft.core.registries.BuiltInRegistries.f_256780_
                            .m_7981_(ent.m_6095_()).m_135815_(), 1, Integer::sum);
                }
                if (!(ent instanceof KenshiMobBase m) || !m.m_6084_()) continue;
                if (!level.m_143340_(m.m_20183_())) {
                    TRACKS.remove(m.m_20148_()); // чанк не тикает — история прервана
                    continue;
                }
                probe(level, m, now);
            }
            // Sieges are probed per level with that level's time.
            probeSieges(level, now);
        }
        // Called on every sample but returns unless tick is a multiple of 200.
        probeSquads(server);
        if (snap != null) {
            // Рост числа сущностей какого-то типа к пику указывает на утечку.
            for (java.util.Map.Entry<String, Integer> en : snap.entrySet()) {
                // First sighting stores the current count as "first". Example: counts 5, 12, then
                // absent give [5,5,5], then [5,12,12], then [5,12,0].
                int[] c = TYPE_COUNTS.computeIfAbsent(en.getKey(),
                        k -> new int[]{en.getValue(), 0, 0});
                c[1] = Math.max(c[1], en.getValue());
                c[2] = en.getValue();
            }
            for (java.util.Map.Entry<String, int[]> en : TYPE_COUNTS.entrySet()) {
                // Types missing from this census show zero as their current count while keeping
                // first and peak.
                if (!snap.containsKey(en.getKey())) en.getValue()[2] = 0;
            }
            summary(server);
        }
        // Чистим давно не виденные треки, чтобы не росли бесконечно.
        if (tick % 6000 == 0) {
            // Runs every 6000 counted ticks and drops tracks not seen during the last 2400 counted
            // ticks, such as dead mobs or finished campaigns.
            long cut = tick - 2400;
            TRACKS.values().removeIf(t -> t.seen < cut);
        }
    }

    /**
     * Updates the mob's Track and evaluates every per-mob fault for one sample. The order matters:
     * movement and chase state are refreshed before the conditions that read them.
     */
    private static void probe(ServerLevel level, KenshiMobBase m, long now) {
        // seen is updated first, so a mob whose checks bail out early still keeps its track alive.
        Track t = TRACKS.computeIfAbsent(m.m_20148_(), k -> new Track());
        t.seen = tick;
        Vec3 pos = m.m_20182_();

        // NaN в позиции или скорости — остальные проверки бессмысленны.
        if (!Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_) || !Double.isFinite(pos.f_82481_)
                || !Double.isFinite(m.m_20184_().m_82556_())) {
            // The early return skips all hold calls this sample, so other streaks neither advance
            // nor clear.
            hit(t, m, Kind.NAN_POS, "");
            return;
        }
        // Ниже дна мира.
        if (pos.f_82480_ < level.m_141937_()) {
            // Raised through hit without a hold, so it is recorded at most once per track
            // lifetime.
            hit(t, m, Kind.VOID, "");
        }

        // Движется ли вообще.
        if (t.anchor == null || t.anchor.m_82531_(pos.f_82479_, t.anchor.f_82480_, pos.f_82481_) > MOVE_EPS) {
            // Only horizontal displacement counts, since the anchor's own y is passed in; jumping
            // or falling in place never moves the anchor.
            t.anchor = pos;
            t.anchorTick = now;
        }
        // Level ticks since the last horizontal move of more than MOVE_EPS.
        long still = now - t.anchorTick;

        // Any of these states excuses the mob from the wall, down, path, chase, post and citizen
        // checks.
        boolean pinned = m.m_20159_() || m.isImprisoned() || m.getCarrierId() >= 0
                || m.m_5803_();
        boolean down = m.isDown();

        // Сидит в блоке.
        hold(t, m, Kind.IN_WALL, !pinned && m.m_5830_(), now, "");

        // Лежит долго без спасителя.
        hold(t, m, Kind.LONG_DOWN, down && !pinned, now, "");

        // Путь есть, а моб давно не сдвигается.
        boolean pathing = !m.m_21573_().m_26571_() && m.m_21573_().m_26570_() != null;
        // A 600-tick still period is required before the streak even starts. Hold then needs 600
        // more, so the first record comes about 1200 ticks after the last move.
        hold(t, m, Kind.STUCK_PATH, pathing && !pinned && !down
                        && still >= Kind.STUCK_PATH.ticks,
                now, pathing ? "к " + m.m_21573_().m_26570_().m_77406_().m_123344_() : "");

        LivingEntity target = m.m_5448_();

        // Цель мертва, удалена или в другом мире.
        boolean stale = target != null
                && (!target.m_6084_() || target.m_213877_() || target.m_9236_() != level);
        // The target's name goes into the detail only when there is a target.
        hold(t, m, Kind.STALE_TARGET, stale, now, target == null ? "" : target.m_7755_().getString());

        // Цель — наблюдатель или игрок в творческом режиме: фиксируем сразу.
        if (target instanceof Player p && (p.m_5833_() || p.m_7500_())) {
            // Like VOID, this is raised once per track lifetime, with the player's profile name as
            // the detail.
            hit(t, m, Kind.SPECTATOR_TARGET, p.m_36316_().getName());
        }

        // Цель — хозяин или боец своего отряда.
        hold(t, m, Kind.FRIENDLY_TARGET,
                target != null && friendly(m, target), now,
                target == null ? "" : target.m_7755_().getString());

        // Погоня, которая не приближает к цели: лучшая дистанция давно не улучшалась.
        if (target != null && !stale && !down && !pinned) {
            // The best distance only improves by more than MOVE_EPS. From a best of 10, a distance
            // of 9.5 keeps the old timer, while 8.9 sets a new best and restarts it.
            double d = m.m_20270_(target);
            if (!target.m_20148_().equals(t.chaseTarget) || d < t.chaseBest - MOVE_EPS) {
                t.chaseTarget = target.m_20148_();
                t.chaseBest = d;
                t.chaseBestTick = now;
            }
            // The target must be more than 4 blocks away, with 600 ticks without closer approach
            // and 600 ticks without horizontal movement; hold then adds its own 600 ticks.
            boolean chaseStuck = d > 4 * MOVE_EPS
                    && now - t.chaseBestTick >= Kind.STUCK_CHASE.ticks
                    && still >= Kind.STUCK_CHASE.ticks;
            hold(t, m, Kind.STUCK_CHASE, chaseStuck, now,
                    chaseStuck ? chaseInfo(m, target, d) : "");
        } else {
            // Clearing the chase state makes any later chase start a fresh timer instead of
            // inheriting an old best.
            t.chaseTarget = null;
            t.chaseBest = Double.MAX_VALUE;
            hold(t, m, Kind.STUCK_CHASE, false, now, "");
        }

        // Пост осады дальше 3 блоков, а моб свободен и на ногах.
        BlockPos post = m.siege().holdPos();
        // postD is 0 without a post, and then the condition below is false anyway because post is
        // null. The offset of 0.5 aims at the block's horizontal centre.
        double postD = post == null ? 0
                : Math.sqrt(m.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5));
        // The detail carries the post, its distance and the block-height difference between post
        // and mob.
        hold(t, m, Kind.POST_UNREACHED,
                post != null && !down && !pinned && postD > 3.0, now,
                post == null ? "" : String.format(Locale.ROOT, "пост %s в %.1f бл. (dy=%d)",
                        post.m_123344_(), postD, post.m_123342_() - m.m_146904_()));

        // Горожанин стоит без цели, и из целей активны разве что «осматривается».
        boolean citizenFrozen = m.brain().role() == com.alvidor.entity.npc.BehaviorRole.CITIZEN
                && target == null && !down && !pinned
                && still >= Kind.FROZEN_CITIZEN.ticks
                && m.f_21345_.m_148105_().stream().noneMatch(g ->
                        g.m_7620_()
                        && !(g.m_26015_() instanceof net.minecraft.world.entity.ai.goal.RandomLookAroundGoal)
                        && !(g.m_26015_() instanceof net.minecraft.world.entity.ai.goal.LookAtPlayerGoal));
        // Active goals that only look around or at a player still count as idle.
        hold(t, m, Kind.FROZEN_CITIZEN, citizenFrozen, now, "");
    }

    /**
     * Снимок контекста застрявшей погони: цель, дистанция, перепад высоты,
     * состояние цели и активного ближнего боя.
     */
    private static String chaseInfo(KenshiMobBase m, LivingEntity target, double d) {
        // Only built when the chase is stuck, so the string work is skipped on healthy samples.
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "%s в %.1f бл. (dy=%.1f) %s",
                target.m_7755_().getString(), d,
                target.m_20186_() - m.m_20186_(),
                target.m_20183_().m_123344_()));
        // Extra faction, lod and noAi data is added only when the target is itself a
        // KenshiMobBase.
        if (target instanceof KenshiMobBase o) {
            sb.append(" цель: ").append(o.getFactionId())
              .append(" lod=").append(o.lodTier)
              .append(" noAi=").append(o.m_21525_());
        }
        sb.append(" я: ").append(m.getFactionId());
        // Состояние активного ближнего боя, если он есть.
        for (var g : m.f_21345_.m_148105_()) {
            // Every active MeleeFightGoal adds its own debug block.
            if (g.m_7620_()
                    && g.m_26015_() instanceof com.alvidor.mob.combat.MeleeFightGoal<?> mg) {
                sb.append(" melee{").append(mg.debugState()).append('}');
            }
        }
        return sb.toString();
    }

    private static boolean friendly(KenshiMobBase m, LivingEntity target) {
        // The target is the mob's owner.
        if (m.getOwnerUUID().isPresent() && m.getOwnerUUID().get().equals(target.m_20148_())) return true;
        if (target instanceof KenshiMobBase o) {
            // Both in the same squad; an empty squad on the mob never matches.
            if (m.getSquadId().isPresent() && m.getSquadId().equals(o.getSquadId())) return true;
            return m.getOwnerUUID().isPresent() && m.getOwnerUUID().equals(o.getOwnerUUID());
        }
        return false;
    }

    /**
     * Осады у цели: фаза, что долго не меняется, и живая осада без живых бойцов.
     */
    private static void probeSieges(ServerLevel level, long now) {
        // Tracks live campaigns that are at their target, keyed by campaign id, with "war@" plus
        // id as the prefix of the record.
        for (com.alvidor.war.Campaign c : com.alvidor.war.CampaignData.get(level).all()) {
            if (!com.alvidor.war.siege.Besieged.atTarget(c.stage())) continue;
            String key = "war@" + c.id;
            Track t = TRACKS.computeIfAbsent(c.id, k -> new Track());
            t.seen = tick;
            String what = c.faction + " " + c.stage() + " бойцов " + c.alive() + " -> "
                    + c.target.name();
            // The stage must already be 18000 ticks old before the streak starts, so the first
            // record comes 36000 ticks after stageSince on the clock of now.
            holdRaw(t, key, Kind.SIEGE_STALL,
                    now - c.stageSince() >= Kind.SIEGE_STALL.ticks, now, what);
            boolean live = com.alvidor.war.siege.Siege.live(level, c);
            // Живы ли тела бойцов.
            boolean anyAlive = c.bodies.values().stream()
                    .anyMatch(m -> m.m_6084_() && !m.m_213877_());
            // Approach and outcome stages are excluded, since bodies are not expected to be
            // present then.
            boolean bodiesStage = c.stage() != com.alvidor.war.Stage.APPROACH
                    && c.stage() != com.alvidor.war.Stage.OUTCOME;
            // Fires when the campaign reports living fighters but none of its bodies is alive and
            // present.
            holdRaw(t, key, Kind.SIEGE_EMPTY,
                    live && bodiesStage && c.alive() > 0 && !anyAlive, now, what);
        }
    }

    /**
     * Боец должен числиться ровно в одном отряде и только один раз.
     */
    private static void probeSquads(net.minecraft.server.MinecraftServer server) {
        // Every 200 counted ticks, that is every tenth sample.
        if (tick % 200 != 0) return;
        // Maps each member to the name of the last squad that listed it, across all players'
        // squads.
        java.util.Map<UUID, String> where = new java.util.HashMap<>();
        for (java.util.Map.Entry<UUID, java.util.List<com.alvidor.squad.Squad>> en
                : com.alvidor.squad.PlayerSquadData.get(server).allSquads().entrySet()) {
            for (com.alvidor.squad.Squad s : en.getValue()) {
                java.util.Set<UUID> inThis = new java.util.HashSet<>();
                for (UUID id : s.getMembers()) {
                    String prev = where.put(id, s.getName());
                    // Skips a member met for the first time both in this squad and overall; any
                    // repeat, within one squad or across two, falls through.
                    if (inThis.add(id) && prev == null) continue;
                    String key = "squad:" + id;
                    Track t = TRACKS.computeIfAbsent(
                            UUID.nameUUIDFromBytes(key.getBytes()), k -> new Track());
                    t.seen = tick;
                    // SQUAD_DUP is never removed from reported, so each member is recorded once
                    // while its track lives. Repeated detection refreshes seen and keeps the track
                    // alive.
                    if (t.reported.add(Kind.SQUAD_DUP)) {
                        record(Kind.SQUAD_DUP, "боец " + id + " в «" + s.getName() + "»"
                                + (prev != null ? " и в «" + prev + "»" : " дважды"));
                    }
                }
            }
        }
    }

    /** Состояние срабатывает, если держится не меньше порога, и только один
     *  раз, пока не сбросится. Сбросилось — снова может сработать. */
    private static void hold(Track t, KenshiMobBase m, Kind k, boolean bad, long now, String extra) {
        // A good sample clears both the streak start and the reported mark, so the fault can fire
        // again in a later streak.
        if (!bad) {
            t.since.remove(k);
            t.reported.remove(k);
            return;
        }
        // computeIfAbsent keeps the start of an ongoing streak. With a threshold of 0, the first
        // bad sample already fires.
        long from = t.since.computeIfAbsent(k, x -> now);
        if (now - from >= k.ticks) hit(t, m, k, extra);
    }

    /** Вариант для наблюдений без живого тела (осада). */
    private static void holdRaw(Track t, String who, Kind k, boolean bad, long now, String extra) {
        if (!bad) {
            t.since.remove(k);
            t.reported.remove(k);
            return;
        }
        long from = t.since.computeIfAbsent(k, x -> now);
        // Same streak rule as hold, but it dedups here and labels the record with the given key
        // instead of a mob snapshot.
        if (now - from >= k.ticks && t.reported.add(k)) record(k, who + " " + extra);
    }

    /** Событие записывается один раз на трек и класс, с полным снимком моба. */
    private static void hit(Track t, KenshiMobBase m, Kind k, String extra) {
        // One record per track and kind until the mark is cleared.
        if (!t.reported.add(k)) return;
        record(k, describe(m) + (extra.isEmpty() ? "" : " | " + extra));
    }

    /**
     * Synchronized, because the tick thread, log threads and death hooks all call it.
     */
    private static synchronized void record(Kind k, String detail) {
        TOTAL.get(k).incrementAndGet();
        WINDOW.merge(k, 1, Integer::sum);
        int n = EXAMPLES.merge(k, 1, Integer::sum);
        // The first 40 records of a kind are logged and the 41st writes a marker; later ones only
        // raise TOTAL and WINDOW.
        if (n <= EXAMPLES_PER_KIND) {
            LOG.line("[%s] %s", k, detail);
        } else if (n == EXAMPLES_PER_KIND + 1) {
            LOG.line("[%s] … дальше только счёт", k);
        }
    }

    /** Учёт смерти и её причины; смерти от среды идут отдельным классом. */
    public static void noteDeath(LivingEntity dead, net.minecraft.world.damagesource.DamageSource src) {
        if (!enabled) return;
        // The damage source's id string, used both in the cause key and for the environment test
        // below.
        String id = src.m_19385_();
        String type = net.minecraft.core.registries.BuiltInRegistries.f_256780_
                .m_7981_(dead.m_6095_()).m_135815_();
        // DEATH_CAUSES is a plain TreeMap, also read by the synchronized report.
        synchronized (SoakMonitor.class) {
            DEATH_CAUSES.merge(type + ":" + id, 1, Integer::sum);
        }
        // These four ids count as environment deaths and are recorded as examples with the
        // coordinates.
        if (id.equals("inWall") || id.equals("fall") || id.equals("outOfWorld")
                || id.equals("drown")) {
            record(Kind.ENV_DEATH, String.format(Locale.ROOT, "%s %s от %s @ %.0f/%.0f/%.0f",
                    type, dead.m_7755_().getString(), id,
                    dead.m_20185_(), dead.m_20186_(), dead.m_20189_()));
        }
    }

    // ===== итоги =========================================================

    private static synchronized void summary(MinecraftServer server) {
        StringBuilder sb = new StringBuilder();
        for (Kind k : Kind.values()) {
            // A kind appears if it fired this minute or ever, printed as window/total. The window
            // is zeroed even for kinds that are not printed.
            int w = WINDOW.get(k);
            if (w > 0 || TOTAL.get(k).get() > 0) {
                sb.append(k).append('=').append(w).append('/').append(TOTAL.get(k).get()).append(' ');
            }
            WINDOW.put(k, 0);
        }
        // Counts every KenshiMobBase entity, alive or not.
        int mobs = 0;
        for (ServerLevel l : server.m_129785_()) {
            for (Entity en : l.m_8583_()) {
                if (en instanceof KenshiMobBase) mobs++;
            }
        }
        // Minutes come from integer division of wall-clock milliseconds; an empty result prints as
        // "чисто".
        LOG.line("[summary] %d мин, mspt=%.1f, мобов=%d, за минуту/всего: %s",
                (System.currentTimeMillis() - startMs) / 60_000,
                server.m_129903_(), mobs,
                sb.length() == 0 ? "чисто" : sb);
    }

    /** Сводка прогона построчно. */
    public static synchronized List<String> report(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        out.add(String.format(Locale.ROOT, "прогон %d мин, mspt=%.1f",
                (System.currentTimeMillis() - startMs) / 60_000, server.m_129903_()));
        for (Kind k : Kind.values()) {
            // The null guard covers a report requested before the first reset.
            int n = TOTAL.get(k) == null ? 0 : TOTAL.get(k).get();
            if (n > 0) out.add("%-16s %5d  %s".formatted(k, n, k.label));
        }
        // The 25 most frequent log sources, highest count first.
        LOG_SOURCES.entrySet().stream()
                .sorted((a, b) -> b.getValue().get() - a.getValue().get())
                .limit(25)
                .forEach(en -> out.add("лог x" + en.getValue() + "  " + en.getKey()));
        DEATH_CAUSES.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(25)
                .forEach(en -> out.add("смерть x" + en.getValue() + "  " + en.getKey()));
        // Типы, которых хоть раз было 20+: первый снимок, пик и текущий счёт.
        TYPE_COUNTS.forEach((type, c) -> {
            // Only types that peaked at 20 or more entities in any census are listed.
            if (c[1] >= 20) out.add("сущности %-28s первый=%d макс=%d сейчас=%d"
                    .formatted(type, c[0], c[1], c[2]));
        });
        return out;
    }

    /** Сводка в лог прогона. */
    public static void writeReport(MinecraftServer server, String title) {
        LOG.line("[report] ===== %s =====", title);
        // report is synchronized, so the lines are a consistent snapshot.
        for (String s : report(server)) LOG.line("[report] %s", s);
        // drain is called so the report lines are flushed before a close that may follow.
        LOG.drain(2000);
    }

    /**
     * Тап лога через {@link LogTap}: ERROR и WARN с исключением, счётчик
     * по источникам и первые примеры каждого источника.
     */
    private static void onLog(org.apache.logging.log4j.core.LogEvent ev) {
        if (!enabled) return;
        org.apache.logging.log4j.Level lv = ev.getLevel();
        Throwable th = ev.getThrown();
        // ERROR and anything more severe count as errors.
        boolean error = lv.isMoreSpecificThan(org.apache.logging.log4j.Level.ERROR);
        // WARN passes only with an attached exception; other levels are ignored.
        if (!error && !(lv == org.apache.logging.log4j.Level.WARN && th != null)) return;
        String msg = ev.getMessage() == null ? "" : ev.getMessage().getFormattedMessage();
        // Groups by exception class and first frame when there is an exception, otherwise by the
        // first 90 characters of the message.
        String where = th != null ? th.getClass().getSimpleName() + " @ " + LogTap.firstFrame(th)
                : trim(msg, 90);
        String key = LogTap.shortLogger(ev.getLoggerName()) + " | " + where;
        int n = LOG_SOURCES.computeIfAbsent(key, x -> new AtomicInteger()).incrementAndGet();
        // Первые три записи источника идут с текстом, дальше только счёт.
        if (n <= 3) {
            // The first three events per source go through record, so they are also subject to the
            // 40-per-kind example cap.
            record(error ? Kind.LOG_ERROR : Kind.LOG_WARN,
                    key + " | " + trim(msg, 300) + (th != null ? " | " + th : ""));
        } else {
            // Later events raise only TOTAL, so they are missing from the per-minute window in
            // summary.
            TOTAL.get(error ? Kind.LOG_ERROR : Kind.LOG_WARN).incrementAndGet();
        }
    }

    private static String trim(String s, int n) {
        // Example: with n of 90, a 120-character message keeps 90 characters followed by an
        // ellipsis.
        return s.length() <= n ? s : s.substring(0, n) + "…";
    }

    /**
     * One-line snapshot used by hit: class, name, height, block x and z, ground flag, vertical
     * speed, role, lod, carrier, cage state and the names of the active goals.
     */
    private static String describe(KenshiMobBase m) {
        StringBuilder sb = new StringBuilder();
        sb.append("%s %s y=%.1f @ %d,%d onGround=%s vy=%.2f".formatted(
                m.getClass().getSimpleName(), m.m_7755_().getString(),
                m.m_20186_(), m.m_146903_(), m.m_146907_(),
                m.m_20096_(), m.m_20184_().f_82480_));
        sb.append(" role=").append(m.brain().role())
          .append(" lod=").append(m.lodTier)
          .append(" carrier=").append(m.getCarrierId())
          .append(" caged=").append(m.isImprisoned())
          .append(" goals=").append(m.f_21345_.m_148105_().stream()
                  .filter(g -> g.m_7620_()).map(g -> g.m_26015_().getClass().getSimpleName()).toList());
        return sb.toString();
    }
}
