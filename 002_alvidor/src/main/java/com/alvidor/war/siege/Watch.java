package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Fighter;
import com.alvidor.war.WarLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/** Диагностика похода: раз в {@link #EVERY} тиков читает состояние бойцов
 * {@linkplain Campaign#roster отряда} и пишет одну строку в журнал.
 * <p>
 * Заодно снимает с застрявших и сдавшихся пометку отказа и сбрасывает им навигатор.
 * Сидящих за машинами и турелями не трогает.
 */
public final class Watch {

    /** Период записи в тиках. */
    static final long EVERY = 200L;
    /** Сколько блоков до метки считать пришедшими. */
    static final double AT = 3.0;
    /** Сдвиг за период, меньше которого боец считается стоящим на месте. */
    static final float MOVED = 1.0f;
    /** Периодов кряду на одном месте до сброса навигатора. */
    static final int STALL = 2;

    /**
     * Only static members; not meant to be instantiated.
     */
    private Watch() {}

    public static void tick(ServerLevel level, Campaign c, long now) {
        // Runs at most once per EVERY ticks per campaign. With watchedAt at 1000, a call at 1150
        // returns early, and one at 1200 writes the line.
        if (now - c.watchedAt < EVERY) return;
        c.watchedAt = now;

        // deployed counts every deployed fighter; present counts only those whose body is found
        // and passes the checks.
        int present = 0, down = 0, deployed = 0;
        int followsOrder = 0, reached = 0, moving = 0, jammed = 0,
            lostOrder = 0, free = 0, fighting = 0, aboard = 0;
        List<String> fixed = new ArrayList<>();
        for (Fighter f : c.roster()) {
            if (!f.deployed()) continue;
            deployed++;
            KenshiMobBase m = c.bodies.get(f.id);
            // The body is gone, so its progress record is dropped and a later body starts from
            // scratch.
            if (m == null || m.m_213877_() || !m.m_6084_()) { c.watch.remove(f.id); continue; }
            present++;
            // Downed fighters and those aboard machines or turrets skip the stall check and are
            // never unstuck.
            if (m.isDown()) { down++; continue; }
            if (m.m_20159_() || m.siege().gunner()) { aboard++; continue; }
            if (m.m_5448_() != null) fighting++;

            BlockPos to = m.siege().holdPos();
            /** Боец недавно отказался от пути к точке или к машине. */
            boolean stoodDown = m.siege().failPos() != null
                && m.siege().failPosUntil() > m.f_19797_
                || m.siege().failId() >= 0 && m.siege().failUntil() > m.f_19797_;
            // With no point and no machine to go to, the fighter counts as lostOrder if stood
            // down, otherwise as free. Its progress record is dropped either way.
            if (to == null && m.siege().moveToId() < 0) {
                if (stoodDown) {
                    lostOrder++;
                    unstick(m);
                    fixed.add(m.m_7755_().getString() + " (сдался, приказа нет)");
                } else free++;
                c.watch.remove(f.id);
                continue;
            }
            followsOrder++;
            // Heading to a machine without a point counts as moving, with no distance check.
            if (to == null) { moving++; continue; }

            // Horizontal distance to the block centre, using the fighter's own Y. A fighter at x
            // 10.5 with the target block at x 13 (centre 13.5) is 3.0 away and counts as arrived.
            float dist = (float) Math.sqrt(m.m_20275_(to.m_123341_() + 0.5,
                m.m_20186_(), to.m_123343_() + 0.5));
            if (dist <= AT) { reached++; c.watch.remove(f.id); continue; }

            // w[0] holds the distance at the previous period and w[1] the number of still periods.
            // Float.MAX_VALUE makes the first sample always count as progress.
            float[] w = c.watch.computeIfAbsent(f.id, k -> new float[]{Float.MAX_VALUE, 0f});
            // Progress means getting at least MOVED closer. Going from 10.0 to 9.2 is only 0.8, so
            // that counts as standing.
            boolean progressed = w[0] - dist >= MOVED;
            w[0] = dist;
            if (progressed || m.m_5448_() != null) {
                /** Продвинулся или дерётся — не застрял, счётчик обнуляется. */
                w[1] = 0f;
                moving++;
                continue;
            }

            jammed++;
            w[1] += 1f;
            // Unstuck only after STALL still periods in a row (400 ticks), or at once if stood
            // down.
            if (w[1] < STALL && !stoodDown) continue;

            if (stoodDown) lostOrder++;
            /** Несколько периодов кряду не продвинулся или сдался: пометка отказа
             * снимается, навигатор сбрасывается. */
            unstick(m);
            // After a reset, another STALL still periods are needed before the next unstick.
            w[1] = 0f;
            // This path lists at most six fighters in the log line, but unstick still applies to
            // all of them.
            if (fixed.size() < 6) fixed.add(m.m_7755_().getString()
                + " у " + m.m_20183_().m_123344_() + " → " + to.m_123344_()
                + " (" + Math.round(dist) + " бл., "
                + (LoadedChunks.block(level, to) ? "место прогружено" : "место не прогружено")
                + ", голы " + running(m) + ")");
        }
        int enginesCrewed = 0, engines = 0;
        int turretsManned = 0, turrets = 0;
        // Positions where LoadedChunks.block is false are left out of both the crewed count and
        // the total.
        if (c.camp != null) for (BlockPos p : c.camp.machines) {
            if (!LoadedChunks.block(level, p)) continue;
            if (!(level.m_7702_(p) instanceof SiegeEngineBlockEntity be)) continue;
            engines++;
            if (be.crewGunner() != null) enginesCrewed++;
        }
        if (c.camp != null) for (BlockPos p : c.camp.turrets) {
            if (!LoadedChunks.block(level, p)) continue;
            if (!(level.m_7702_(p) instanceof TurretBlockEntity be)) continue;
            turrets++;
            if (be.hasGunner(level)) turretsManned++;
        }
        // Locale.ROOT keeps number formatting the same whatever the server locale.
        WarLog.note(c, String.format(Locale.ROOT,
            "сторож %s: тел в мире %d из %d у цели (в записи %d), лежат %d,"
            + " за машинами/турелями %d, с приказом %d: дошли %d, идут %d,"
            + " стоят %d, сдались %d; без приказа %d, в бою %d;"
            + " машин с расчётом %d/%d, турелей с наводчиком %d/%d%s",
            c.stage(), present, deployed, c.alive(), down, aboard, followsOrder,
            reached, moving, jammed, lostOrder, free, fighting,
            enginesCrewed, engines, turretsManned, turrets,
            fixed.isEmpty() ? "" : "; путь заново: " + String.join("; ", fixed)));
    }

    /**
     * Clears both refusal markers, point and target id, so stoodDown becomes false before the
     * navigator is reset.
     */
    private static void unstick(KenshiMobBase m) {
        m.siege().failPos(null);
        m.siege().failPosUntil(0);
        m.siege().failId(-1);
        m.siege().failUntil(0);
        m.m_21573_().m_26573_();
    }

    /** Имена работающих сейчас целей ИИ через запятую, или «нет». */
    private static String running(KenshiMobBase m) {
        StringBuilder sb = new StringBuilder();
        for (Goal g : m.debugRunningGoals()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(g.getClass().getSimpleName());
        }
        return sb.length() == 0 ? "нет" : sb.toString();
    }
}
