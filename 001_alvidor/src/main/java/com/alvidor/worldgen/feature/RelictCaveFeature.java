package com.alvidor.worldgen.feature;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Carves relict grottoes along the cave paths of nearby cave cells, lines their floors with
 * the zone's bone palette, hangs fronds and glow on the walls, places loot chests in hall
 * peaks and guards the deepest hall with bandits.
 */
public class RelictCaveFeature extends Feature<NoneFeatureConfiguration> {

    private static final ResourceLocation LOOT =
            new ResourceLocation("alvidor", "chests/relict_grotto");

    private static volatile KenshiTerrainDensityFunction TERRAIN;

    private static KenshiTerrainDensityFunction terrain() {
        if (TERRAIN == null) TERRAIN = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);
        return TERRAIN;
    }

    public RelictCaveFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // Block coordinates shifted right by 4 give chunk coordinates; floor division keeps
        // negative positions in the right chunk.
        final int cx = ctx.m_159777_().m_123341_() >> 4, cz = ctx.m_159777_().m_123343_() >> 4;
        var scratch = new BlockPos.MutableBlockPos();

        // Only the cave cells whose paths can reach this chunk.
        int reach = 520, cellS = 590;
        // The chunk's block span is widened by the reach on each side and then mapped to cells.
        // For example, chunk 0 covers -520..535, which gives cells -1..0. floorDiv keeps negative
        // spans rounding down.
        int gx0 = Math.floorDiv(cx * 16 - reach, cellS), gx1 = Math.floorDiv(cx * 16 + 15 + reach, cellS);
        int gz0 = Math.floorDiv(cz * 16 - reach, cellS), gz1 = Math.floorDiv(cz * 16 + 15 + reach, cellS);

        boolean any = false;
        for (int gx = gx0; gx <= gx1; gx++)
            for (int gz = gz0; gz <= gz1; gz++) {
                if (!CavePath.cellHasCave(gx, gz)) continue;
                int[] mouth = CavePath.cellMouth(gx, gz);
                // |= does not short-circuit, so every cell in range is carved even after one has
                // already succeeded.
                any |= carve(level, cx, cz, scratch, mouth[0], mouth[1]);
            }
        return any;
    }

    private boolean carve(WorldGenLevel level, int cx, int cz, BlockPos.MutableBlockPos scratch,
                          int mouthX, int mouthZ) {
        KenshiBiomeType z = CavePath.zoneAt(mouthX, mouthZ);
        if (z == KenshiBiomeType.OCEAN) return false;

        var path = CavePath.build(terrain(), mouthX, mouthZ);
        if (path.isEmpty()) return false;

        // Palette keys come only from the mouth position, so every chunk carving the same path
        // picks the same blocks.
        BlockState hull = RelictPalette.skeleton(z, mouthX ^ mouthZ);
        BlockState lamp = RelictPalette.glow(mouthX + mouthZ);
        BlockState web = RelictPalette.frond(z, mouthX * 31 + mouthZ);

        int ox = cx << 4, oz = cz << 4;
        // Column envelope over the chunk: carved floor Y and stored ceiling Y.
        int[] fl = new int[256], cl = new int[256];
        // The MAX/MIN sentinels mark columns no node reaches. Overlapping nodes merge into the
        // lowest floor and the highest ceiling.
        Arrays.fill(fl, Integer.MAX_VALUE);
        Arrays.fill(cl, Integer.MIN_VALUE);
        boolean touched = false;

        for (var n : path) {
            int hw = n.halfWidth();
            // The two-block margin lets nodes whose centre lies just outside still carve their
            // edge into this chunk.
            if (!WorldSlice.touches(cx, cz, n.x(), n.z(), hw + 2)) continue;
            // Nodes under a city or road are skipped, so the path can have gaps there.
            if (SafeGen.blockedByCityOrRoad(level, n.x(), n.z())) continue;
            touched = true;
            for (int x = -hw; x <= hw; x++)
                for (int z2 = -hw; z2 <= hw; z2++) {
                    int x2 = n.x() + x, z3 = n.z() + z2;
                    if ((x2 >> 4) != cx || (z3 >> 4) != cz) continue;
                    // k is the distance normalised by half-width plus a half, and k > 1 drops
                    // corners. With hw 2, (2,0) gives 0.8 and stays, while (2,2) gives 1.13 and is
                    // cut.
                    double k = Math.sqrt(x * x + z2 * z2) / (hw + 0.5);
                    if (k > 1) continue;
                    // Local z goes in the high nibble and local x in the low nibble; the passes
                    // below decode with & 15 and >> 4.
                    int i = ((z3 - oz) << 4) | (x2 - ox);
                    // The floor sinks to n.y() - 1 at the centre and rises by 2 at the rim.
                    int f = n.y() - 1 + (int) Math.round(k * k * 2.0);
                    // The ceiling follows an elliptical arch: n.y() + arch at the centre, falling
                    // to n.y() at the rim.
                    int c = n.y() + (int) Math.round(n.arch() * Math.sqrt(1.0 - k * k));
                    if (f < fl[i]) fl[i] = f;
                    if (c > cl[i]) cl[i] = c;
                }
        }
        if (!touched) return false;

        // FIRST PASS — two palette blocks of floor, cave air from the floor up to the ceiling
        // (at least three blocks of headroom).
        for (int i = 0; i < 256; i++) {
            if (fl[i] == Integer.MAX_VALUE) continue;
            int x = ox + (i & 15), z2 = oz + (i >> 4);
            // The ceiling is forced to at least the floor plus 3, so air always fills at least
            // f+1..f+3.
            int f = fl[i], c = Math.max(cl[i], fl[i] + 3);
            for (int y = f; y >= f - 1; --y)
                WorldSlice.set(level, cx, cz, scratch, x, y, z2,
                        RelictGenome.h01(1179406930L, x, z2, 0) < 0.03 ? lamp : hull, false);
            for (int y = f + 1; y <= c; y++)
                WorldSlice.set(level, cx, cz, scratch, x, y, z2, Blocks.f_50627_.m_49966_(), false);
        }

        // SECOND PASS — fronds and glow in the uncarved wall columns bordering the carve.
        for (int i = 0; i < 256; i++) {
            if (fl[i] == Integer.MAX_VALUE) continue;
            int x = ox + (i & 15), z2 = oz + (i >> 4);
            for (int dir = 0; dir < 4; ++dir) {
                int x2 = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int z3 = z2 + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                if ((x2 >> 4) != cx || (z3 >> 4) != cz) continue;
                int j = ((z3 - oz) << 4) | (x2 - ox);
                if (fl[j] != Integer.MAX_VALUE) continue;          // neighbour is carved too, not a wall
                double h = RelictGenome.h01(1464618033L, x2, z3, dir);
                if (h >= 0.09) continue;
                // h < 0.09, so h * 400 is below 36; the modulo folds it into the column's height
                // span. For example, h 0.05 gives 20, a span of 6 gives 2, and the block lands at
                // floor + 3.
                int y = fl[i] + 1 + (int) (h * 400) % Math.max(1, cl[i] - fl[i]);
                // Of the 9% of wall candidates that get a block, those under 0.03 (a third) glow.
                WorldSlice.set(level, cx, cz, scratch, x2, y, z3, h < 0.03 ? lamp : web, false);
            }
        }

        // Loot: chests in hall peaks; the deepest hall always gets them, the others by hash.
        int deepest = -1;
        for (int i = 0; i < path.size(); i++)
            if (isHallPeak(path, i)) deepest = i;                    // last hall = deepest
        for (int i = 0; i < path.size(); i++) {
            var n = path.get(i);
            if (!isHallPeak(path, i)) continue;
            if (SafeGen.blockedByCityOrRoad(level, n.x(), n.z())) continue;
            boolean grand = (i == deepest);                          // ONE grand chamber per path
            // Halls other than the deepest keep their chests only when the hash is at most 0.45.
            if (!grand && RelictGenome.h01(1128813396L, n.x(), n.z(), i) > 0.45) continue;
            int n2 = grand ? 3 : 1;
            for (int s = 0; s < n2; s++) {
                // Spread across the chamber, never dropped in its centre lane.
                double a = s * 2.1 + RelictGenome.h01(1128813397L, n.x(), n.z(), i) * 6.28;
                // Hall peaks have half-width ≥ 8, so the offset radius is always 3. Chests sit
                // about 2.1 radians apart, and casting to int truncates toward zero.
                int cx2 = n.x() + (int) (Math.cos(a) * Math.min(3, n.halfWidth() - 2));
                int cz2 = n.z() + (int) (Math.sin(a) * Math.min(3, n.halfWidth() - 2));
                // Each chunk recomputes the same angles and places only its own chests, so a
                // chamber split across chunks is filled once overall.
                if (!WorldSlice.inChunk(cx, cz, cx2, cz2)) continue;
                int ri = ((cz2 - oz) << 4) | (cx2 - ox);
                if (fl[ri] == Integer.MAX_VALUE) continue;
                // The salt i * 7 + s stays distinct per chest because s < 3.
                chest(level, cx, cz, scratch, cx2, fl[ri] + 1, cz2, mouthX, mouthZ, i * 7 + s);
            }
            if (grand) guards(level, cx, cz, n.x(), n.y(), n.z(), n.halfWidth());
        }
        return true;
    }

    /** A hall peak: at least as wide as the previous node, wider than the next, and half-width 8 or more. */
    private static boolean isHallPeak(List<CavePath.Node> nodes, int i) {
        // The first and last nodes never count as halls.
        if (i <= 0 || i >= nodes.size() - 1) return false;
        int hi = nodes.get(i).halfWidth();
        if (hi < 8) return false;
        // Because the test is ≥ the previous width and > the next width, a plateau yields only its
        // last node. Widths 6, 9, 9, 7 give a peak at index 2 only.
        return hi >= nodes.get(i - 1).halfWidth() && hi > nodes.get(i + 1).halfWidth();
    }

    private boolean chest(WorldGenLevel level, int cx, int cz, BlockPos.MutableBlockPos s,
                          int x, int y, int z, int mx, int mz, int salt) {
        // Loot is assigned only where the chest block was actually set.
        if (!WorldSlice.set(level, cx, cz, s, x, y, z, Blocks.f_50087_.m_49966_(), false)) return false;
        s.m_122178_(x, y, z);
        if (level.m_7702_(s) instanceof RandomizableContainerBlockEntity be) {
            double q = RelictGenome.h01(5001039L, mx, mz, salt);
            // q lies in [0, 1), so the seed scales into [0, Long.MAX_VALUE); a zero hash becomes
            // seed 1, keeping the seed positive.
            be.m_59626_(LOOT, q <= 0 ? 1 : (long) (q * Long.MAX_VALUE));
        }
        return true;
    }

    /** Spawns three to six dust bandits in a ring inside the chamber. */
    private void guards(WorldGenLevel level, int cx, int cz, int mx, int floorY, int mz, int radius) {
        // 3 + floor(h * 4) gives 3 to 6 guards.
        int n = 3 + (int) (RelictGenome.h01(4674881L, mx, mz, 1) * 4);
        for (int e = 0; e < n; e++) {
            double a = RelictGenome.h01(4674882L, mx, mz, e) * Math.PI * 2;
            // The ring sits two blocks inside the radius and never has a radius below 1.
            int px = mx + (int) (Math.cos(a) * Math.max(1, radius - 2));
            int pz = mz + (int) (Math.sin(a) * Math.max(1, radius - 2));
            // Only guards landing in this chunk spawn, so a chamber spanning chunks spawns each
            // share once.
            if (!WorldSlice.inChunk(cx, cz, px, pz)) continue;
            var g = KenshiEntities.HUMAN.get().m_20615_(level.m_6018_());
            // Entity creation can return null; that guard is skipped.
            if (g == null) continue;
            // Stand on the carved floor, which rises toward the rim as in the carve pass.
            int dx = px - mx, dz = pz - mz;
            double k = Math.sqrt(dx * dx + dz * dz) / (radius + 0.5);
            int py = floorY + (int) Math.round(k * k * 2.0);
            g.m_7678_(px + 0.5, py, pz + 0.5, (float) Math.toDegrees(a), 0.0F);
            g.m_6518_(level, level.m_6436_(new BlockPos(px, py, pz)),
                    MobSpawnType.STRUCTURE, null, null);
            g.setFactionId(FactionId.DUST_BANDITS);
            level.m_7967_(g);
        }
    }

}
