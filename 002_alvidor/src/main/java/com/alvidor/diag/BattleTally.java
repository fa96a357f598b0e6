/*
 * Tallies one fight among KenshiMobBase mobs near a point and writes a summary line to the log.
 * start resets all static state and enrolls the mobs found in the box. Each end-of-tick onTick
 * re-enrolls newcomers once a second, walks the tracked mobs to count time in combat, KO time,
 * target switches and distance moved, and decides when the fight is over. The death and damage
 * events and the swing, block, targetChanged and carry hooks add counts only for tracked mobs
 * while on is true. stop writes the totals and per-fighter averages.
 */
package com.alvidor.diag;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Счёт боя вокруг точки: стороны, потери, замахи, попадания, блоки, путь, КО и смены цели.
 * Авто-конец: когда осталась одна сторона не в КО (или никого). Стороны — {@code teamId},
 * без него — фракция. Учёт пишет только сервер-тред.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class BattleTally {

    private BattleTally() {
    }

    /**
     * Every hook and event handler checks this flag first, so nothing is counted before start or
     * after stop.
     */
    public static volatile boolean on;
    private static ServerLevel level;
    private static Vec3 center;
    private static double radius;
    private static long startTick;
    private static long endTick;          // <0 — бой ещё идёт
    private static long deadline;         // тик сервера для авто-стопа
    private static String autoLabel;
    /**
     * A track's side is fixed at enrollment and does not change. lx and lz hold the position from
     * the previous tick, and lastTarget holds the id of the previous target, with -1 meaning no
     * target seen yet.
     */
    private static final class Track {
        final String side; double lx, lz; int lastTarget = -1;
        Track(String side, double x, double z) { this.side = side; lx = x; lz = z; }
    }
    // Список пополняется из мира раз в секунду; проверка «умер?» — каждый тик по своему списку.
    private static final class Side { int start, dead; }

    /**
     * The map is keyed by identity, so each entity object counts once, whatever its equals does.
     */
    private static final Map<KenshiMobBase, Track> TRACKED = new IdentityHashMap<>();
    /**
     * A TreeMap keeps sides sorted by name, so the sides list in the log comes out in a stable
     * order.
     */
    private static final Map<String, Side> SIDES = new TreeMap<>();

    private static long fighterTicks, inFightTicks, koTicks;
    private static long swings, hits, blocks, carried, switches;
    private static double path;
    private static String winner;

    /** Старт учёта: снимок отрядов вокруг точки. Возвращает строку лога. */
    public static String start(ServerLevel lvl, Vec3 at, double r) {
        level = lvl;
        center = at;
        radius = r;
        TRACKED.clear();
        SIDES.clear();
        SOURCES.clear();
        // Every counter is zeroed on each start. SIDES and SOURCES were cleared above, so a new
        // tally never inherits numbers from the last one.
        switches = carried = blocks = hits = swings = koTicks = inFightTicks = fighterTicks = 0;
        path = 0;
        winner = null;
        endTick = -1;
        deadline = -1;
        autoLabel = null;
        startTick = lvl.m_7654_().m_129921_();
        on = true;
        enroll();
        return "считаю: " + TRACKED.size() + " тел, сторон " + SIDES.size();
    }

    /**
     * Авто-стоп через заданное число секунд по тикам сервера.
     */
    public static void until(int seconds, String label) {
        if (!on || level == null) return;
        // Only works during a running tally. For example, 30 seconds set at server tick 1000 gives
        // a deadline of 1600, and onTick stops at the first tick at or after it.
        deadline = level.m_7654_().m_129921_() + seconds * 20L;
        autoLabel = label;
    }

    /**
     * Стоп и итог отрядов. label — тег замера в логе.
     */
    public static String stop(String label) {
        if (!on) return "счёт не идёт";
        on = false;
        long now = level.m_7654_().m_129921_();
        // If the fight ended by itself, its length runs to endTick; otherwise it runs to the
        // moment of stopping. For example, start 1000 and end 1600 give 600 ticks, shown as 30.0
        // s.
        long dur = (endTick >= 0 ? endTick : now) - startTick;
        int fighters = 0;
        StringBuilder sides = new StringBuilder();
        for (var e : SIDES.entrySet()) {
            fighters += e.getValue().start;
            // Each side prints as name, then enrolled count, a dash, and deaths, e.g. "t3 5-2".
            // Mobs enrolled late are included in the first number.
            sides.append(sides.length() == 0 ? "" : " ").append(e.getKey()).append(' ').append(e.getValue().start).append("-").append(e.getValue().dead);
        }
        // Dividing by at least 1 keeps every per-fighter average finite when no mob was enrolled.
        double per = Math.max(1, fighters);
        String line = String.format(Locale.ROOT,
            "[tally] %s | стороны %s | конец %s %.1f с | победил %s | в бою %.1f%% | замахов %.2f попаданий %.2f блоков %.2f на бойца | путь %.1f м | КО %.1f с | вынесено %d | бойцов %d | смен цели %.2f на бойца",
            label,
            sides,
            endTick >= 0 ? "боя" : "окна",
            dur / 20.0,
            winner == null ? "-" : winner,
            fighterTicks == 0 ? 0.0 : 100.0 * inFightTicks / fighterTicks,
            swings / per,
            hits / per,
            blocks / per,
            path / per,
            koTicks / 20.0 / per,
            carried,
            fighters,
            switches / per);
        AlviDor.LOGGER.warn(line);
        if (!SOURCES.isEmpty()) {
            StringBuilder sb = new StringBuilder("[tally-src] " + label + " | сменил/бросил/взял:");
            // Call sites are ordered by their combined switched, dropped and taken counts, largest
            // first, and only the top twelve are written.
            SOURCES.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue()[0] + b.getValue()[1] + b.getValue()[2], a.getValue()[0] + a.getValue()[1] + a.getValue()[2]))
                .limit(12).forEach(e -> sb.append(' ').append(e.getKey()).append(' ').append(e.getValue()[0]).append('/').append(e.getValue()[1]).append('/').append(e.getValue()[2]).append(';'));
            AlviDor.LOGGER.warn(sb.toString());
        }
        TRACKED.clear();
        return line;
    }

    private static String sideOf(KenshiMobBase m) {
        int t = m.getTeamId();
        // A non-zero team id wins over faction, so team 7 becomes "t7". Only with team 0 does the
        // lowercased faction name apply, or "-" when there is none.
        if (t != 0) return "t" + t;
        var f = m.getFactionId();
        return f == null ? "-" : f.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Записывает в учёт живых мобов в радиусе, ещё не взятых.
     */
    private static void enroll() {
        AABB box = new AABB(center, center).m_82377_(radius, 64, radius);
        for (var m : level.m_6443_(KenshiMobBase.class, box, LivingEntity::m_6084_)) {
            // Re-running enroll adds only mobs not already tracked. A mob that joins later raises
            // its side's start count without resetting any existing track.
            if (TRACKED.containsKey(m)) continue;
            String s = sideOf(m);
            TRACKED.put(m, new Track(s, m.m_20185_(), m.m_20189_()));
            SIDES.computeIfAbsent(s, k -> new Side()).start++;
        }
    }

    public static void onTick(TickEvent.ServerTickEvent e) {
        if (!on || e.phase != TickEvent.Phase.END || level == null) return;
        MinecraftServer srv = e.getServer();
        long now = srv.m_129921_();
        // Enrollment repeats every 20 ticks counted from startTick, including the very first
        // onTick if it lands on tick 0 of the tally.
        if ((now - startTick) % 20 == 0) enroll();
        Map<String, Integer> standing = new HashMap<>();
        List<KenshiMobBase> gone = new ArrayList<>();
        for (var en : TRACKED.entrySet()) {
            KenshiMobBase m = en.getKey();
            Track t = en.getValue();
            // Removed or dead mobs are collected first and dropped after the loop. Removing them
            // during iteration would break the map's iterator.
            if (m.m_213877_() || !m.m_6084_()) {
                gone.add(m);
                continue;
            }
            fighterTicks++;
            LivingEntity tg = m.m_5448_();
            if (tg != null) {
                inFightTicks++;
                // Only a change from one known target to another counts. The first target acquired
                // does not count, and losing the target keeps lastTarget, so a later different
                // target still counts as a switch.
                if (t.lastTarget >= 0 && tg.m_19879_() != t.lastTarget) switches++;
                t.lastTarget = tg.m_19879_();
            }
            boolean ko = m.isKnockedOut();
            // A knocked-out mob adds to KO time but does not keep its side standing. This is what
            // lets a fight end while KO bodies remain.
            if (ko) koTicks++;
            else standing.merge(t.side, 1, Integer::sum);
            double dx = m.m_20185_() - t.lx, dz = m.m_20189_() - t.lz;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Steps of 4 blocks or more in one tick are dropped whole. For example, dx 3 and dz 4
            // give 5, which adds nothing.
            if (d < 4.0) path += d; // скачки (телепорт) не в счёт
            t.lx = m.m_20185_();
            t.lz = m.m_20189_();
        }
        for (var m : gone) TRACKED.remove(m);
        // The end is decided once only. It needs at least two sides ever enrolled, at most one
        // side with a standing mob, and more than 40 ticks since start. The winner is that side,
        // or "никто" when no side is standing.
        if (endTick < 0 && SIDES.size() >= 2 && standing.size() <= 1 && now - startTick > 40) {
            endTick = now;
            winner = standing.isEmpty() ? "никто" : standing.keySet().iterator().next();
        }
        // An automatic stop happens only after until has set a label. stop clears on, so later
        // ticks return at the first check.
        if (autoLabel != null && (endTick >= 0 || now >= deadline)) stop(autoLabel);
    }

    /**
     * Потери стороны — по смертям учтённых мобов.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        // LOWEST priority runs after other handlers, so a death they cancel is not counted.
        if (!on || e.isCanceled() || !(e.getEntity() instanceof KenshiMobBase m)) return;
        var t = TRACKED.get(m);
        // The side entry always exists, because enroll creates it before storing any track that
        // names it.
        if (t != null) SIDES.get(t.side).dead++;
    }

    /**
     * Попадания — по нанесённому учтённым мобом положительному урону.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        if (!on || e.isCanceled() || e.getAmount() <= 0) return;
        Entity src = e.getSource().m_7639_();
        // A hit is credited by the entity returned from m_7639_ on the damage source, and only
        // when that entity is a tracked mob.
        if (src instanceof KenshiMobBase m && TRACKED.containsKey(m)) hits++;
    }

    /**
     * Замах учтённого моба.
     */
    public static void swing(LivingEntity attacker) {
        if (!on) return;
        if (attacker instanceof KenshiMobBase m && TRACKED.containsKey(m)) swings++;
    }

    /**
     * Блок учтённого моба.
     */
    public static void block(LivingEntity victim) {
        if (!on) return;
        if (victim instanceof KenshiMobBase m && TRACKED.containsKey(m)) blocks++;
    }

    // Кто меняет цель: источник (два кадра стека до setTarget) → [сменил, бросил, взял].
    private static final Map<String, long[]> SOURCES = new HashMap<>();
    private static final StackWalker WALK = StackWalker.getInstance();

    public static void targetChanged(KenshiMobBase m, LivingEntity was, LivingEntity now) {
        if (!on || was == now || !TRACKED.containsKey(m)) return;
        // kind 0 means one target replaced another, 1 means the target was dropped, and 2 means a
        // target was taken from none. The earlier was == now check already excludes the case where
        // both are null.
        int kind = (was != null && now != null) ? 0 : (now == null ? 1 : 2);
        // Each stack frame becomes SimpleClass.method. This tally's own frames and the setTarget
        // and m_6710_ frames are skipped, and the next two are joined with "<", e.g.
        // "Foo.tick<Bar.run". An empty stack yields "?".
        String src = WALK.walk(fs -> fs.map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName())
            .filter(n -> !n.startsWith("BattleTally.") && !n.endsWith(".setTarget") && !n.endsWith(".m_6710_"))
            .limit(2).reduce((a, b) -> a + "<" + b).orElse("?"));
        SOURCES.computeIfAbsent(src, k -> new long[3])[kind]++;
    }

    /**
     * Вынесенное тело учтённого моба.
     */
    public static void carry(KenshiMobBase body) {
        if (on && TRACKED.containsKey(body)) carried++;
    }
}
