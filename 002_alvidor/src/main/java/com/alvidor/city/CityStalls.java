package com.alvidor.city;

import com.alvidor.alife.Settlement;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Лавки у ворот города: ряд столбов-заборов вдоль стены у каждых ворот
 * и точка stand перед ними, где встают покупатели.
 */
public final class CityStalls {
    private CityStalls() {}

    /** Столбов на лавку; лавка считается стоящей, только если целы хотя бы 2. */
    public static final int POSTS = 6;

    public record Stall(List<BlockPos> posts, BlockPos stand) {}

    /** 1200 тиков (60с): восстанавливать столбы каждый тик незачем. */
    private static final long INTERVAL = 1200L;

    /**
     * Per-city time of the last run, keyed by Settlement.key. clearAll empties it so every city
     * runs on its next tick.
     */
    private static final ConcurrentHashMap<String, Long> LAST = new ConcurrentHashMap<>();

    public static void clearAll() { LAST.clear(); }

    /**
     * Поставить столбы лавок у ворот города. Идемпотентно: стоящее не трогаем,
     * сбитое восстанавливаем.
     */
    public static void tick(ServerLevel level, CitySites.City c, CityPlan plan) {
        String key = Settlement.key(c);
        long now = level.m_46467_();
        Long last = LAST.get(key);
        // Example: last = 1000 means the next run happens at game time 2200 or later. If game time
        // is below last, the difference is negative and runs keep being skipped until it passes
        // last + INTERVAL.
        if (last != null && now - last < INTERVAL) return;
        // The stamp is written before any work, so a run where every layout is null still waits a
        // full interval.
        LAST.put(key, now);

        for (CityPlan.Gate g : plan.gates) {
            Stall s = layout(level, g);
            if (s == null) continue;
            for (BlockPos p : s.posts()) {
                BlockState st = level.m_8055_(p);
                // Столб уже стоит — новый не ставим.
                if (st.m_204336_(BlockTags.FENCES)) continue;
                // Ставим только в воздух или заменяемый блок, чтобы не ломать постройки.
                if (!st.m_60795_() && !st.m_247087_()) continue;
                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(p, Blocks.f_50132_.m_49966_(), 3);
            }
        }
    }

    /**
     * Ближайшая к точке (x, z) лавка города, у которой стоит хотя бы 2 столба;
     * null, если такой нет.
     */
    @Nullable
    public static Stall nearest(ServerLevel level, CityPlan plan, double x, double z) {
        Stall best = null;
        double bd = Double.MAX_VALUE;
        for (CityPlan.Gate g : plan.gates) {
            Stall s = layout(level, g);
            if (s == null) continue;
            int standing = 0;
            for (BlockPos p : s.posts()) {
                if (level.m_8055_(p).m_204336_(BlockTags.FENCES)) standing++;
            }
            // Same threshold as the POSTS doc: a stall with fewer than 2 fences standing is not
            // offered.
            if (standing < 2) continue;
            // The stand's own Y is passed, so only horizontal distance decides.
            double d = s.stand().distToCenterSqr(x, s.stand().m_123342_(), z);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** Расклад лавки у ворот g: ряд столбов поперёк выхода, stand — перед средним. null — места нет. */
    @Nullable
    static Stall layout(ServerLevel level, CityPlan.Gate g) {
        Direction out = g.dir();
        boolean ew = out.m_122434_() == Direction.Axis.X;
        // Сторона, противоположная стандарту у тех же ворот.
        int flagSide = ((g.x() * 31 + g.z()) & 1) == 0 ? 1 : -1;
        int side = -flagSide;
        int offOut = 4; // на 4 блока наружу от ворот
        int start = 6;  // поперёк — отступ от ворот, чтобы не упираться в проход
        List<BlockPos> posts = new ArrayList<>(POSTS);
        int y0 = Integer.MIN_VALUE;
        for (int i = 0; i < POSTS; i++) {
            // Posts run 6 to 11 blocks across from the gate, in the direction of side.
            int across = (start + i) * side;
            int x = g.x() + (ew ? out.m_122429_() * offOut : across);
            int z = g.z() + (ew ? across : out.m_122431_() * offOut);
            // One unloaded chunk drops the whole stall, so a row is never placed in part.
            if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) return null;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            // Если под точкой уже столб — берём его место.
            if (level.m_8055_(p.m_7495_()).m_204336_(BlockTags.FENCES)) {
                p = p.m_7495_();
            }
            if (level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_49990_)
                || !level.m_8055_(p.m_7495_()).m_280296_()) {
                return null; // вода или непрочная опора — лавку не ставим
            }
            if (y0 == Integer.MIN_VALUE) y0 = p.m_123342_();
            else if (Math.abs(p.m_123342_() - y0) > 1) return null;
            posts.add(p);
        }
        // stand на 2 блока наружу от среднего столба.
        BlockPos mid = posts.get(POSTS / 2);
        // This puts the stand 6 blocks outward from the gate line (4 + 2).
        BlockPos stand = mid.m_5484_(out, 2);
        return new Stall(List.copyOf(posts), stand);
    }
}
