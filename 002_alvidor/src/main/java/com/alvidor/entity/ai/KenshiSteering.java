/*
 * Static helpers that find where a mob really stands and test whether it can walk straight to a
 * point. standingBlock corrects the block position when the mob's centre is over a gap but its
 * bounding box rests on a neighbouring floor; standingPoint turns that block into a vector.
 * straightClear samples three parallel rays (one per side edge and one through the centre), with a
 * floor height per ray that can rise or drop by one block, using walkable and free. Debug logging
 * is enabled by the system property alvidor.pathDebug.
 */
package com.alvidor.entity.ai;

import com.alvidor.AlviDor;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KenshiSteering {

    private KenshiSteering() {
    }
    private static final boolean DEBUG = Boolean.getBoolean("alvidor.pathDebug");
    /**
     * A single counter is shared by all calls and caps debug output at 40 messages until
     * resetDebug is called.
     */
    private static int dbg;
    public static void resetDebug() { dbg = 0; }
    public static BlockPos standingBlock(Entity e) {
        BlockPos at = e.m_20183_();
        // A mob more than 0.05 above its block's base is airborne or standing on a partial block,
        // so its position is kept as is.
        if (e.m_20186_() - at.m_123342_() > 0.05) return at;
        Level lvl = e.m_9236_();
        BlockPos below = at.m_7495_();
        // If the shape under the centre is not empty, the mob stands there normally.
        if (!lvl.m_8055_(below).m_60812_(lvl, below).m_83281_()) return at;
        AABB bb = e.m_20191_();
        BlockPos best = at;
        double bestD = Double.MAX_VALUE;
        // Each block column under the bounding box is visited. The 1.0E-6 keeps an edge that lies
        // exactly on a boundary out of the next column: a max of 3.0 gives floor(2.999999) = 2.
        for (int x = Mth.m_14107_(bb.f_82288_); x <= Mth.m_14107_(bb.f_82291_ - 1.0E-6); x++)
            for (int z = Mth.m_14107_(bb.f_82290_); z <= Mth.m_14107_(bb.f_82293_ - 1.0E-6); z++) {
                BlockPos f = new BlockPos(x, at.m_123342_() - 1, z);
                if (lvl.m_8055_(f).m_60812_(lvl, f).m_83281_()) continue;
                double dx = x + 0.5 - e.m_20185_(), dz = z + 0.5 - e.m_20189_();
                double d = dx * dx + dz * dz;
                if (d < bestD) {
                    bestD = d;
                    // The winner is the feet-level block above the solid floor whose centre is
                    // horizontally nearest the mob; if none is solid, at is kept.
                    best = f.m_7494_();
                }
            }
        return best;
    }

    public static Vec3 standingPoint(Entity e) {
        BlockPos b = standingBlock(e);
        // A block equal to the mob's own position means no correction, so the exact position is
        // returned; otherwise the chosen block's centre is used, at the mob's own y.
        return b.equals(e.m_20183_()) ? e.m_20182_() : new Vec3(b.m_123341_() + 0.5, e.m_20186_(), b.m_123343_() + 0.5);
    }

    public static boolean straightClear(Mob mob, Vec3 target, double maxDist) {
        double dx = target.f_82479_ - mob.m_20185_(), dz = target.f_82481_ - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A target within 0.3 horizontally counts as clear only if it is less than 1.2 away
        // vertically.
        if (dist < 0.3) return Math.abs(target.f_82480_ - mob.m_20186_()) < 1.2;

        double ux = dx / dist, uz = dz / dist;
        double span = Math.min(dist, maxDist);
        // The side rays are offset by -hw and +hw; the 0.05 inset keeps them just inside the mob's
        // width.
        double hw = mob.m_20205_() / 2f - 0.05;
        // A one-block step is only allowed when the step height is at least 1.
        int stepUp = mob.getStepHeight() >= 1f ? 1 : 0;
        Level lvl = mob.m_9236_();

        int[] ys = new int[3];
        // The 0.01 lets a y just below a whole number floor to that whole number, so the start
        // height is not one block low.
        for (int s = 0; s < 3; s++) ys[s] = Mth.m_14107_(mob.m_20186_() + 0.01);
        int[] lastX = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        int[] lastZ = new int[3];

        // Samples are taken every 0.5 up to span; the 0.01 slack keeps the last one. A span of 3
        // gives samples at 0.5 through 3.0, six in total.
        for (double t = 0.5; t <= span + 0.01; t += 0.5) {
            for (int s = 0; s < 3; s++) {
                double off = (s - 1) * hw;
                int cx = Mth.m_14107_(mob.m_20185_() + ux * t - uz * off);
                int cz = Mth.m_14107_(mob.m_20189_() + uz * t + ux * off);
                // A ray that lands in the same cell as its previous sample skips it, so each cell
                // is tested once per ray.
                if (cx == lastX[s] && cz == lastZ[s]) continue;
                lastX[s] = cx;
                lastZ[s] = cz;
                if (!LoadedChunks.column(lvl, cx, cz)) {
                    if (DEBUG && dbg++ < 40) AlviDor.LOGGER.warn(
                            "[LINE] не прогружено t={} {} {}", t, cx, cz);
                    // An unloaded column counts as clear only if more than 2.0 blocks were already
                    // verified.
                    return t > 2.0;
                }
                int y = ys[s];
                if (!walkable(lvl, cx, y, cz)) {
                    // A ray's height rises one level if steps are allowed, or drops one if the
                    // lower cell is walkable and the two cells above it are free; the new height
                    // carries on to later samples.
                    if (stepUp > 0 && walkable(lvl, cx, y + 1, cz)) ys[s] = y + 1;
                    else if (walkable(lvl, cx, y - 1, cz) && free(lvl, cx, y, cz) && free(lvl, cx, y + 1, cz))
                        ys[s] = y - 1;
                    else {
                        if (DEBUG && dbg++ < 40) AlviDor.LOGGER.warn(
                                "[LINE] обрыв t={} клетка {} {} {} от {} {} {}", t, cx, y, cz,
                                mob.m_146903_(), mob.m_146904_(), mob.m_146907_());
                        return false;
                    }
                }
            }
        }
        // If the target lies beyond maxDist, only the checked part matters. Otherwise the centre
        // ray must end within one level of the target's floor y.
        boolean ok = dist > maxDist || Math.abs(ys[1] - Mth.m_14107_(target.f_82480_ + 0.01)) <= 1;
        if (!ok && DEBUG && dbg++ < 40) AlviDor.LOGGER.warn(
                "[LINE] не тот ярус: {} против цели {}", ys[1], target.f_82480_);
        return ok;
    }

    /**
     * A cell is walkable when the body and head cells are free and the floor is not the f_13132_
     * fluid, not fire, and not one of the two excluded blocks. The floor must also either have a
     * collision shape or hold the f_13131_ fluid.
     */
    private static boolean walkable(Level lvl, int x, int y, int z) {
        if (!free(lvl, x, y, z) || !free(lvl, x, y + 1, z)) return false;
        BlockPos fp = new BlockPos(x, y - 1, z);
        BlockState floor = lvl.m_8055_(fp);
        return !floor.m_60819_().m_205070_(FluidTags.f_13132_)
                && !(floor.m_60734_() instanceof BaseFireBlock)
                && !floor.m_60713_(Blocks.f_50450_) && !floor.m_60713_(Blocks.f_50128_)
                && (!floor.m_60812_(lvl, fp).m_83281_() || floor.m_60819_().m_205070_(FluidTags.f_13131_));
    }

    /**
     * A cell is free when it has an empty collision shape, no f_13132_ fluid and no fire block.
     */
    private static boolean free(Level lvl, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        BlockState st = lvl.m_8055_(p);
        return !st.m_60819_().m_205070_(FluidTags.f_13132_)
                && !(st.m_60734_() instanceof BaseFireBlock)
                && st.m_60812_(lvl, p).m_83281_();
    }
}
