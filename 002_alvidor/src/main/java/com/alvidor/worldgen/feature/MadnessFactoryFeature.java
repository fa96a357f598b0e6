/*
 * Builds a walled ruin with corner towers and a caged spawner, anchored to the centre of the 16×16
 * chunk-aligned column that holds the placement origin. findFloor scans the centre column for a
 * solid block under open air and fixes one floor height for the whole build; placement is
 * abandoned when none is found. Walls, towers, fittings and the cage are then written in that
 * order, later stages overwriting cells of earlier ones, and every write goes through set, which
 * hands the column origin on to SafeGen.setBlock. The spawner's entity is configured last, after
 * its block exists.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.entity.KenshiEntities;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * <b>Madness Factory</b> — a walled ruined factory with four corner towers
 * and a spawner for {@link KenshiEntities#MADNESS} caged in its central bay.
 *
 * Work is confined to one 16×16 column so chunk-seam safety is free.
 */
public final class MadnessFactoryFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState BRICK    = Blocks.f_50730_.m_49966_();
    private static final BlockState POLISHED = Blocks.f_50735_.m_49966_();
    private static final BlockState CHISELED = Blocks.f_50737_.m_49966_();
    private static final BlockState BARS     = Blocks.f_50183_.m_49966_();
    private static final BlockState AIR      = Blocks.f_50016_.m_49966_();

    public MadnessFactoryFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // Masking with ~15 rounds down to a multiple of 16, also for negatives (-17 becomes -32);
        // centring at +8 keeps the 13-wide footprint, x from ox+2 to ox+14, inside the column.
        int ox = ctx.m_159777_().m_123341_() & ~15, oz = ctx.m_159777_().m_123343_() & ~15;
        int cx = ox + 8, cz = oz + 8;
        int floor = findFloor(level, cx, cz);
        if (floor < 0) return false;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // ── Foundation + outer walls (13×13) ───────────────────────────────
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            // z works out to cz + dz.
            int x = cx + dx, z = cx - cx + cz + dz;
            boolean edge = Math.abs(dx) == 6 || Math.abs(dz) == 6;
            // fill air, lava and fluid below the floor down to solid ground
            for (int y = floor - 1; y >= floor - 10; y--) {
                mp.m_122178_(x, y, z);
                BlockState s = level.m_8055_(mp);
                // Fills at most ten layers and stops at the first cell that fails the test, so the
                // slab is propped down to ground without replacing any cell that fails it.
                if (s.m_60795_() || s.m_60713_(Blocks.f_49991_) || s.m_60819_().m_76170_()) {
                    set(level, ox, oz, mp, x, y, z, BRICK);
                } else break;
            }
            // floor
            set(level, ox, oz, mp, x, floor, z, ((dx + dz) & 1) == 0 ? POLISHED : CHISELED);
            // Every cell from floor+1 to floor+9 is written, so the footprint is cleared to air
            // except the wall ring, which stands to floor+5.
            for (int y = floor + 1; y <= floor + 9; y++) {
                BlockState s = AIR;
                if (edge && y <= floor + 5) {
                    // Doorway: three wide, three high, centred on the wall at dz=-6; it takes
                    // precedence over the window test.
                    boolean door = dz == -6 && Math.abs(dx) <= 1 && y <= floor + 3;
                    // Windows alternate by parity on the floor+3 course, skipping the four
                    // corners. Example: dx=-6, dz=-2 sums to -8, even, so bars; dz=-3 gives brick.
                    boolean win  = y == floor + 3 && ((dx + dz) & 1) == 0
                                   && !(Math.abs(dx) == 6 && Math.abs(dz) == 6);
                    s = door ? AIR : (win ? BARS : BRICK);
                }
                set(level, ox, oz, mp, x, y, z, s);
            }
        }

        // ── Four corner towers ─────────────────────────────────────────────
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            // Tower centres sit at ±5, so each 3×3 tower spans ±4..±6 and overlaps the wall
            // corner, replacing wall and window cells there.
            int tx = cx + sx * 5, tz = cz + sz * 5;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                for (int y = floor + 1; y <= floor + 9; y++) {
                    // The hollow core is later partly refilled at floor+6 by the set after this
                    // loop, and floor+10 caps the tower one above its top brick at floor+9.
                    boolean hollow = dx == 0 && dz == 0 && y > floor + 5;
                    set(level, ox, oz, mp, tx + dx, y, tz + dz, hollow ? AIR : BRICK);
                }
            }
            set(level, ox, oz, mp, tx, floor + 6, tz, Blocks.f_49991_.m_49966_());
            set(level, ox, oz, mp, tx, floor + 10, tz, Blocks.f_50684_.m_49966_());
        }

        // ── Interior fittings ──────────────────────────────────────────────
        for (int dx = -4; dx <= 4; dx++) {
            set(level, ox, oz, mp, cx + dx, floor + 1, cz - 3, Blocks.f_50156_.m_49966_());
            set(level, ox, oz, mp, cx + dx, floor + 1, cz + 3, Blocks.f_50156_.m_49966_());
        }
        set(level, ox, oz, mp, cx - 4, floor + 1, cz, Blocks.f_50620_.m_49966_());
        set(level, ox, oz, mp, cx + 4, floor + 1, cz, Blocks.f_50620_.m_49966_());
        set(level, ox, oz, mp, cx, floor, cz, Blocks.f_50450_.m_49966_());

        // ── Central bay: caged spawner ─────────────────────────────────────
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            for (int y = floor + 1; y <= floor + 3; y++) {
                // The centre is skipped so the ring of bars from floor+1 to floor+3 leaves room
                // for the spawner placed next.
                if (dx == 0 && dz == 0) continue;     // spawner goes here
                set(level, ox, oz, mp, cx + dx, y, cz + dz, BARS); // containment cage
            }
        }
        set(level, ox, oz, mp, cx, floor + 1, cz, Blocks.f_50085_.m_49966_());
        // spawner centered in the bay
        mp.m_122178_(cx, floor + 1, cz);
        // The pattern match guards against the block entity being absent or of another type; in
        // that case the spawner keeps its default contents.
        if (level.m_7702_(mp) instanceof SpawnerBlockEntity sp) {
            CompoundTag ent = new CompoundTag();
            // The id is the registry key of the MADNESS entity type, as a string.
            ent.m_128359_("id", BuiltInRegistries.f_256780_
                    .m_7981_(KenshiEntities.MADNESS.get()).toString());
            CompoundTag data = new CompoundTag();
            data.m_128365_("entity", ent);
            CompoundTag nbt = sp.m_187482_();
            nbt.m_128365_("SpawnData", data);
            // SpawnPotentials is removed so only the new SpawnData entry remains in the tag loaded
            // back into the spawner.
            nbt.m_128473_("SpawnPotentials");
            sp.m_142466_(nbt);
        }
        // block directly over the bay
        set(level, ox, oz, mp, cx, floor + 4, cz, Blocks.f_50701_.m_49966_());
        return true;
    }

    private static void set(WorldGenLevel level, int ox, int oz,
                            BlockPos.MutableBlockPos mp, int x, int y, int z, BlockState s) {
        // One shared mutable position is reused for every write.
        SafeGen.setBlock(level, ox, oz, mp, x, y, z, s);
    }

    private static int findFloor(WorldGenLevel level, int x, int z) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int free = 0;
        // Scans down from y=118 to y=35, counting consecutive air cells; any non-air cell resets
        // the count after it is checked.
        for (int y = 118; y > 34; y--) {
            mp.m_122178_(x, y, z);
            BlockState s = level.m_8055_(mp);
            if (s.m_60795_()) { free++; continue; }
            boolean solid = !s.m_60819_().m_76170_() && !s.m_60713_(Blocks.f_49991_)
                            && s.m_60734_() != Blocks.f_50752_;
            // The floor is the first block passing the solid test with ten or more air cells
            // directly above it; for example solid at y=70 under air from 71 to 80 qualifies.
            if (solid && free >= 10) return y;
            free = 0;
            // Reaching this block type ends the scan with -1 rather than continuing below it.
            if (s.m_60734_() == Blocks.f_50752_) return -1;
        }
        return -1;
    }
}
