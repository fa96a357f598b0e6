/*
 * Places bandit camps while the world generates. The placement method runs once per chunk, finds
 * the camps from BanditCamps whose centre falls in that chunk, and hands each one to build. build
 * derives one hash from the world seed and the camp position, and every layout choice comes from
 * it: bed angle, chest count and loot. Each block write goes through SafeGen together with the
 * chunk centre. Each piece takes its height from SafeGen.groundY at its own column.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.item.KenshiItems;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.camp.BanditCamps;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Builds the camps laid out by {@link BanditCamps}: a ring of coarse dirt, a
 * lit campfire on cobblestone, three beds around the fire, one or two stocked
 * chests, a pair of logs and a torch post. Only the chunk that contains a
 * camp's centre builds it.
 */
public final class BanditCampFeature extends Feature<NoneFeatureConfiguration> {

    public BanditCampFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Camps exist only when the continents layout is active and a biome source instance is
        // registered. Otherwise the chunk gets nothing and false is returned.
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        // A fresh density function is built from the active biome source's seed offset and island
        // scale, and it is passed to campIn for every cell tested.
        KenshiTerrainDensityFunction tdf =
            new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Rounds the origin down to its chunk corner. Shifting right then left by 4 clears the low
        // four bits, which also floors negatives: x = -5 gives -16 and x = 37 gives 32.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;

        // Finds the grid cell that holds the chunk centre (corner + 8). floorDiv puts negative
        // coordinates in the lower cell instead of rounding toward zero.
        int gx0 = Math.floorDiv(startX + 8, BanditCamps.CELL);
        int gz0 = Math.floorDiv(startZ + 8, BanditCamps.CELL);
        boolean placed = false;
        // Tests that cell and its eight neighbours. Whichever cell a camp is listed under, the
        // check below keeps only camps whose centre is in this chunk.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                BanditCamps.Camp camp = BanditCamps.campIn(seed, gx0 + ox, gz0 + oz, tdf);
                if (camp == null) continue;
                // Skips camps centred in another chunk, so a camp is built only from the chunk
                // that holds its centre and not from every chunk that scans its cell.
                if ((camp.x() >> 4) << 4 != startX || (camp.z() >> 4) << 4 != startZ) continue;
                // The chunk centre is the origin handed to SafeGen on every write.
                build(level, startX + 8, startZ + 8, camp, seed);
                placed = true;
            }
        }
        // Returns true if at least one camp was built; when several match, all of them are built.
        return placed;
    }

    private static void build(WorldGenLevel level, int originX, int originZ,
                              BanditCamps.Camp camp, long seed) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Per-camp hash: camp x shifted up 20 bits and camp z are xored into the world seed, then
        // mixed. Bits 8-15 set the base angle and bit 16 the chest count, and h also seeds the
        // ring and loot hashes.
        long h = mix(seed ^ ((long) camp.x() << 20) ^ camp.z());
        int cx = camp.x(), cz = camp.z();

        // Trampled ring of coarse dirt, radius 6; only solid ground is
        // replaced.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                // Keeps a disc of radius 6: (6, 0) passes with 36, while (5, 4) is dropped with
                // 41.
                if (dx * dx + dz * dz > 36) continue;
                // Per-cell hash. dz is masked to 32 bits so that a negative dz cannot sign-extend
                // over the dx bits shifted into the high half.
                long ch = mix(h ^ ((long) dx << 32) ^ (dz & 0xFFFFFFFFL));
                // About one cell in four, those whose low two hash bits are both zero, is skipped.
                if ((ch & 3) == 0) continue; // leave some cells untouched
                int x = cx + dx, z = cz + dz;
                // Targets the block one below SafeGen.groundY's height. The fire pit and beds
                // likewise treat groundY - 1 as the block beneath them.
                int gy = SafeGen.groundY(level, x, z) - 1;
                mp.m_122178_(x, gy, z);
                if (level.m_8055_(mp).m_280296_())
                    SafeGen.setBlock(level, originX, originZ, mp, x, gy, z,
                            Blocks.f_50546_.m_49966_());
            }
        }

        // ── fire pit: a lit campfire on cobblestone ──
        int fy = SafeGen.groundY(level, cx, cz);
        SafeGen.setBlock(level, originX, originZ, mp, cx, fy - 1, cz, Blocks.f_50652_.m_49966_());
        SafeGen.setBlock(level, originX, originZ, mp, cx, fy, cz,
            Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true));

        // ── three beds in a triangle around the fire ──
        BlockState[] beds = { Blocks.f_50026_.m_49966_(), Blocks.f_50021_.m_49966_(),
                              Blocks.f_50022_.m_49966_() };
        // Base angle from bits 8-15 of h: a byte 0..255 is scaled onto 0..2π, so 64 gives about
        // 1.58 rad (90°). Chests, logs and torch are all placed relative to it, so the whole camp
        // turns together.
        double a0 = ((h >>> 8) & 0xFF) / 255.0 * Math.PI * 2;
        for (int i = 0; i < 3; i++) {
            // The beds sit 120° apart, with their feet at radius 3. The same angle, turned into a
            // yaw, picks each bed's facing. At a = 0 the foot lands on (cx + 3, cz).
            double a = a0 + i * Math.PI * 2 / 3;
            Direction out = Direction.m_122364_(Math.toDegrees(a) - 90);
            // Worked example: at a = 120°, cos gives -1.5, which Math.round takes to -1, and sin
            // gives 2.6, which rounds to 3, so the foot lands at (cx - 1, cz + 3).
            int fx = cx + (int) Math.round(Math.cos(a) * 3);
            int fz = cz + (int) Math.round(Math.sin(a) * 3);
            // beds has three entries and i runs 0..2, so each bed gets its own state.
            placeBed(level, originX, originZ, mp, fx, fz, out,
                    beds[i % beds.length]);
        }

        // ── plunder chests ──
        int nChests = 1 + (int) ((h >>> 16) & 1);
        // Places one chest, or two when bit 16 of h is set.
        for (int i = 0; i < nChests; i++) {
            // The first chest sits 60° past the base angle, between the first two beds. The second
            // is 180° round from it, both at radius 4; with a0 = 0 the first lands at (cx + 2, cz
            // + 3).
            double a = a0 + Math.PI / 3 + i * Math.PI;
            int x = cx + (int) Math.round(Math.cos(a) * 4);
            int z = cz + (int) Math.round(Math.sin(a) * 4);
            int y = SafeGen.groundY(level, x, z);
            // The yaw is the bed formula turned 180°, so a chest faces opposite to a bed at the
            // same angle.
            Direction face = Direction.m_122364_(Math.toDegrees(a) - 90 + 180);
            // The loot step runs only when SafeGen.setBlock returns true. The instanceof test then
            // skips a missing or non-chest block entity.
            if (SafeGen.setBlock(level, originX, originZ, mp, x, y, z,
                    Blocks.f_50087_.m_49966_()
                        .m_61124_(HorizontalDirectionalBlock.f_54117_, face))) {
                mp.m_122178_(x, y, z);
                BlockEntity be = level.m_7702_(mp);
                // Each chest gets its own loot seed: 806487 × (i + 1) is xored into h before
                // mixing.
                if (be instanceof ChestBlockEntity ce) stock(ce, mix(h ^ (806487L * (i + 1))));
            }
        }

        // ── two logs lying near the fire ──
        for (int i = 0; i < 2; i++) {
            // Log angles are 120° and 120° + 162° past the base angle, at radius 2. The first log
            // lies along X, the second along Z, and both go through setBlockIfAir.
            double a = a0 + 2 * Math.PI / 3 + i * Math.PI * 0.9;
            int x = cx + (int) Math.round(Math.cos(a) * 2);
            int z = cz + (int) Math.round(Math.sin(a) * 2);
            int y = SafeGen.groundY(level, x, z);
            SafeGen.setBlockIfAir(level, originX, originZ, mp, x, y, z,
                Blocks.f_50010_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_,
                        i == 0 ? Direction.Axis.X : Direction.Axis.Z));
        }
        // Torch post just inside the rim.
        int tx = cx + (int) Math.round(Math.cos(a0 + 2.4) * 5);
        // The torch post sits 2.4 rad (about 137.5°) past the base angle, at radius 5, inside the
        // radius-6 ring.
        int tz = cz + (int) Math.round(Math.sin(a0 + 2.4) * 5);
        int ty = SafeGen.groundY(level, tx, tz);
        // Two stacked blocks at ty and ty + 1, each placed separately through setBlockIfAir.
        SafeGen.setBlockIfAir(level, originX, originZ, mp, tx, ty, tz, Blocks.f_50132_.m_49966_());
        SafeGen.setBlockIfAir(level, originX, originZ, mp, tx, ty + 1, tz, Blocks.f_50081_.m_49966_());
    }

    /** A two-block bed whose head lies one step from the foot in {@code facing}. */
    private static void placeBed(WorldGenLevel level, int originX, int originZ,
                                 BlockPos.MutableBlockPos mp, int footX,
                                 int footZ, Direction facing, BlockState bed) {
        // Both bed cells get solid ground below and clear space at and above
        // bed level.
        int headX = footX + facing.m_122429_(), headZ = footZ + facing.m_122431_();
        // y comes from the foot column only. The head shares that height even where its own ground
        // is higher or lower, which is why both cells get the preparation below.
        int y = SafeGen.groundY(level, footX, footZ);
        for (int[] p : new int[][] { { footX, footZ }, { headX, headZ } }) {
            mp.m_122178_(p[0], y - 1, p[1]);
            if (!level.m_8055_(mp).m_280296_())
                SafeGen.setBlock(level, originX, originZ, mp, p[0], y - 1, p[1],
                        Blocks.f_50546_.m_49966_());
            for (int dy = 0; dy <= 1; dy++) {
                mp.m_122178_(p[0], y + dy, p[1]);
                // Clear the bed cell and the one above it.
                if (!level.m_8055_(mp).m_60795_())
                    SafeGen.setBlock(level, originX, originZ, mp, p[0], y + dy, p[1],
                            Blocks.f_50016_.m_49966_());
            }
        }
        // The halves are placed only after both cells are prepared. They share one facing, with
        // FOOT at the foot cell and HEAD one step along that facing.
        SafeGen.setBlock(level, originX, originZ, mp, footX, y, footZ,
            bed.m_61124_(BedBlock.f_54117_, facing)
               .m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        SafeGen.setBlock(level, originX, originZ, mp, headX, y, headZ,
            bed.m_61124_(BedBlock.f_54117_, facing)
               .m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    /**
     * Fills random slots of the chest from the pool, one pick per remix of h.
     */
    private static void stock(ChestBlockEntity be, long h) {
        // Loot pool: kat, first aid kits and vanilla supplies.
        ItemStack[] pool = {
            new ItemStack(KenshiItems.KAT.get()),
            new ItemStack(Items.f_42406_),
            new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get()),
            new ItemStack(Items.f_42412_),
            new ItemStack(Items.f_42416_),
            new ItemStack(Items.f_42454_),
            new ItemStack(Items.f_42401_),
            new ItemStack(Items.f_42500_),
        };
        // n = 3 + (h mod 4), so 3 to 6 picks. floorMod keeps a negative h in range.
        int n = 3 + Math.floorMod(h, 4);
        for (int k = 0; k < n; k++) {
            // h is remixed before every pick. Its low bits choose the item, bits from 8 up the
            // count, and bits from 16 up the slot.
            h = mix(h);
            // The pool entry is copied so that setting the count leaves the pool untouched.
            ItemStack pick = pool[Math.floorMod(h, pool.length)].m_41777_();
            // Kat allows up to 30. Other items allow an eighth of their max stack size, but at
            // least 1: a max of 64 gives 8, and 16 gives 2.
            int cap = pick.m_150930_(KenshiItems.KAT.get()) ? 30 : Math.max(1, pick.m_41741_() / 8);
            // The count runs from 1 to cap inclusive.
            pick.m_41764_(1 + Math.floorMod(h >>> 8, cap));
            // The slot is taken modulo the chest's size. A later pick that lands on a filled slot
            // replaces it, so fewer than n stacks can remain.
            be.m_6836_(Math.floorMod(h >>> 16, be.m_6643_()), pick);
        }
        // Marks the block entity changed once, after all the slot writes.
        be.m_6596_();
    }

    /**
     * Deterministic 64-bit mixer. Its xor-shift and multiply steps spread each input bit over the
     * whole result, so neighbouring inputs give unrelated values.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
