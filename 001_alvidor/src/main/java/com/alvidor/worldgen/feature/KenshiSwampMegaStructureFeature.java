/*
 * Builds a ruined swamp compound around a centre column: a rectangle of gapped, crumbling walls,
 * up to four round corner towers, interior pools, scattered pillars and surface patches, all drawn
 * from one random source. The placement entry hands `spawnAt` to `SafeGen.surfacePlace` as a
 * callback. `spawnAt` runs its stages in a fixed order and reuses one mutable position throughout.
 * Later stages that only write into air therefore skip blocks written by earlier stages. The
 * result reports whether any block was written at all.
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

/** Мега-строение в болоте: сгнившие стены, осыпавшиеся башни, затоплённые участки. */
public final class KenshiSwampMegaStructureFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Palette for wall, tower and pillar blocks; each block drawn independently picks one of the
     * four entries uniformly, which gives the mixed, weathered look.
     */
    private static final BlockState[] WALL = {
            Blocks.f_50223_.m_49966_(),
            Blocks.f_50224_.m_49966_(),
            Blocks.f_50222_.m_49966_(),
            Blocks.f_50079_.m_49966_()
    };
    private static final BlockState MUD    = Blocks.f_220844_.m_49966_();
    private static final BlockState PMUD   = Blocks.f_220843_.m_49966_();
    private static final BlockState MOSS   = Blocks.f_152544_.m_49966_();
    private static final BlockState MROOT  = Blocks.f_220834_.m_49966_();
    private static final BlockState WATER  = Blocks.f_49990_.m_49966_();

    public KenshiSwampMegaStructureFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiSwampMegaStructureFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Полузаброшенные руины: полуразваленные стены
        int halfX = 12 + rand.m_188503_(10);
        int halfZ = 12 + rand.m_188503_(10);
        int wallH = 4 + rand.m_188503_(8);
        // Walls and towers start this many rows (2..6) below the local ground, so they look sunk
        // in rather than resting on the surface.
        int sink = 2 + rand.m_188503_(5); // насколько стены уходят в грязь

        // Стены — с пробелами
        for (int side = 0; side < 4; side++) {
            // Sides 0 and 1 run along X at z = bz-halfZ and bz+halfZ; sides 2 and 3 run along Z at
            // x = bx-halfX and bx+halfX. The four corner columns are visited twice, and the later
            // write wins.
            boolean alongX = side < 2;
            int along = (alongX ? halfX : halfZ) * 2;
            for (int i = -along / 2; i <= along / 2; i++) {
                // On a 1-in-9 roll the current column is skipped, and `i` jumps another 1..3
                // before the loop's own increment, so each gap is 2..4 columns wide.
                if (rand.m_188503_(9) == 0) { i += 1 + rand.m_188503_(3); continue; } // пробел
                int wx = alongX ? bx + i : bx + (side == 2 ? -halfX : halfX);
                int wz = alongX ? bz + (side == 0 ? -halfZ : halfZ) : bz + i;
                // Each column reads its own surface height, so the wall follows the terrain
                // instead of a flat base.
                int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
                // Per-column height is wallH minus 0..2; with wallH in 4..11 that gives 2..11 rows
                // above ground.
                int thisH = wallH - rand.m_188503_(3); // осыпавшаяся участками
                // Стена выступает из грязи (sink блоков ниже уровня земли)
                for (int dy = -sink; dy < thisH; dy++) {
                    int wy = groundY + dy;
                    // Rows below the level's minimum height, or at y 319 and above, are skipped so
                    // writes stay inside the vertical range.
                    if (wy < level.m_141937_() || wy >= 319) continue;
                    mp.m_122178_(wx, wy, wz);
                    // Everything except the `Blocks.f_50752_` block is overwritten, including
                    // terrain below ground, which is how the sunk part replaces soil.
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(mp, WALL[rand.m_188503_(WALL.length)], 2);
                        placed = true;
                    }
                }
                // Обросли мхом
                int topWy = groundY + thisH - 1;
                // A 1-in-3 roll caps the column with moss. It is placed only if the cell above the
                // wall top is air.
                if (topWy < 319 && rand.m_188503_(3) == 0) {
                    mp.m_122178_(wx, topWy + 1, wz);
                    if (level.m_8055_(mp).m_60795_()) { level.m_7731_(mp, MOSS, 2); placed = true; }
                }
            }
        }

        // Башни по углам (с ~25% пропуском)
        int[][] corners = {{-halfX, -halfZ}, {halfX, -halfZ}, {halfX, halfZ}, {-halfX, halfZ}};
        for (int[] c : corners) {
            // Each corner has a 1-in-4 chance of no tower, so between zero and four towers appear.
            if (rand.m_188503_(4) == 0) continue; // пропуск ~25%
            int cx = bx + c[0];
            int cz = bz + c[1];
            int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, cx, cz);
            // Tower height is wallH + 2..7, so a tower is always taller than the walls.
            int towerH = wallH + 2 + rand.m_188503_(6);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // dx²+dz² ≤ 5 keeps the 5x5 square minus its four corners, a 21-column round
                    // footprint.
                    if (dx*dx + dz*dz > 5) continue;
                    for (int dy = -sink; dy < towerH; dy++) {
                        int wy = groundY + dy;
                        if (wy < level.m_141937_() || wy >= 319) continue;
                        // In the top two rows each block is dropped with a 1-in-3 chance, giving a
                        // ragged crown.
                        if (dy >= towerH - 2 && rand.m_188503_(3) == 0) continue; // осыпавшийся верх
                        mp.m_122178_(cx + dx, wy, cz + dz);
                        if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                            level.m_7731_(mp, WALL[rand.m_188503_(WALL.length)], 2);
                            placed = true;
                        }
                    }
                }
            }
        }

        // Затопленные болотные участки внутри (2-5 луж)
        int pools = 2 + rand.m_188503_(4);
        for (int p = 0; p < pools; p++) {
            // Pool centres lie at least 4 blocks inside the walls. The inclusive bound stays valid
            // because the half-extents are at least 12.
            int px = bx + rand.m_216332_(-halfX + 4, halfX - 4);
            int pz = bz + rand.m_216332_(-halfZ + 4, halfZ - 4);
            int poolR = 2 + rand.m_188503_(5);
            for (int dx = -poolR; dx <= poolR; dx++)
                for (int dz = -poolR; dz <= poolR; dz++) {
                    // Pools are discs of radius 2..6. Each cell sits at the heightmap value of its
                    // own column, and these writes have no vertical range check.
                    if (dx*dx + dz*dz > poolR*poolR) continue;
                    int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, px + dx, pz + dz);
                    mp.m_122178_(px + dx, ry, pz + dz);
                    if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                        // About one pool cell in three becomes water; the rest use PMUD.
                        level.m_7731_(mp, rand.m_188503_(3) == 0 ? WATER : PMUD, 2);
                        placed = true;
                    }
                }
        }

        // Разбросанные столбы/остатки
        int pillars = 3 + rand.m_188503_(5);
        for (int pi = 0; pi < pillars; pi++) {
            int px = bx + rand.m_216332_(-halfX + 4, halfX - 4);
            int pz = bz + rand.m_216332_(-halfZ + 4, halfZ - 4);
            int gy = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, px, pz);
            // Each pillar is a single column 4..12 tall above the surface, also starting 2 rows
            // below it.
            int pilH = 4 + rand.m_188503_(9);
            for (int dy = -2; dy < pilH; dy++) {
                int wy = gy + dy;
                if (wy < level.m_141937_() || wy >= 319) continue;
                mp.m_122178_(px, wy, pz);
                if (!level.m_8055_(mp).m_60713_(Blocks.f_50752_)) {
                    // In the top two rows a coin flip swaps the wall block for moss.
                    BlockState bs = dy >= pilH - 2 && rand.m_188499_() ? MOSS : WALL[rand.m_188503_(WALL.length)];
                    level.m_7731_(mp, bs, 2);
                    placed = true;
                }
            }
        }

        // Мох, грязь и корни на поверхности внутри
        int patches = 35 + rand.m_188503_(25);
        for (int i = 0; i < patches; i++) {
            int rx = bx + rand.m_216332_(-halfX + 2, halfX - 2);
            int rz = bz + rand.m_216332_(-halfZ + 2, halfZ - 2);
            int ry = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, rx, rz);
            mp.m_122178_(rx, ry, rz);
            if (level.m_8055_(mp).m_60795_()) {
                int roll = rand.m_188503_(4);
                level.m_7731_(mp, roll == 0 ? MOSS : roll == 1 ? MUD : roll == 2 ? MROOT : PMUD, 2);
                placed = true;
            }
        }
        // True as soon as any stage wrote one block, even if the rest were skipped.
        return placed;
    }
}
