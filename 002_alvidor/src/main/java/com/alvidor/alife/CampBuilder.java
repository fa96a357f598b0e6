package com.alvidor.alife;

import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Builds a drifter camp in stages:
 *
 *  <ul>
 *    <li>stage 0 — a lit campfire, a tent and a log pile;</li>
 *    <li>stage 1 — a second tent and a house;</li>
 *    <li>stage 2 — two more houses, a target range and a ring wall.</li>
 *  </ul>
 *
 * Pure block placement from vanilla structure pieces. Stateless by
 * (camp, stage): the same camp and stage pick the same pieces.
 */
final class CampBuilder {

    private CampBuilder() {}

    /** Half-extent of the footprint stage {@code stage} builds — its chunks
     *  must be loaded before building. */
    static int extent(int stage) {
        // The largest pieces sit about 10 blocks out at stage 1 and the 14-radius ring at stage 2,
        // hence 13 and 15.
        return stage >= 2 ? 15 : stage >= 1 ? 13 : 9;
    }

    /** Is the whole footprint of {@code stage} in loaded columns? */
    static boolean loaded(ServerLevel level, Drifters.Camp camp, int stage) {
        int e = extent(stage);
        int cx = (int) camp.x, cz = (int) camp.z;
        // Only the four corner columns are checked.
        return LoadedChunks.column(level, cx - e, cz - e)
            && LoadedChunks.column(level, cx + e, cz - e)
            && LoadedChunks.column(level, cx - e, cz + e)
            && LoadedChunks.column(level, cx + e, cz + e);
    }

    private static final String[] HOUSES = {
        "village/desert/houses/desert_small_house_1",
        "village/desert/houses/desert_small_house_4",
        "village/desert/houses/desert_small_house_8",
        "village/savanna/houses/savanna_small_house_1",
        "village/savanna/houses/savanna_small_house_3",
        "village/savanna/houses/savanna_small_house_8"
    };

    static void build(ServerLevel level, Drifters.Camp camp, int stage) {
        int cx = (int) Math.floor(camp.x), cz = (int) Math.floor(camp.z);
        // Seeded by camp id and stage. The pieces in build draw from this rng in order, so
        // reordering the calls changes which houses and rotations a camp gets.
        Random rng = new Random(camp.id.getMostSignificantBits() + stage);
        // Any stage above 1, and any negative stage, builds the stage 2 set.
        switch (stage) {
            case 0 -> {
                put(level, cx, cz, 0,
                    Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true));
                piece(level, "pillager_outpost/feature_tent1", cx + 3, cz - 8, rng);
                piece(level, "pillager_outpost/feature_logs", cx - 8, cz + 2, rng);
            }
            case 1 -> {
                piece(level, "pillager_outpost/feature_tent2", cx - 9, cz - 8, rng);
                piece(level, HOUSES[rng.nextInt(HOUSES.length)], cx + 3, cz + 3, rng);
            }
            default -> {
                piece(level, HOUSES[rng.nextInt(HOUSES.length)], cx - 10, cz + 3, rng);
                piece(level, HOUSES[rng.nextInt(HOUSES.length)], cx + 4, cz - 8, rng);
                piece(level, "pillager_outpost/feature_targets", cx - 2, cz + 7, rng);
                // The ring radius of 14 stays inside the stage 2 extent of 15.
                ring(level, cx, cz, 14, Blocks.f_50000_.m_49966_(), 3);
            }
        }
    }

    /** Places a vanilla structure piece with a random rotation on the lowest
     *  ground under its footprint; skipped if any column is beacon-claimed. */
    private static void piece(ServerLevel level, String name, int x, int z, Random rng) {
        // A template that can't be found is skipped without placing anything.
        Optional<StructureTemplate> opt = level.m_215082_().m_230407_(new ResourceLocation("minecraft", name));
        if (opt.isEmpty()) return;
        StructureTemplate t = opt.get();
        Rotation rot = Rotation.values()[rng.nextInt(4)];
        Vec3i size = t.m_163808_(rot);
        // Tracks the lowest ground under the footprint, so the piece sits on the lowest column and
        // gaps beneath it are filled below.
        int floor = Integer.MAX_VALUE;
        for (int dx = 0; dx < size.m_123341_(); dx++) {
            for (int dz = 0; dz < size.m_123343_(); dz++) {
                // One claimed column aborts the whole piece before any block is placed.
                if (Territories.beaconOwnerAt(level, x + dx, z + dz) != null) return;
                floor = Math.min(floor, ground(level, x + dx, z + dz));
            }
        }
        // Set one below the ground height, which sinks the piece's bottom layer into the terrain.
        BlockPos origin = new BlockPos(x, floor - 1, z);
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rot)
            .m_74383_(JigsawReplacementProcessor.f_74122_).m_74383_(BlockIgnoreProcessor.f_74046_);
        // shift so the rotated piece's min corner lands on (x, z)
        BoundingBox box = t.m_74633_(settings, origin);
        BlockPos corner = origin.m_7918_(origin.m_123341_() - box.m_162395_(), 0,
            origin.m_123343_() - box.m_162398_());
        // Flag 2 sends the change to clients without neighbour updates.
        t.m_230328_(level, corner, corner, settings, RandomSource.m_216335_(rng.nextLong()), 2);
        // fill air or replaceable gaps below the footprint, up to six blocks deep
        for (int dx = 0; dx < size.m_123341_(); dx++) {
            for (int dz = 0; dz < size.m_123343_(); dz++) {
                // Runs from floor - 2 down to floor - 7, six blocks in all, and stops at the first
                // block that is neither air nor replaceable.
                for (int y = floor - 2; y > floor - 8; y--) {
                    BlockPos p = new BlockPos(x + dx, y, z + dz);
                    BlockState cur = level.m_8055_(p);
                    if (!cur.m_60795_() && !cur.m_247087_()) break;
                    level.m_7731_(p, Blocks.f_50546_.m_49966_(), 2);
                }
            }
        }
    }

    /** A ring wall of height {@code h} on the ground, with a gap left on the +x side. */
    private static void ring(ServerLevel level, int cx, int cz, int r, BlockState block, int h) {
        // Oversampled 1.5× the circumference so rounded positions leave no holes. At r = 14:
        // ceil(2π·14·1.5) = 132 steps.
        int steps = (int) Math.ceil(6.283185307179586 * r * 1.5);
        for (int i = 0; i < steps; i++) {
            double a = 6.283185307179586 * i / steps;
            // The gap is an opening centred on the +x axis, about 2.5 blocks either side at r =
            // 14.
            if (Math.abs(Math.sin(a)) < 0.18 && Math.cos(a) > 0.0) continue;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int z = cz + (int) Math.round(Math.sin(a) * r);
            for (int dy = 0; dy < h; dy++) put(level, x, z, dy, block);
        }
    }

    /** Sets a block {@code dy} above the ground, only into air or replaceable
     *  blocks and never on beacon-claimed land. */
    private static void put(ServerLevel level, int x, int z, int dy, BlockState s) {
        // Ground comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so treetops don't count as
        // ground.
        BlockPos p = new BlockPos(x, ground(level, x, z) + dy, z);
        BlockState cur = level.m_8055_(p);
        if (!cur.m_60795_() && !cur.m_247087_()) return;
        if (Territories.beaconOwnerAt(level, x, z) != null) return;
        // Flag 3, unlike the piece placement, also updates neighbours.
        level.m_7731_(p, s, 3);
    }

    private static int ground(ServerLevel level, int x, int z) {
        // Leaves are ignored, so pieces and walls rest on the terrain beneath tree canopies.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }
}
