package com.alvidor.entity.ai;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.sapper.SapperClaims;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.MedevacDirector;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Датчик застрявших НПЦ. Если у моба есть куда идти, а он почти не сдвигается:
 * на 10-й секунде — сброс пути и толчок в случайную сторону, с 25 секунд — цель
 * помечается недостижимой и сбрасывается (кроме мобов под управлением и целей,
 * которые подкапывает другой сапёр). Застрявшие с 10 секунд попадают в отчёт {@link #snapshot}.
 *
 * <p>Отдельно: моб, простоявший на месте {@link #FREEZE_TRIGGER_SEC} секунд, получает
 * заморозку ИИ на {@link #FREEZE_SEC} секунд; замурованный горожанин или страж
 * переносится на площадь города.
 */
public final class StallSentry {

    private static final int REPORT_SEC = 10;
    private static final int NUDGE_SEC = 10;    // сброс пути и толчок в сторону
    private static final int DROP_SEC = 25;     // цель считается недостижимой
    private static final int FREEZE_TRIGGER_SEC = 60; // столько стоять на месте до заморозки
    private static final int FREEZE_SEC = 120;  // длительность заморозки ИИ
    private static final double FROZEN_STILL_SQ = 2.0 * 2.0; // сдвиг не больше 2 блоков — стоит на месте
    /**
     * Report lines keyed by mob UUID; entries exist only while that mob's stallSec is above zero.
     */
    private static final Map<UUID, String> STALLED = new ConcurrentHashMap<>();

    public static void clearAll() { STALLED.clear(); ENTOMBED_SEC.clear(); }

    private StallSentry() {}

    /**
     * Counters go up by one per call and are treated as seconds (FREEZE_SEC * 20 turns them into
     * ticks), so this is meant to run once per second per mob.
     */
    public static void tick(KenshiMobBase m) {
        // Замурованность отслеживается независимо от цели и задачи.
        trackEntombed(m);
        if (m.m_21255_()) { reset(m); resetFrozen(m); return; }
        if (m.lodTier > 0) { reset(m); resetFrozen(m); return; }  // упрощённый LOD-режим — не отслеживаем
        // While frozen, neither the freeze nor the stall counters move.
        if (m.f_19797_ < m.aiFrozenUntil) return; // ИИ заморожен
        // Runs before the destination check, so a mob with no task can still be frozen for
        // standing still.
        trackFrozen(m); // до ранних return'ов ниже
        Vec3 dest = taskDest(m);
        // 16.0 is 4 blocks squared; that close to the destination counts as arrived, not stuck.
        if (dest == null || m.m_20275_(dest.f_82479_, dest.f_82480_, dest.f_82481_) < 16.0) {
            reset(m); return;
        }
        Vec3 now = m.m_20182_();
        // The anchor moves only after a shift of more than 1 block, so slow creeping still counts
        // as stuck.
        if (m.stallPos == null || now.m_82557_(m.stallPos) > 1.0) {
            m.stallPos = now; reset(m); return;
        }
        m.stallSec++;
        // Uses == so the nudge fires once per stall episode.
        if (m.stallSec == NUDGE_SEC) { // сброс пути и толчок в случайную сторону
            m.m_21573_().m_26573_();
            double a = m.m_217043_().m_188500_() * Math.PI * 2;
            m.m_20256_(m.m_20184_().m_82520_(Math.cos(a) * 0.25, 0.0, Math.sin(a) * 0.25));
        }
        // Managed mobs never lose their target here; they keep counting and stay in the report.
        if (m.stallSec >= DROP_SEC && !managed(m)) {
            // Цель подкапывает другой сапёр — не бросаем её.
            LivingEntity t0 = m.m_5448_();
            if (t0 != null && SapperClaims.someoneElseDigging(t0.m_20148_(), m.m_20148_(), m.m_9236_().m_46467_())) { reset(m); return; }

            // The target is marked unreachable for 200 ticks (10 s), then cleared.
            if (t0 != null) { m.unreachableId = t0.m_19879_(); m.unreachableUntil = m.f_19797_ + 200; m.m_6710_(null); }
            reset(m); return;
        }
        // В отчёт — с 10 секунд, не больше 64 записей.
        if (m.stallSec >= NUDGE_SEC && STALLED.size() < 64) {
            STALLED.put(m.m_20148_(), String.format(
                    "%s @ %d,%d,%d задача=%s застрял=%dс",
                    m.m_7755_().getString(), m.m_146903_(), m.m_146904_(), m.m_146907_(), taskDesc(m), m.stallSec));
        }
    }

    private static void reset(KenshiMobBase m) {
        if (m.stallSec > 0) STALLED.remove(m.m_20148_());
        m.stallSec = 0;
    }

    /** Трек полной заморозки. Двигается — опорная точка и счётчик сбрасываются; стоит
     *  {@link #FREEZE_TRIGGER_SEC} секунд и не под управлением — ИИ замораживается на {@link #FREEZE_SEC} секунд. */
    private static void trackFrozen(KenshiMobBase m) {
        Vec3 now = m.m_20182_();
        if (m.frozenAnchor == null || now.m_82557_(m.frozenAnchor) > FROZEN_STILL_SQ) {
            m.frozenAnchor = now;
            m.frozenSec = 0;
            return;
        }
        m.frozenSec++;
        if (m.frozenSec >= FREEZE_TRIGGER_SEC && !managed(m)) {
            // 120 s × 20 = 2400 ticks.
            m.aiFrozenUntil = m.f_19797_ + FREEZE_SEC * 20;
            resetFrozen(m);
            reset(m);
        }
    }

    private static void resetFrozen(KenshiMobBase m) {
        m.frozenAnchor = null;
        m.frozenSec = 0;
    }

    public static Vec3 taskDestOf(KenshiMobBase m) {
        return taskDest(m);
    }

    /** Куда моб сейчас направляется; null — задачи нет или он стоит законно. */
    private static Vec3 taskDest(KenshiMobBase m) {
        if (m.isDown() || m.m_20159_() || m.medRestBed != null) return null; // лежит, едет или лечится на лежанке — не застрял
        if (m.siege().holdPos() != null) return Vec3.m_82512_(m.siege().holdPos());   // держит пост осады
        // If the siege entity id no longer resolves, falls through to target and path checks.
        if (m.siege().moveToId() >= 0 && m.m_9236_().m_6815_(m.siege().moveToId()) != null) return m.m_9236_().m_6815_(m.siege().moveToId()).m_20182_();
        LivingEntity t = m.m_5448_();
        if (t != null && t.m_6084_()) return t.m_20182_();
        Path path = m.m_21573_().m_26570_();
        if (path == null || m.m_21573_().m_26571_()) return null;
        BlockPos end = path.m_77395_() != null ? path.m_77395_().m_77288_() : null;
        return end != null ? Vec3.m_82512_(end) : null;                       // конец текущего пути
    }

    private static String taskDesc(KenshiMobBase m) {
        if (m.siege().holdPos() != null) return "пост " + m.siege().holdPos().m_123344_();
        if (m.siege().moveToId() >= 0) return "к машине/телу #" + m.siege().moveToId();
        LivingEntity t = m.m_5448_();
        if (t != null) return "цель " + t.m_7755_().getString();
        return "путь";
    }

    /** Сводка застрявших (не больше трёх) с очисткой списка; null — никто не застрял. */
    public static String snapshot() {
        if (STALLED.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("тупят ").append(STALLED.size()).append(": ");
        int i = 0;
        for (String s : STALLED.values()) {
            // At most three lines are shown, but the header counts every stalled mob.
            if (i++ >= 3) break;
            if (i > 1) sb.append(" | ");
            sb.append(s);
        }
        // Clears entries that weren't shown too; mobs still stuck add themselves again on their
        // next tick.
        STALLED.clear();
        return sb.toString();
    }

    /** Мобы под управлением: есть владелец, идёт приказ осады, носильщик медэвака или торговец. */
    private static boolean managed(KenshiMobBase m) {
        return m.getOwnerUUID().isPresent() || m.siege().directed(m.m_9236_().m_46467_())
                || MedevacDirector.isCarrier(m.m_20148_())
                || m.clientRole() == BehaviorRole.TRADER;
    }

    private static final int ENTOMB_TRIGGER_SEC = 8;
    private static final Map<UUID, Integer> ENTOMBED_SEC =
            new ConcurrentHashMap<>();

    private static void trackEntombed(KenshiMobBase m) {
        // Only citizens and mobs with a non-empty guard home are checked for entombment.
        if (!m.isCitizen() && (m.brain().guardHome() == null || m.brain().guardHome().isEmpty())) {
            resetEntombed(m);
            return;
        }
        if (!isEntombed(m)) {
            resetEntombed(m);
            return;
        }
        // Counts consecutive entombed calls; any free call removes the entry, so the rescue fires
        // on the 8th call in a row.
        int sec = ENTOMBED_SEC.merge(m.m_20148_(), 1, Integer::sum);
        if (sec < ENTOMB_TRIGGER_SEC) return;
        resetEntombed(m);
        rescueToPlaza(m);
    }

    private static void resetEntombed(KenshiMobBase m) {
        ENTOMBED_SEC.remove(m.m_20148_());
    }

    /** Замурован: ни в одну сторону нет прохода высотой в два блока, а над головой твёрдый блок. */
    private static boolean isEntombed(KenshiMobBase m) {
        Level lvl = m.m_9236_();
        BlockPos feet = m.m_20183_();
        BlockPos head = feet.m_7494_();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos nFeet = feet.m_121945_(d);
            BlockPos nHead = head.m_121945_(d);
            // Open means an empty collision shape; a direction counts as a way out only if both
            // feet and head levels are open.
            boolean feetOpen = lvl.m_8055_(nFeet).m_60812_(lvl, nFeet).m_83281_();
            boolean headOpen = lvl.m_8055_(nHead).m_60812_(lvl, nHead).m_83281_();
            if (feetOpen && headOpen) return false;
        }
        BlockPos roof = head.m_7494_();
        // With an open roof the mob is not treated as entombed, even if walled in on all sides.
        return !lvl.m_8055_(roof).m_60812_(lvl, roof).m_83281_();
    }

    /** Телепорт на площадь города; вне города ничего не делаем. */
    private static void rescueToPlaza(KenshiMobBase m) {
        if (!(m.m_9236_() instanceof ServerLevel sl)) return;
        CitySites.City c = Territories.cityAt(sl, m.m_146903_(), m.m_146907_());
        if (c == null) return; // за пределами города — оставляем
        int x, z;
        CityPlan plan = CityPlan.of(c, sl.m_7328_());
        x = plan.plazaX;
        z = plan.plazaZ;
        // Lands on the top surface of the plaza column, centered in the block by the +0.5 offsets.
        int y = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        m.m_6021_(x + 0.5, y, z + 0.5);
        AlviDor.LOGGER.info("[stall] {} замурован у {},{},{} -> телепорт на площадь города ({},{})",
                m.m_7755_().getString(), m.m_146903_(), m.m_146904_(), m.m_146907_(), x, z);
    }
}
