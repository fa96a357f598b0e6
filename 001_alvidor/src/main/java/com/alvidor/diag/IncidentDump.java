/*
 * Writes a one-off snapshot to its own log when the caller reports a slow tick. The snapshot holds
 * the services report, every online player with limb condition, per-dimension entity and
 * kenshi-mob counts with a population breakdown and matching siege operations, and deaths from the
 * last 30 s. open must run first, and maybeDump writes nothing until it has and until the warm-up
 * has passed. noteDeath feeds a static death deque that maybeDump only reads, and close empties
 * it. All state is static, with no locking.
 */
package com.alvidor.diag;

import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.SiegeData;
import com.alvidor.entity.siege.SiegeDirector;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Дамп инцидента: при долгом тике пишет в отдельный файл игроков, сущности по измерениям, осады
 * и недавние смерти. Дедуп: не чаще раза в {@link #MIN_GAP_MS}.
 */
public final class IncidentDump {

    /** Порог длительности тика для инцидента, мс. */
    public static final long INCIDENT_THRESHOLD_MS = 250L;

    /**
     * Minimum spacing between two dumps: with dumps requested at 10.0 s and 12.5 s the second is
     * dropped, while one at 13.1 s is written.
     */
    private static final long MIN_GAP_MS = 3_000L;
    /** Первые 120 с после открытия журнала дампы не пишем (загрузка/генерация миров). */
    private static final long WARMUP_GRACE_MS = 120_000L;
    /**
     * Wall-clock time of the last open(), from which the warm-up is measured.
     */
    private static long openedAtMs = 0L;

    /** Сколько последних смертей помним для контекста дампа. */
    private static final int DEATH_BUFFER_CAP = 200;
    /**
     * Deaths older than this are pruned in noteDeath and filtered again in maybeDump, because the
     * deque only shrinks when a new death arrives.
     */
    private static final long DEATH_WINDOW_MS = 30_000L;

    public static final DiagLog LOG = new DiagLog();

    private record DeathRec(long atMs, String name, String pos, String cause) {}

    private static final ArrayDeque<DeathRec> RECENT_DEATHS = new ArrayDeque<>();

    /**
     * Set before any line is written, so a dump that fails part-way still blocks the next one for
     * MIN_GAP_MS.
     */
    private static long lastDumpAtMs = 0L;

    private IncidentDump() {}

    public static void open(Path file) {
        LOG.open(file);
        // Taken after the log opens, so reopening restarts the warm-up.
        openedAtMs = System.currentTimeMillis();
        LOG.line("[incident] журнал инцидентов открыт, порог=%dмс, разгон %d\u0441",
                INCIDENT_THRESHOLD_MS, WARMUP_GRACE_MS / 1_000L);
    }

    public static void close() {
        LOG.close();
        // Death records do not survive a close/open cycle, but lastDumpAtMs is kept.
        RECENT_DEATHS.clear();
    }

    /** Запоминает смерть для следующего дампа. */
    public static void noteDeath(LivingEntity dead, String cause) {
        long now = System.currentTimeMillis();
        // Position is formatted with Locale.ROOT and rounded to whole blocks, so 12.6/64.0/-3.4
        // becomes 13/64/-3.
        RECENT_DEATHS.addLast(new DeathRec(now, dead.m_7755_().getString(),
                String.format(Locale.ROOT, "%.0f/%.0f/%.0f", dead.m_20185_(), dead.m_20186_(), dead.m_20189_()), cause));
        while (RECENT_DEATHS.size() > DEATH_BUFFER_CAP) RECENT_DEATHS.removeFirst();
        while (!RECENT_DEATHS.isEmpty() && now - RECENT_DEATHS.peekFirst().atMs() > DEATH_WINDOW_MS)
            RECENT_DEATHS.removeFirst();
    }

    /** Пишет тяжёлый дамп о медленном тике; пропускает разгон и слишком частые вызовы. */
    public static void maybeDump(MinecraftServer srv, long dtMs, String servicesReport) {
        if (!LOG.isOpen()) return;
        long now = System.currentTimeMillis();
        // Skips every dump during the first 120 s after open.
        if (now - openedAtMs < WARMUP_GRACE_MS) return; // разгон — только шум
        if (now - lastDumpAtMs < MIN_GAP_MS) return;
        lastDumpAtMs = now;

        // dtMs is only printed here; this method does not compare it with INCIDENT_THRESHOLD_MS.
        LOG.line("=== ИНЦИДЕНТ: тик %d мс (порог %d) ===", dtMs, INCIDENT_THRESHOLD_MS);
        LOG.line("[services] %s", servicesReport);

        /* игроки — кто где */
        for (ServerPlayer sp : srv.m_6846_().m_11314_()) {
            LimbHealthData limbs = PlayerLimbState.get(sp);
            // Condition is scaled by 100 for the percent column, so 0.75 prints 75%; a null limb
            // record gets no dead tag.
            LOG.line("[player] %-16s dim=%-28s pos=%.1f/%.1f/%.1f тело=%.0f%%%s",
                    sp.m_36316_().getName(),
                    sp.m_9236_().m_46472_().m_135782_(),
                    sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    Woundedness.condition(limbs) * 100f,
                    (limbs != null && limbs.isDead()) ? " МЁРТВ" : "");
        }

        for (ServerLevel level : srv.m_129785_()) {
            // один обход на всё измерение: общий счёт, популяция и состояние кенши-мобов
            EntityPopulationDiag population = new EntityPopulationDiag();
            // A down mob counts only as down even if it has a target; a mob whose m_6084_() is
            // false counts toward mobs but not toward alive.
            int total = 0, mobs = 0, alive = 0, down = 0, inCombat = 0;
            for (Entity e : level.m_8583_()) {
                total++;
                population.accept(e);
                if (!(e instanceof KenshiMobBase m)) continue;
                mobs++;
                if (!m.m_6084_()) continue;
                alive++;
                if (m.isDown()) {
                    down++;
                } else if (m.m_5448_() != null) {
                    inCombat++;
                }
            }
            // Dimensions with no entities get no world, population or siege lines.
            if (total == 0) continue;
            LOG.line("[world] %-28s сущностей=%d кенши-мобов=%d живых=%d дерутся=%d в_отключке=%d",
                    level.m_46472_().m_135782_(), total, mobs, alive, inCombat, down);
            population.write(LOG, level.m_46472_().m_135782_().toString());
            List<SiegeDirector.Operation> sieges = SiegeData.get(level).operations;
            for (SiegeDirector.Operation op : sieges) {
                // Only operations whose dimension equals this level's key are printed.
                if (!level.m_46472_().equals(op.dimension)) continue;
                LOG.line("[siege] центр=%d/%d фракция=%s фаза=%s войска=%d/%d машины=%d",
                        op.center.m_123341_(), op.center.m_123343_(), op.faction, op.phase,
                        op.troops.size(), op.initialTroops, op.engines.size());
            }
        }

        /* последние смерти — окошко 30 с, самые свежие справа; не больше 20 в строке */
        if (!RECENT_DEATHS.isEmpty()) {
            long wall = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            int shown = 0;
            // Counted separately so the header shows the full in-window total even when the list
            // below is cut.
            long recent = RECENT_DEATHS.stream().filter(d -> wall - d.atMs() <= DEATH_WINDOW_MS).count();
            for (DeathRec d : RECENT_DEATHS) {
                if (wall - d.atMs() > DEATH_WINDOW_MS) continue;
                // Twenty entries are written, then the 21st in-window record adds an ellipsis and
                // stops, so 25 recent deaths show 20 entries under a total of 25.
                if (shown++ >= 20) {
                    sb.append(" …");
                    break;
                }
                sb.append(String.format(Locale.ROOT, " | %s@%s(%s)", d.name(), d.pos(), d.cause()));
            }
            // If every stored record has aged out, the list is empty and prints a placeholder.
            LOG.line("[смерти за 30с, всего %d] %s", recent,
                    sb.length() == 0 ? "(нет)" : sb);
        }

        LOG.line("=== КОНЕЦ ИНЦИДЕНТА ===");
    }
}
