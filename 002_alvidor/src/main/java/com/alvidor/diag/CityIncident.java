package com.alvidor.diag;

import com.alvidor.AlviDor;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * Инцидент «игрок ударил городского стража»: в заданные сроки после удара пишет в лог,
 * как на него отреагировала стража города.
 */
public final class CityIncident {

    private CityIncident() {}

    /**
     * In ticks: 200, 600 and 1200, which at 20 ticks per second are 10, 30 and 60 s.
     */
    private static final long[] CHECKS = {4 * 50, 12 * 50, 24 * 50}; // замеры через 10 / 30 / 60 с после удара
    private static final long TTL = 48 * 50;         // инцидент живёт 2400 тиков (2 мин) после удара
    /** Снимок инцидента по одному игроку. */
    private static final class Rec {
        /**
         * next is the index in CHECKS of the next pending check. killed counts guards the player
         * killed during the incident.
         */
        String city; long start; int next; int guardsAtStart; int killed;
    }
    private static final Map<UUID, Rec> RECS = new HashMap<>();

    /** Игрок ударил городского стража: завести инцидент. */
    public static void onGuardHurt(KenshiMobBase victim, Entity attacker, long now) {
        if (!(attacker instanceof ServerPlayer p) || !isCityGuard(victim)) return;
        // Пока инцидент игрока жив, новые удары его не перезапускают.
        Rec r = RECS.get(p.m_20148_());
        // A new hit after TTL replaces the record, even if tick has not removed it yet.
        if (r != null && now - r.start < TTL) return;
        r = new Rec();
        r.city = victim.brain().guardHome(); r.start = now;
        // The baseline counts every living guard of that city within 64 blocks, engaged or not.
        r.guardsAtStart = guardsNear(p, r.city, false);
        RECS.put(p.m_20148_(), r);
    }

    /** Страж погиб от игрока — считать потери города. */
    public static void onGuardDeath(KenshiMobBase dead, Entity killer) {
        if (!(killer instanceof ServerPlayer p) || !isCityGuard(dead)) return;
        Rec r = RECS.get(p.m_20148_());
        // A kill counts only while a record exists for the player, including an expired one that
        // tick has not removed yet.
        if (r != null) r.killed++;
    }

    /** Каждый тик уровня: снимать замеры в назначенные сроки. */
    public static void tick(ServerLevel level) {
        if (RECS.isEmpty()) return;
        long now = level.m_46467_();
        var it = RECS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next(); Rec r = e.getValue();
            long age = now - r.start;
            // Strict comparison: at exactly TTL the record survives one more tick.
            if (age > TTL) { it.remove(); continue; }           // инцидент закончился
            // At most one check per incident per tick. Overdue checks come out on later ticks,
            // labelled with their scheduled time.
            if (r.next >= CHECKS.length || age < CHECKS[r.next]) continue;
            var p = level.m_7654_().m_6846_().m_11259_(e.getKey());
            // If the player is offline, the incident and its remaining checks are dropped.
            if (p == null) { it.remove(); continue; }
            int engaged = guardsNear(p, r.city, true);          // те, кто СЕЙЧАС дерётся с игроком
            AlviDor.LOGGER.warn(
                    "[INCIDENT] город={} игрок={} через {} с: стражи рядом {} (было {}), воюют с игроком {}, погибло от него {}, состояние игрока {}%; {}",
                    r.city, p.m_36316_().getName(), CHECKS[r.next] / 20,
                    guardsNear(p, r.city, false), r.guardsAtStart, engaged, r.killed,
                    Math.round(Woundedness.condition(p) * 100), whyIdle(p, r.city));
            r.next++;
        }
    }

    private static boolean isCityGuard(KenshiMobBase m) {
        String home = m.brain().guardHome();
        // A null or empty home means the mob is not treated as a city guard, whatever its slot.
        return home != null && !home.isEmpty() && CityCitizenDirector.isGuardSlot(m.brain().guardSlot());
    }

    /** Почему стражи в 64 блоках не воюют с игроком: их цели, дойдут ли до игрока пять ближайших
     *  и есть ли опора под игроком и вокруг него. */
    private static String whyIdle(ServerPlayer p, String city) {
        int other = 0, none = 0;
        java.util.List<KenshiMobBase> idle = new java.util.ArrayList<>();
        for (KenshiMobBase m : p.m_284548_().m_6443_(KenshiMobBase.class,
                new AABB(p.m_20183_()).m_82400_(64), g -> g.m_6084_() && !g.isDown()
                        && city.equals(g.brain().guardHome()) && CityCitizenDirector.isGuardSlot(g.brain().guardSlot())
                        && g.m_5448_() != p)) {
            if (m.m_5448_() != null) other++; else none++;
            idle.add(m);
        }
        idle.sort(java.util.Comparator.comparingDouble(m -> m.m_20280_(p)));
        int reach = 0, tried = 0;
        for (KenshiMobBase m : idle) {
            // Paths are built only for the five nearest, which bounds the cost per check.
            if (tried >= 5) break;
            tried++;
            Path path = m.m_21573_().m_6570_(p, 1);
            if (path != null && path.m_77403_()) reach++;
        }
        // Сколько блоков воздуха под ногами игрока (не больше 24).
        net.minecraft.server.level.ServerLevel lvl = p.m_284548_();
        int below = 0;
        net.minecraft.core.BlockPos.MutableBlockPos q = p.m_20183_().m_122032_();
        while (below < 24 && lvl.m_8055_(q.m_122184_(0, -1, 0)).m_60812_(lvl, q).m_83281_()) below++;
        // Средняя высота земли в четырёх точках в 4 блоках от игрока.
        int ground = 0;
        int[] xs = {p.m_146903_() + 4, p.m_146903_() - 4, p.m_146903_(), p.m_146903_()};
        int[] zs = {p.m_146907_(), p.m_146907_(), p.m_146907_() + 4, p.m_146907_() - 4};
        // Integer sum of four heights, later divided by 4, so the average is truncated.
        for (int i = 0; i < 4; i++) ground += lvl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xs[i], zs[i]);
        return "незанятые: цель другая " + other + ", без цели " + none
                + "; путь к игроку из " + tried + " ближних дойдут " + reach
                + "; игрок у " + p.m_20183_().m_123344_()
                + " (воздух под ногами " + below + ", земля вокруг ~" + (ground / 4) + ")"
                + (p.m_20159_() ? ", верхом" : "") + (p.m_6144_() ? ", крадётся" : "");
    }

    private static int guardsNear(ServerPlayer p, String city, boolean onlyEngaged) {
        int n = 0;
        for (KenshiMobBase m : p.m_284548_().m_6443_(KenshiMobBase.class,
                new AABB(p.m_20183_()).m_82400_(64), g -> g.m_6084_() && !g.isDown()
                        && city.equals(g.brain().guardHome()) && CityCitizenDirector.isGuardSlot(g.brain().guardSlot()))) {
            // With onlyEngaged, only guards whose current target is this player count.
            if (!onlyEngaged || m.m_5448_() == p) n++;
        }
        return n;
    }
}
