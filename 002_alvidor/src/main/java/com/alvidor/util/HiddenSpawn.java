package com.alvidor.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Точка появления, которую {@code seenByAny} не видит.
 */
public final class HiddenSpawn {
    private HiddenSpawn() {}

    /**
     * HEAD and WAIST are offsets above the feet position y.
     */
    private static final double HEAD = 1.6;

    private static final double WAIST = 0.9;

    private static final double STEP = 0.5;

    /** Видит ли игрок {@code p} точку {@code (x,y,z)} — на уровне головы или пояса. */
    public static boolean seenBy(ServerLevel level, ServerPlayer p, double x, double y, double z) {
        var eye = p.m_146892_();
        // The point counts as seen if either height is visible, so it is hidden only when both
        // lines are blocked.
        return clear(level, eye, x, y + HEAD, z) || clear(level, eye, x, y + WAIST, z);
    }

    /** Видит ли кто-то из живых игроков нашего измерения в пределах {@code range} точку {@code (x,y,z)}. */
    public static boolean seenByAny(ServerLevel level, double x, double y, double z, double range) {
        // The range test compares squared horizontal distance, which avoids a square root. Height
        // difference is ignored, and a player exactly at range still counts.
        double r2 = range * range;
        for (var p : level.m_6907_()) {
            // Spectators and dead players never see anything.
            if (p.m_5833_() || !p.m_6084_()) continue;
            double dx = p.m_20185_() - x;
            double dz = p.m_20189_() - z;
            if (dx * dx + dz * dz > r2 || !seenBy(level, p, x, y, z)) continue;
            return true;
        }
        return false;
    }

    /**
     * Насколько точка {@code (x,z)} позади взгляда игрока: абсолютный угол между направлением «игрок → точка»
     * и взглядом. {@code 0} — прямо в лицо, {@code pi} — в спину.
     */
    public static double rearness(ServerPlayer p, double x, double z) {
        double look = lookAngle(p);
        double at = Math.atan2(z - p.m_20189_(), x - p.m_20185_());
        // IEEEremainder folds the difference into [-pi, pi], and abs gives [0, pi]. For example, a
        // difference of 3pi/2 becomes -pi/2, which gives pi/2.
        return Math.abs(Math.IEEEremainder(at - look, Math.PI * 2.0));
    }

    /**
     * Угол для попытки {@code attempt}: сектор позади игрока. Каждая третья попытка берёт более широкий сектор.
     */
    public static double angleFor(ServerPlayer p, int attempt, RandomSource rng) {
        double back = lookAngle(p) + Math.PI;
        // Attempts 2, 5, 8 and so on use ±150 degrees; all others use ±75 degrees around the
        // direction straight behind.
        double spread = Math.toRadians(attempt % 3 == 2 ? 150.0 : 75.0);
        // The random factor lies in [-1, 1), so the angle stays within ±spread of back.
        return back + (rng.m_188500_() * 2.0 - 1.0) * spread;
    }

    private static double lookAngle(ServerPlayer p) {
        double yaw = Math.toRadians(p.m_146908_());
        // Yaw becomes the facing vector (x = -sin, z = cos), expressed as atan2(z, x). This is the
        // same convention rearness uses for the player-to-point direction.
        return Math.atan2(Math.cos(yaw), -Math.sin(yaw));
    }

    private static boolean clear(ServerLevel level, Vec3 eye, double tx, double ty, double tz) {
        double dx = tx - eye.f_82479_;
        double dy = ty - eye.f_82480_;
        double dz = tz - eye.f_82481_;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Targets closer than 1.5 blocks to the eye always count as visible.
        if (len < 1.5) return true;
        // Samples are taken every 0.5 block. For len 10, n is 20 and i runs from 2 to 19, so the
        // first sample is 1 block from the eye.
        int n = (int) (len / STEP);
        var cur = new BlockPos.MutableBlockPos();
        // Две ближайшие к глазу точки пропускаем.
        long last = Long.MIN_VALUE;
        BlockPos target = BlockPos.m_274561_(tx, ty, tz);
        for (int i = 2; i < n; i++) {
            double t = i * STEP / len;
            cur.m_122169_(eye.f_82479_ + dx * t, eye.f_82480_ + dy * t, eye.f_82481_ + dz * t);
            long key = cur.m_121878_();
            // Consecutive samples in the same cell are tested once. The target cell itself is
            // never tested, so a block at the target does not hide it.
            if (key == last || cur.equals(target)) continue;
            last = key;
            // Сначала — загружена ли клетка, и только потом её блок: незагруженная считается закрытой.
            if (!LoadedChunks.block(level, cur)) return false;
            if (level.m_8055_(cur).m_60815_()) return false;
        }
        return true;
    }
}
