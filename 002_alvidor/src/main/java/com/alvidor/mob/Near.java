package com.alvidor.mob;

import com.alvidor.entity.KenshiMobBase;

import java.util.function.IntPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Единый путь «сущности рядом» — и для мобов, и для игроков.
 * <p>
 * Поиск идёт не по миру, а по {@link WorldSnapshot} (плоский индекс живых).
 * Мёртвые и исключённая сущность пропускаются.
 * <p>
 * Сетка — ячейки 8 блоков ({@link WorldSnapshot#CELL_SHIFT}); радиус обходится
 * по ячейкам кольцами — ближние РАНЬШЕ дальних. Решение «стоп» принимает
 * потребитель ({@code false} из visit).
 * <p>
 * {@link #each} — только наши мобы ({@link KenshiMobBase}), {@link #living} —
 * любое живое, включая игроков.
 */
public final class Near {

    /** team не задан — визитор получит мобов любых команд. */
    public static final int ANY_TEAM = Integer.MIN_VALUE;

    private Near() {}

    @FunctionalInterface
    public interface Visitor {
        /** @return false — остановить обход. */
        boolean visit(KenshiMobBase m);
    }

    /** Случай «искатель — моб в своём мире». */
    public static void each(KenshiMobBase self, double radius, Visitor visitor) {
        each(self.m_9236_(), self.m_20185_(), self.m_20189_(),
                radius, ANY_TEAM, self, visitor);
    }

    /** Только мобы заданной команды. Кольца идут ближние первыми — ранний останов отрезает далёкое. */
    public static void team(KenshiMobBase self, double radius, int team, Visitor visitor) {
        each(self.m_9236_(), self.m_20185_(), self.m_20189_(),
                radius, team, self, visitor);
    }

    /**
     * Всё живое рядом — любая фракция и игрок.
     * {@code visitor} возвращает {@code false}, когда искомое найдено.
     */
    public static void living(KenshiMobBase self, double radius, LivingVisitor visitor) {
        if (!(self.m_9236_() instanceof ServerLevel sl)) return;
        WorldSnapshot s = MobScheduler.snapshot(sl);
        // There is no null check here because rings returns at once on a null or empty snapshot,
        // so the visitor is never called.
        rings(s, self.m_20185_(), self.m_20189_(), radius, i -> {
            Entity ent = s.ref[i];
            if (!(ent instanceof LivingEntity e)) return true;
            // Self and dead entities are skipped without stopping the walk; only the visitor's
            // false stops it. The alive check is repeated because the entity may have died since
            // the snapshot was built.
            return e == self || !e.m_6084_() || visitor.visit(e);
        });
    }

    /** Поиск вокруг точки. @return false, если снимка для мира нет. */
    public static boolean living(Level level, double px, double pz, double radius,
                                 LivingEntity exclude, LivingVisitor visitor) {
        if (!(level instanceof ServerLevel sl)) return false;
        WorldSnapshot s = MobScheduler.snapshot(sl);
        // false here means there is no snapshot, not that nothing was found.
        if (s == null) return false;
        rings(s, px, pz, radius, i -> {
            Entity ent = s.ref[i];
            if (!(ent instanceof LivingEntity e)) return true;
            return e == exclude || !e.m_6084_() || visitor.visit(e);
        });
        return true;
    }

    /** Наши мобы вокруг точки, с фильтром по команде. */
    public static void each(Level level, double px, double pz, double radius, int team,
                            KenshiMobBase exclude, Visitor visitor) {
        if (!(level instanceof ServerLevel sl)) return;
        WorldSnapshot s = MobScheduler.snapshot(sl);
        rings(s, px, pz, radius, i -> {
            if (!s.is(i, WorldSnapshot.F_OURS)) return true;     // только наши
            // ANY_TEAM is Integer.MIN_VALUE, so team 0 is a real filter that keeps only teamless
            // mobs.
            if (team != ANY_TEAM && s.team[i] != team) return true;
            Entity ent = s.ref[i];
            if (!(ent instanceof KenshiMobBase m)) return true;
            return m == exclude || !m.m_6084_() || visitor.visit(m);
        });
    }

    @FunctionalInterface
    public interface LivingVisitor {
        /** false — остановить обход (цель найдена). */
        boolean visit(LivingEntity e);
    }

    /** Запас к радиусу поиска. */
    private static final double SLACK = 2.0;

    private static void rings(WorldSnapshot s, double px, double pz, double radius,
                              IntPredicate at) {
        if (s == null || s.n == 0) return;
        // For example, radius 10 gives rr 12 and rrSq 144.
        double rr = radius + SLACK;
        double rrSq = rr * rr;
        int cx = WorldSnapshot.cell(px), cz = WorldSnapshot.cell(pz);
        // This counts the rings needed to reach the farthest cell edge on either axis. For
        // example, px 5 and rr 12 give cell(17) = 2 and cell(-7) = -1, so rings = max(2, 1) = 2.
        int rings = Math.max(WorldSnapshot.cell(px + rr) - cx, cx - WorldSnapshot.cell(px - rr));
        rings = Math.max(rings, Math.max(WorldSnapshot.cell(pz + rr) - cz, cz - WorldSnapshot.cell(pz - rr)));
        for (int k = 0; k <= rings; k++) {
            for (int dx = -k; dx <= k; dx++) {
                for (int dz = -k; dz <= k; dz++) {
                    // Ring k is the cells at Chebyshev distance k, so each cell is visited once.
                    // Order is by ring, not by exact distance, so a later hit can be closer than
                    // an earlier one.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != k) continue;   // только кольцо
                    int slot = s.cellSlot(cx + dx, cz + dz);
                    if (slot < 0) continue;
                    double[] p = s.packPos;
                    int e = s.cellStart(slot);
                    for (int end = e + s.cellLen(slot); e < end; e++) {
                        // The stride is 5, with x at +0 and z at +2. Only XZ distance counts;
                        // height is ignored.
                        double ex = p[e * 5] - px, ez = p[e * 5 + 2] - pz;
                        if (ex * ex + ez * ez > rrSq) continue;   // вне круга по XZ
                        // false ends the whole walk, not just this cell.
                        if (!at.test(s.packIdx[e])) return;
                    }
                }
            }
        }
    }
}
