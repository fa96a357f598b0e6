/*
 * Places a coral-like structure in three passes that share one mutable position and one placed
 * flag: a tapered round spine, a ring of ribs leaning outward from the spine and rising
 * quadratically, and a spray of short feelers from the spine's top layer. The placement entry
 * point takes the surface height at the origin column, checks the block just below it, and hands
 * off to spawnAt. spawnAt is public and static, so it can also be called directly with any level,
 * random source and base position. Ribs, sub-branches and feelers are all drawn through fillLine,
 * which writes only into air, so they do not overwrite the spine or terrain. The result is true if
 * at least one block was set.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Mega-Coral.
 *
 * A tapered vertical spine seated on solid ground, with curving ribs that
 * rise diagonally outward from it, occasional sub-branches, and a cluster of
 * feelers at the apex. Every branch segment is drawn as a line from the
 * previous segment so nothing floats. Ribs taper from thick at the base to
 * single blocks at the tips, which use a random tip block.
 */
public final class KenshiMegaCoralFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BONE      = Blocks.f_50453_.m_49966_();
    private static final BlockState CALCITE   = Blocks.f_152497_.m_49966_();
    private static final BlockState W_TERRA   = Blocks.f_50287_.m_49966_();
    /**
     * Pool for tip(), drawn with equal odds; three of its seven entries are the same blocks as
     * BONE, W_TERRA and CALCITE, so a tip can match the body.
     */
    private static final BlockState[] TIPS    = {
        Blocks.f_50580_.m_49966_(),
        Blocks.f_50579_.m_49966_(),
        Blocks.f_50581_.m_49966_(),
        Blocks.f_50583_.m_49966_(),
        Blocks.f_50453_.m_49966_(),
        Blocks.f_50287_.m_49966_(),
        Blocks.f_152497_.m_49966_(),
    };

    public KenshiMegaCoralFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Only the origin's x and z are used; y is replaced by the heightmap value, so the spine
        // starts on the generated surface.
        int bx = ctx.m_159777_().m_123341_(), bz = ctx.m_159777_().m_123343_();
        // Coral must be seated on solid ground
        int baseY = ctx.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
        // The heightmap value is the first height above the column's top block, so baseY - 1 is
        // that top block.
        BlockState floor = ctx.m_159774_().m_8055_(new BlockPos(bx, baseY - 1, bz));
        // Returning false here places nothing; the floor must pass the first state test and must
        // not be either of the two excluded blocks.
        if (!floor.m_280296_() || floor.m_60713_(Blocks.f_50752_) || floor.m_60713_(Blocks.f_49991_)) return false;
        return spawnAt(ctx.m_159774_(), ctx.m_225041_(), bx, baseY, bz);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand,
                                   int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // ── Main vertical trunk — tapered cylinder rising from the ground ────
        // This is the core spine; branches will attach to it.
        int spineH = 30 + rand.m_188503_(31);   // 30–60
        int spineR = 2  + rand.m_188503_(2);    // 2–3

        // Radius steps down with height: with spineR 3 and spineH 30, r drops to 2 at dy 10 and to
        // 1 at dy 20; with spineR 2 it drops to 1 at dy 15.
        for (int dy = 0; dy < spineH; dy++) {
            float t = dy / (float) spineH;
            // Taper toward a radius of 1 at the top
            int r = Math.max(1, spineR - (int)(t * spineR));
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Keeps only cells inside the disc dx²+dz² ≤ r², which gives 29 cells for r 3, 13
                // for r 2 and a five-cell plus for r 1.
                if (dx*dx+dz*dz > r*r) continue;
                int wy = baseY + dy;
                if (wy >= 319) break;
                mp.m_122178_(bx+dx, wy, bz+dz);
                BlockState cur = level.m_8055_(mp);
                // Place on air, or replace solid ground in the first few layers
                boolean ok = cur.m_60795_() || (dy < 5 && cur.m_280296_() && !cur.m_60713_(Blocks.f_50752_));
                // Only the lowest five layers may replace existing ground, which sinks the base
                // into the terrain; higher layers fill only air.
                if (ok) {
                    int roll = rand.m_188503_(10);
                    // Of the ten roll values, 0 gives W_TERRA, 1 gives CALCITE and the other eight
                    // give BONE.
                    BlockState bs = roll < 1 ? W_TERRA : roll < 2 ? CALCITE : BONE;
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }

        // ── Main curving branches ─────────────────────────────────────────────
        // Branches arc outward/upward from the spine — clear diagonal curves.
        int numRibs = 6 + rand.m_188503_(5);  // 6–10 ribs
        float aBase = rand.m_188501_() * (float)(Math.PI * 2);

        for (int rib = 0; rib < numRibs; rib++) {
            // Ribs are spread evenly around the spine: aBase is a random offset, and each rib adds
            // rib/numRibs of a full turn, so 8 ribs sit 45 degrees apart.
            double ribAngle = aBase + rib * 2 * Math.PI / numRibs;
            // Attachment runs from a quarter of the spine height to just under three quarters;
            // with spineH 40 it is 10 plus a draw below 20, so 10 to 29.
            int ribAttachH  = spineH / 4 + rand.m_188503_(spineH / 2);
            int ribLen      = 15 + rand.m_188503_(16);
            int maxRise     = 8  + rand.m_188503_(13);

            // The rib starts at the spine's base radius along its angle and ends ribLen further
            // out on the same heading; for spineR 2, ribLen 20 and angle 0, the x offsets are 2
            // and 22.
            int attachX = bx + (int) Math.round((spineR + 0) * Math.cos(ribAngle));
            int attachZ = bz + (int) Math.round((spineR + 0) * Math.sin(ribAngle));
            int attachY = baseY + ribAttachH;

            // Branch end: diagonal arc
            int endX = bx + (int) Math.round((spineR + ribLen) * Math.cos(ribAngle));
            int endZ = bz + (int) Math.round((spineR + ribLen) * Math.sin(ribAngle));

            double perpAngle = ribAngle + Math.PI / 2;
            int prevRX = attachX, prevRY = attachY, prevRZ = attachZ;

            for (int step = 0; step <= ribLen; step++) {
                float t  = step / (float) ribLen;
                int wx = attachX + Math.round((endX - attachX) * t);
                // Because height grows with t squared, the rib leaves the spine nearly flat and
                // steepens toward its end: with maxRise 12 it has risen 3 at halfway and 12 at the
                // end.
                int wy = attachY + Math.round(maxRise * t * t);   // quadratic rise
                int wz = attachZ + Math.round((endZ - attachZ) * t);

                if (wy >= 319) break;

                // Width tapers with distance along the rib: five side offsets before 35%, three
                // before 65%, then a single column.
                int rW = (t < 0.35f) ? 2 : (t < 0.65f) ? 1 : 0;
                for (int w = -rW; w <= rW; w++) {
                    // Side offsets lie on the perpendicular to the rib heading, and each one is
                    // paired with the same offset from the previous centre.
                    int wwx = wx + (int) Math.round(w * Math.cos(perpAngle));
                    int wwz = wz + (int) Math.round(w * Math.sin(perpAngle));
                    int pwwx = prevRX + (int) Math.round(w * Math.cos(perpAngle));
                    int pwwz = prevRZ + (int) Math.round(w * Math.sin(perpAngle));
                    // Past 85% along, every block is a random tip; otherwise CALCITE is chosen one
                    // time in nine, then W_TERRA one time in ten of the rest, else BONE.
                    BlockState bs = t > 0.85f ? tip(rand) :
                            (rand.m_188503_(9) == 0 ? CALCITE :
                             rand.m_188503_(10) == 0 ? W_TERRA : BONE);
                    // Joining each offset to the previous step with a line keeps consecutive steps
                    // connected even when the quadratic rise jumps more than one block.
                    placed |= fillLine(level, mp, pwwx, prevRY, pwwz, wwx, wy, wwz, bs);
                }
                // The previous centre starts at the attach point, so step 0 draws a zero-length
                // line at that point.
                prevRX = wx; prevRY = wy; prevRZ = wz;

                // Secondary sub-branches at middle of main branch
                if (t > 0.40f && t < 0.62f && rand.m_188503_(5) == 0) {
                    placed |= subRib(level, mp, rand, wx, wy, wz, ribAngle, ribLen / 3);
                }
            }
        }

        // ── Secondary upward feelers from the apex ────────────────────────────
        int apexY = baseY + spineH - 1;
        int numFeelers = 8 + rand.m_188503_(7);   // 8–14
        for (int t = 0; t < numFeelers; t++) {
            double ang = rand.m_188501_() * 2.0f * Math.PI;
            // elev scales the horizontal reach per step, while the vertical gain per step is 1 -
            // elev/4, so the further a feeler leans out the less it climbs; with elev 1.0 each
            // step moves one block out and 0.75 up.
            double elev= 0.3 + rand.m_188501_() * 0.7;
            int len    = 4 + rand.m_188503_(9);
            // Each feeler starts at the top layer of the spine centre and is drawn as linked
            // segments, the last of them in a tip block.
            int sx = bx, sy = apexY, sz = bz;
            for (int step = 1; step <= len; step++) {
                int wx = bx + (int)Math.round(step * elev * Math.cos(ang));
                int wy = apexY + (int)Math.round(step * (1.0 - elev * 0.25));
                int wz = bz + (int)Math.round(step * elev * Math.sin(ang));
                if (wy >= 319) break;
                placed |= fillLine(level, mp, sx, sy, sz, wx, wy, wz,
                        step == len ? tip(rand) : BONE);
                sx = wx; sy = wy; sz = wz;
            }
        }

        return placed;
    }

    // ── Sub-branches from a main branch segment ───────────────────────────────
    private static boolean subRib(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                    RandomSource rand, int ax, int ay, int az,
                                    double parentAngle, int maxLen) {
        boolean placed = false;
        // The heading turns 0.5 to 1.3 radians to a randomly chosen side of the parent; each step
        // moves 0.9 outward and 0.5 up, so the sub-branch spreads more than it climbs.
        double subAngle = parentAngle + (rand.m_188499_() ? 1 : -1) * (0.5 + rand.m_188501_() * 0.8);
        // Length is 4 plus a draw below maxLen, for example 4 to 9 when maxLen is 6; Math.max
        // keeps the bound at least 1.
        int len = 4 + rand.m_188503_(Math.max(1, maxLen));
        int px = ax, py = ay, pz = az;
        for (int step = 1; step <= len; step++) {
            float t = step / (float) len;
            int wx = ax + (int)Math.round(step * 0.9 * Math.cos(subAngle));
            int wy = ay + (int)Math.round(step * 0.5);
            int wz = az + (int)Math.round(step * 0.9 * Math.sin(subAngle));
            if (wy >= 319) break;
            placed |= fillLine(level, mp, px, py, pz, wx, wy, wz,
                    t > 0.8f ? tip(rand) : BONE);
            px = wx; py = wy; pz = wz;
        }
        return placed;
    }

    private static BlockState tip(RandomSource rand) {  return TIPS[rand.m_188503_(TIPS.length)]; }

    // Draws a straight voxel line between two points, filling only air blocks
    static boolean fillLine(WorldGenLevel level, BlockPos.MutableBlockPos mp,
                                     int x0, int y0, int z0,
                                     int x1, int y1, int z1, BlockState bs) {
        // The step count is the largest axis difference, so no axis advances more than one block
        // per step and the line has no gaps; from (0,0,0) to (3,1,0) it visits (0,0,0), (1,0,0),
        // (2,1,0) and (3,1,0).
        int steps = Math.max(Math.abs(x1-x0), Math.max(Math.abs(y1-y0), Math.abs(z1-z0)));
        boolean placed = false;
        for (int s = 0; s <= steps; s++) {
            // When both ends are equal, steps is 0 and t is forced to 0, so the single point is
            // still tried and no division by zero occurs.
            float t = steps == 0 ? 0 : (float) s / steps;
            int wx = Math.round(x0+(x1-x0)*t), wy = Math.round(y0+(y1-y0)*t);
            int wz = Math.round(z0+(z1-z0)*t);
            // Points below 0 or at 319 and above are skipped, and the rest of the line is still
            // drawn.
            if (wy < 0 || wy >= 319) continue;
            mp.m_122178_(wx,wy,wz);
            // Existing non-air blocks are left alone; the method returns true only if at least one
            // block was set.
            if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, bs, 2); placed = true; }
        }
        return placed;
    }
}
