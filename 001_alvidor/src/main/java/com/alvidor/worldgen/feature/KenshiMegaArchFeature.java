/*
 * Places one of three stone arch structures, each with an equal random chance: a parabolic arch, a
 * two-pier gate with a header, or a multi-span bridge topped by a flat walkway. m_142674_ passes
 * spawnAt to SafeGen.surfacePlace, and spawnAt picks the builder. Each builder creates its own
 * MutableBlockPos and lends it to archSphere and addMossVines, which reset it before every lookup.
 * Most blocks come from archBlock, drawn once per cell, so the material mix varies cell by cell.
 * Every builder finishes with addMossVines over a radius and height sized to its structure.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class KenshiMegaArchFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState SBRICK  = Blocks.f_50222_.m_49966_();
    private static final BlockState MOSSY   = Blocks.f_50223_.m_49966_();
    private static final BlockState COBBLE  = Blocks.f_50652_.m_49966_();
    private static final BlockState CRACKED = Blocks.f_50224_.m_49966_();
    private static final BlockState CHIS    = Blocks.f_50225_.m_49966_();
    private static final BlockState VINE_B  = Blocks.f_152539_.m_49966_();
    private static final BlockState VINE_T  = Blocks.f_152538_.m_49966_();
    private static final BlockState MOSS    = Blocks.f_152544_.m_49966_();

    public KenshiMegaArchFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiMegaArchFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        int type = rand.m_188503_(3); // 0=parabolic arch, 1=triumphal arch, 2=bridge arch
        return switch (type) {
            case 0  -> placeParabolic(level, rand, bx, baseY, bz);
            case 1  -> placeTriumphal(level, rand, bx, baseY, bz);
            default -> placeBridge   (level, rand, bx, baseY, bz);
        };
    }

    /**
     * A draw below 10 maps 0..3 to SBRICK (40%), 4..5 to MOSSY, 6..7 to COBBLE (20% each), 8 to
     * CRACKED and 9 to CHIS (10% each).
     */
    private static BlockState archBlock(RandomSource rand) {
        int r = rand.m_188503_(10);
        if      (r < 4) return SBRICK;
        else if (r < 6) return MOSSY;
        else if (r < 8) return COBBLE;
        else if (r < 9) return CRACKED;
        else            return CHIS;
    }

    /**
     * Fills a solid ball of radius r, overwriting anything except f_50752_, whether or not the
     * cell is empty. Radius 2 covers 33 cells and radius 1 covers 7; y below 0 or at or above 319
     * is skipped.
     */
    private static boolean archSphere(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp,
                                      int cx, int cy, int cz, int r) {
        boolean placed = false;
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx*dx + dy*dy + dz*dz > r*r) continue;
            int wy = cy+dy; if (wy >= 319 || wy < 0) continue;
            mp.m_122178_(cx+dx, wy, cz+dz);
            if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                level.m_7731_(mp, archBlock(rand), 2); placed = true;
            }
        }
        return placed;
    }

    private static boolean placeParabolic(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        var mp = new BlockPos.MutableBlockPos(); boolean placed = false;
        // span is 14..22, peakH is 12..30 and thickness is 3..5.
        final int span = 14 + rand.m_188503_(9);
        final int peakH = 12 + rand.m_188503_(19);
        // A half turn is enough, because an arch at angle a and at a+π traces the same line.
        final double direction = rand.m_188500_() * Math.PI;
        final int thickness = 3 + rand.m_188503_(3);
        // Four samples per block of span keep consecutive centres close. Even at the steep ends,
        // with peakH 30 and span 14, a step rises about two blocks, which the radius-2 spheres
        // still bridge.
        final int steps = span * 4;
        for (int i = 0; i <= steps; i++) {
            float t = (float)i / steps;
            double x = (t - 0.5) * span;
            // The parabola peaks at peakH when t is 0.5 and meets the base at t 0 and 1; at t 0.25
            // it stands at 0.75·peakH.
            double archY = peakH * (1.0 - 4.0 * (t - 0.5) * (t - 0.5));
            if (archY < 0) archY = 0;
            int wx = bx + (int)Math.round(x * Math.cos(direction)), wy = baseY + (int)Math.round(archY), wz = bz + (int)Math.round(x * Math.sin(direction));
            if (wy >= 319) continue;
            double perpX = -Math.sin(direction), perpZ = Math.cos(direction);
            // Offsets run from -thickness/2 to thickness/2 with integer division, so thickness 3
            // gives three offsets while both 4 and 5 give five.
            for (int ti = -thickness/2; ti <= thickness/2; ti++) {
                int tx = wx+(int)Math.round(ti*perpX), tz = wz+(int)Math.round(ti*perpZ);
                archSphere(level, rand, mp, tx, wy, tz, 2); placed = true;
            }
        }
        addMossVines(level, rand, mp, bx, baseY, bz, span/2+3, peakH+3);
        return placed;
    }

    private static boolean placeTriumphal(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        var mp = new BlockPos.MutableBlockPos(); boolean placed = false;
        // gateW is 6..12, gateH is 10..19, pierW is 3..5 and headerH is 3..6.
        final int gateW = 6 + rand.m_188503_(7), gateH = 10 + rand.m_188503_(10),
                pierW = 3 + rand.m_188503_(3), headerH = 3 + rand.m_188503_(4);
        final double direction = rand.m_188500_() * Math.PI;
        final int depth = 4 + rand.m_188503_(4);
        // perp runs across the gate, along its width; forw runs through the opening, along its
        // depth.
        double perpX = -Math.sin(direction), perpZ = Math.cos(direction),
               forwX = Math.cos(direction),  forwZ = Math.sin(direction);

        // Two piers
        for (int side : new int[]{-1, 1}) {
            // With gateW 8 and pierW 3, each pier centre sits 7 blocks out and covers 4..10,
            // leaving the cells from -3 to 3 open.
            double pierCX = bx + side * (gateW/2.0 + pierW) * perpX, pierCZ = bz + side * (gateW/2.0 + pierW) * perpZ;
            // Piers rise gateH+headerH+1 layers, so their top meets the top of the crossbar.
            for (int dy = 0; dy <= gateH+headerH; dy++) {
                int wy = baseY+dy; if (wy >= 319) break;
                for (int px = -pierW; px <= pierW; px++) for (int pz = -depth/2; pz <= depth/2; pz++) {
                    int wx = (int)Math.round(pierCX+px*perpX+pz*forwX), wz = (int)Math.round(pierCZ+px*perpZ+pz*forwZ);
                    mp.m_122178_(wx, wy, wz);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        // The four outer corner columns of each pier get CHIS on every fourth
                        // layer from the base.
                        boolean corner = Math.abs(px)==pierW && Math.abs(pz)==depth/2;
                        level.m_7731_(mp, corner && dy%4==0 ? CHIS : archBlock(rand), 2); placed = true;
                    }
                }
            }
        }

        // Crossbar
        for (int dy = gateH; dy <= gateH+headerH; dy++) {
            int wy = baseY+dy; if (wy >= 319) break;
            // With gateW 8 and pierW 3 this is 16, so the crossbar spans px -8..8 while the piers
            // reach out to ±10.
            int spanBlocks = gateW + 2*(pierW+1);
            for (int px = -spanBlocks/2; px <= spanBlocks/2; px++) for (int pz = -depth/2; pz <= depth/2; pz++) {
                int wx = bx+(int)Math.round(px*perpX+pz*forwX), wz = bz+(int)Math.round(px*perpZ+pz*forwZ);
                mp.m_122178_(wx, wy, wz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    // The three centre cells of the crossbar's lowest layer get CHIS.
                    level.m_7731_(mp, (dy == gateH && Math.abs(px)<2) ? CHIS : archBlock(rand), 2); placed = true;
                }
            }
        }
        addMossVines(level, rand, mp, bx, baseY, bz, spanHalf(gateW,pierW), gateH+headerH+2);
        return placed;
    }
    /**
     * With gateW 8 and pierW 3 the vine scan radius is 4+3+2 = 9.
     */
    private static int spanHalf(int gw, int pw) { return gw/2+pw+2; }

    private static boolean placeBridge(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        var mp = new BlockPos.MutableBlockPos(); boolean placed = false;
        // archSpan is 8..10, archH is 8..15 and numArches is 2..3.
        final int archSpan = 8 + rand.m_188503_(3), archH = 8 + rand.m_188503_(8),
                numArches = 2 + rand.m_188503_(2);
        final double direction = rand.m_188500_() * Math.PI;
        double perpX = -Math.sin(direction), perpZ = Math.cos(direction);
        final int bridgeDepth = 4 + rand.m_188503_(3);
        // For three arches of span 9, totalLen is 27 and startOffset is -13, so the arch centres
        // fall at -9, 0 and 9 along perp.
        int totalLen = numArches * archSpan, startOffset = -totalLen / 2;
        for (int ai = 0; ai < numArches; ai++) {
            int archOffset = startOffset + ai*archSpan + archSpan/2;
            int steps = archSpan*3;
            for (int i = 0; i <= steps; i++) {
                float t = (float)i / steps;
                double x = (t-0.5)*archSpan;
                double archY = archH*(1.0-4.0*(t-0.5)*(t-0.5)); if (archY<0) archY=0;
                // Unlike the parabolic arch, the bridge runs along perp and takes its depth along
                // the direction vector.
                int wx = bx+(int)Math.round((archOffset+x)*perpX), wy = baseY+(int)Math.round(archY), wz = bz+(int)Math.round((archOffset+x)*perpZ);
                if (wy>=319) continue;
                for (int di=-(bridgeDepth/2); di<=bridgeDepth/2; di++) {
                    int tx=wx+(int)Math.round(di*Math.cos(direction)), tz=wz+(int)Math.round(di*Math.sin(direction));
                    archSphere(level, rand, mp, tx, wy, tz, 1); placed=true;
                }
            }
        }
        // Bridge walkway
        int walkY = baseY + archH + 2;
        // The walkway sits at archH+2, just above the radius-1 spheres that crown each arch at
        // archH+1. It covers startOffset..-startOffset, which is -13..13 for the example above,
        // and is skipped entirely when it would reach 319.
        if (walkY < 319) for (int xi=startOffset; xi<=-startOffset; xi++) {
            int wx=bx+(int)Math.round(xi*perpX), wz=bz+(int)Math.round(xi*perpZ);
            for (int di=-(bridgeDepth/2); di<=bridgeDepth/2; di++) {
                int tx=wx+(int)Math.round(di*Math.cos(direction)), tz=wz+(int)Math.round(di*Math.sin(direction));
                mp.m_122178_(tx, walkY, tz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    // About one walkway block in five is CRACKED.
                    level.m_7731_(mp, rand.m_188503_(5)==0 ? CRACKED : SBRICK, 2); placed=true;
                }
            }
        }
        addMossVines(level, rand, mp, bx, baseY, bz, totalLen/2+3, archH+3);
        return placed;
    }

    private static void addMossVines(WorldGenLevel level, RandomSource rand, BlockPos.MutableBlockPos mp,
                                     int bx, int baseY, int bz, int scanR, int scanH) {
        // Makes 20..39 attempts; each picks a polar offset within scanR and a height from baseY+2
        // to baseY+scanH+1.
        for (int i=0, n=20+rand.m_188503_(20); i<n; i++) {
            double a=rand.m_188500_()*Math.PI*2; int r=rand.m_188503_(scanR);
            // The (int) casts truncate toward zero, so the offsets lean slightly toward the
            // centre.
            int hx=bx+(int)(r*Math.cos(a)), hz=bz+(int)(r*Math.sin(a)), hy=baseY+2+rand.m_188503_(scanH);
            if (hy>=319) continue;
            mp.m_122178_(hx,hy,hz);
            // A point that passes m_60795_ is skipped, so decoration only grows from existing
            // blocks.
            if (level.m_8055_(mp).m_60795_()) continue;
            if (!rand.m_188499_()) {
                int hangLen=1+rand.m_188503_(6);
                for(int h=1; h<=hangLen; h++) {
                    // A hanging column of 1..6 stops at the first cell that fails m_60795_. Only
                    // the last cell of an uninterrupted column is VINE_T, so a column cut short
                    // has no VINE_T end.
                    mp.m_122178_(hx,hy-h,hz); if(!level.m_8055_(mp).m_60795_()) break;
                    level.m_7731_(mp, h<hangLen?VINE_B:VINE_T, 2);
                }
            } else {
                // The other branch puts MOSS on top of the block, but only when the cell above
                // passes m_60795_.
                mp.m_122178_(hx,hy+1,hz);
                if(level.m_8055_(mp).m_60795_()) level.m_7731_(mp, MOSS, 2);
            }
        }
    }
}
