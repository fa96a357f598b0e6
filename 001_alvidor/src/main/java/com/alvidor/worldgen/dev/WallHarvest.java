package com.alvidor.worldgen.dev;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.CityWallFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Captures fragments of the city wall system (bastion / gate / climb / watchtower / straight segment) as NBT templates.
 *
 * <p>Finds the city nearest to the player, picks one example of each fragment from its plan, captures each fragment's
 * box from the level, marks the faction's wall body and accent blocks in the palette, and saves each fragment to
 * {@code <world>/alvidor/structures/wall/<id>.nbt}.
 */
public final class WallHarvest {
    private WallHarvest() {}

    /** Fragment identifier + bounding box (in world coordinates). */
    public record Piece(String id, int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {}

    /** Capture result for a single fragment. */
    public record Result(String id, boolean ok, String note) {}

    /** Output directory: {@code <world>/alvidor/structures/wall/}. */
    private static Path worldDir(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78179_)
                .resolve("alvidor").resolve("structures").resolve("wall");
    }

    /** Nearest city to the given position, or null if no biome source is active or no city is nearby. */
    @Nullable
    private static CitySites.City nearestCity(ServerLevel level, BlockPos p) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> cities = CitySites.nearby(level.m_7328_(), p.m_123341_(), p.m_123343_(), tdf);
        if (cities.isEmpty()) return null;
        return cities.stream()
                .min(Comparator.comparingDouble(c -> {
                    // Squared distance gives the same order as true distance, so no square root is
                    // needed.
                    double dx = c.cx() - p.m_123341_(), dz = c.cz() - p.m_123343_();
                    return dx * dx + dz * dz;
                }))
                .orElse(null);
    }

    /**
     * Run the full 5-fragment harvest with the nearest city.
     * Returns one result per fragment; writes the .nbt file on a successful capture of each fragment.
     */
    public static List<Result> harvest(ServerLevel level, ServerPlayer player) {
        List<Result> out = new ArrayList<>();
        CitySites.City city = nearestCity(level, player.m_20183_());
        if (city == null) {
            // "*" stands for the whole run, and it is the only result returned in this case.
            out.add(new Result("*", false, "No city found nearby — stand inside/near one."));
            return out;
        }
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        WorldFaction faction = city.faction();
        int baseY = city.flatY();
        int ccx = city.cx(), ccz = city.cz();

        // ----- Capture boxes (world coordinates) -----
        // 1) Bastion: the first scorpion tower, otherwise the first wall tower.
        List<Piece> pieces = new ArrayList<>();
        // Tower entries are read as [0] = x, [1] = z.
        int[] bastion = !plan.scorpionTowers.isEmpty() ? plan.scorpionTowers.get(0)
                : (!plan.wallTowers.isEmpty() ? plan.wallTowers.get(0) : null);
        if (bastion != null) {
            int h = 4; // 9x9 footprint centered on the tower
            pieces.add(new Piece("wall_bastion",
                    bastion[0] - h, baseY, bastion[1] - h, 2 * h + 1, 14, 2 * h + 1));
        } else {
            out.add(new Result("wall_bastion", false, "City has no bastions (too small)."));
        }

        // 2) Gate: box around the first gate, reaching 2 blocks along the gate direction, 9 against it and 8 to each side.
        if (!plan.gates.isEmpty()) {
            CityPlan.Gate g = plan.gates.get(0);
            Direction dir = g.dir();
            Direction perp = dir.m_122427_();
            int half = 8;    // half-width across the passage
            int outward = 2; // blocks along the gate direction
            int inward = 9;  // blocks against the gate direction
            // Two opposite corners of the box in world (x,z) space:
            int ax = g.x() + dir.m_122429_() * outward, az = g.z() + dir.m_122431_() * outward;
            int bx = g.x() - dir.m_122429_() * inward, bz = g.z() - dir.m_122431_() * inward;
            int p1x = ax + perp.m_122429_() * half, p1z = az + perp.m_122431_() * half;
            int p2x = bx - perp.m_122429_() * half, p2z = bz - perp.m_122431_() * half;
            // Corner order depends on the signs of dir and perp, so take min and max. The box is
            // 2+9+1 = 12 along the gate direction and 8+8+1 = 17 across it.
            int minX = Math.min(p1x, p2x), maxX = Math.max(p1x, p2x);
            int minZ = Math.min(p1z, p2z), maxZ = Math.max(p1z, p2z);
            pieces.add(new Piece("wall_gate", minX, baseY, minZ,
                    maxX - minX + 1, 16, maxZ - minZ + 1));
        } else {
            out.add(new Result("wall_gate", false, "City has no gates (shouldn't happen)."));
        }

        // 3) Climb: pick the first climb. Climb format: [gx,gz, tx,tz, dx,dz] — ground position, top position and direction.
        if (!plan.climbs.isEmpty()) {
            int[] c = plan.climbs.get(0);
            int gx = c[0], gz = c[1], tx = c[2], tz = c[3], dx = c[4], dz = c[5];
            int wdx = (dz != 0) ? 1 : 0, wdz = (dx != 0) ? 1 : 0; // axis perpendicular to the climb direction
            int half = 3; // margin around the climb
            int minX = Math.min(gx, tx) - Math.abs(wdx) * half;
            int maxX = Math.max(gx, tx) + Math.abs(wdx) * half;
            int minZ = Math.min(gz, tz) - Math.abs(wdz) * half;
            int maxZ = Math.max(gz, tz) + Math.abs(wdz) * half;
            // Whichever axis the climb runs on, both axes end up padded by half = 3 on each side.
            // Ground (10,0), top (14,0) and direction (1,0) give X 7..17 (11 wide) and Z -3..3 (7
            // deep).
            if (wdx == 0) { minX -= half; maxX += half; }
            if (wdz == 0) { minZ -= half; maxZ += half; }
            // Starts 2 below baseY, unlike the other pieces, which start at baseY.
            pieces.add(new Piece("wall_climb", minX, baseY - 2, minZ, maxX - minX + 1, 14, maxZ - minZ + 1));
        } else {
            out.add(new Result("wall_climb", false, "City has no climbs (may not have generated one — see PITFALLS)."));
        }

        // 4) Watchtower: the first TOWER-zone cell along 32 rays from the city center that is at least 30 blocks from every gate.
        int[] watchtower = findWatchtower(plan, ccx, ccz);
        if (watchtower != null) {
            int h = 4; // 9x9 footprint centered on the tower
            pieces.add(new Piece("wall_watchtower",
                    watchtower[0] - h, baseY, watchtower[1] - h, 2 * h + 1, 17, 2 * h + 1));
        } else {
            out.add(new Result("wall_watchtower", false, "No standalone watchtower found nearby (small city, or unlucky angle sample)."));
        }

        // 5) Straight segment: WALL cell with the same inner direction for ±8 along the run (avoids sampling a corner).
        int[] straight = findStraightRun(plan, ccx, ccz, pieces);
        if (straight != null) {
            int tPerp = straight[2]; // unused (informational)
            int odx = straight[3], odz = straight[4]; // run axis unit vector
            int pdx = (odz != 0) ? 1 : 0, pdz = (odx != 0) ? 1 : 0;
            int half = 8, look = 6;
            int cx = straight[0], cz = straight[1];
            // Box spans ±half across the run axis and 0..look along it
            int minX = cx - pdx * half - odx, maxX = cx + pdx * half + odx * look;
            int minZ = cz - pdz * half - odz, maxZ = cz + pdz * half + odz * look;
            if (odx != 0) { minX = Math.min(cx, cx + odx * look); maxX = Math.max(cx, cx + odx * look); }
            if (odz != 0) { minZ = Math.min(cz, cz + odz * look); maxZ = Math.max(cz, cz + odz * look); }
            pieces.add(new Piece("wall_straight", minX, baseY, minZ,
                    maxX - minX + 1, 14, maxZ - minZ + 1));
        } else {
            out.add(new Result("wall_straight", false, "Couldn't find a clean straight run — city may be tiny."));
        }

        // Boxes are captured only after all five are chosen, so any skipped fragments come first
        // in the results, ahead of the captures.
        for (Piece p : pieces) {
            out.add(captureAndSave(level, p, faction));
        }
        return out;
    }

    /**
     * Find a standalone watchtower position: cast rays from the city center in 32 directions and take the first
     * <b>TOWER</b> zone cell (from 6 blocks out, stopping at the OUT zone) that is at least 30 blocks from every gate.
     * Returns {x, z}, or null if not found.
     */
    @Nullable
    private static int[] findWatchtower(CityPlan plan, int ccx, int ccz) {
        final int maxT = 300;
        for (int i = 0; i < 32; i++) {
            // 32 spokes, one every 11.25°.
            double ang = 2 * Math.PI * i / 32;
            double cosA = Math.cos(ang), sinA = Math.sin(ang);
            int hit = -1;
            // Starting at t = 6 skips the cells right around the centre. The 300 cap bounds the
            // walk when no zone ends the ray.
            for (int t = 6; t <= maxT; t++) {
                int x = ccx + (int) Math.round(t * cosA);
                int z = ccz + (int) Math.round(t * sinA);
                if (plan.zoneAt(x, z) == CityPlan.Zone.TOWER) { hit = t; break; }
                // TOWER is tested before OUT, so the ray takes a tower cell before it can stop on
                // an outside cell.
                if (plan.zoneAt(x, z) == CityPlan.Zone.OUT) break; // outside the city
            }
            if (hit < 0) continue;
            int tx = ccx + (int) Math.round(hit * cosA);
            int tz = ccz + (int) Math.round(hit * sinA);
            // Keep watchtower ≥30 blocks from any gate
            boolean nearGate = false;
            for (CityPlan.Gate g : plan.gates) {
                // 900 is 30 squared, so this keeps only towers at least 30 blocks from every gate
                // without a square root. The long casts keep each squared difference from
                // overflowing int.
                if ((long) (g.x() - tx) * (g.x() - tx) + (long) (g.z() - tz) * (g.z() - tz) < 900L) {
                    nearGate = true; break;
                }
            }
            // Only the first tower cell on each ray is considered. If it is near a gate, the next
            // spoke is tried.
            if (!nearGate) return new int[] { tx, tz };
        }
        return null;
    }

    /**
     * Find a clean straight WALL run: the first WALL zone cell along 16 rays from the city center that is ≥24 blocks
     * from every piece in {@code avoid} and keeps the same inner direction for ±8 blocks along the run.
     * Returns {x, z, 0, runStepX, runStepZ}, or null if not found.
     */
    @Nullable
    private static int[] findStraightRun(CityPlan plan, int ccx, int ccz, List<Piece> avoid) {
        final int maxT = 300;
        for (int i = 0; i < 16; i++) {
            // The π/16 offset puts spokes at 11.25°, 33.75° and so on, so no ray runs straight
            // along an axis.
            double ang = 2 * Math.PI * i / 16 + Math.PI / 16; // off-axis spokes
            double cosA = Math.cos(ang), sinA = Math.sin(ang);
            int hit = -1;
            for (int t = 6; t <= maxT; t++) {
                int x = ccx + (int) Math.round(t * cosA);
                int z = ccz + (int) Math.round(t * sinA);
                CityPlan.Zone z_ = plan.zoneAt(x, z);
                if (z_ == CityPlan.Zone.WALL) { hit = t; break; }
                if (z_ == CityPlan.Zone.OUT) break;
            }
            if (hit < 0) continue;
            int tx = ccx + (int) Math.round(hit * cosA);
            int tz = ccz + (int) Math.round(hit * sinA);
            // Must be ≥24 blocks from the center of any previous piece
            boolean tooClose = false;
            for (Piece p : avoid) {
                int pieceX = p.minX() + p.sizeX() / 2, pieceZ = p.minZ() + p.sizeZ() / 2;
                // 24 * 24 = 576. A piece's centre uses integer halving: a 9-wide bastion at minX =
                // x - 4 gives x - 4 + 4 = x, the tower itself.
                if ((long) (pieceX - tx) * (pieceX - tx) + (long) (pieceZ - tz) * (pieceZ - tz) < 24L * 24L) {
                    tooClose = true; break;
                }
            }
            if (tooClose) continue;
            // Verify: every cell within ±8 along the run has the same inner direction (a clean straight run).
            Direction in = plan.innerDirectionAny(tx, tz);
            if (in == null) continue;
            boolean stable = true;
            // The run lies across the inner direction. An inner direction on the Z axis runs along
            // X (EAST); any other runs along Z (SOUTH).
            Direction runAxis = (in.m_122434_() == Direction.Axis.Z) ? Direction.EAST : Direction.SOUTH;
            // Checks 17 cells, k = -8..8, and stops at the first one whose inner direction
            // differs.
            for (int k = -8; k <= 8 && stable; k++) {
                int nx = tx + runAxis.m_122429_() * k;
                int nz = tz + runAxis.m_122431_() * k;
                if (plan.innerDirectionAny(nx, nz) != in) stable = false;
            }
            if (!stable) continue;
            // The third slot is always 0. The run step is a unit vector on X or Z.
            return new int[] { tx, tz, 0, runAxis.m_122429_(), runAxis.m_122431_() };
        }
        return null;
    }

    /**
     * Capture a piece, mark the faction's wall body block as white concrete and its accent block as orange concrete
     * in the palette, and save to an .nbt file.
     */
    private static Result captureAndSave(ServerLevel level, Piece piece, WorldFaction faction) {
        try {
            StructureTemplate tmpl = new StructureTemplate();
            tmpl.m_163802_(level, new BlockPos(piece.minX(), piece.minY(), piece.minZ()),
                    new Vec3i(piece.sizeX(), piece.sizeY(), piece.sizeZ()), false, null);
            CompoundTag nbt = tmpl.m_74618_(new CompoundTag());

            // Registry names of the faction's wall body and accent blocks as they appear in the palette.
            String bodyName = BuiltInRegistries.f_256975_.m_7981_(CityWallFeature.wallBlock(faction).m_60734_()).toString();
            BlockState accentState = CityWallFeature.wallAccent(faction);
            // A faction with no accent gets only its body marked.
            String accentName = accentState != null ? BuiltInRegistries.f_256975_.m_7981_(accentState.m_60734_()).toString() : null;

            // 10 is the NBT compound tag type, which the palette entries use.
            ListTag palette = nbt.m_128437_("palette", 10);
            int swapped = 0;
            for (int i = 0; i < palette.size(); i++) {
                CompoundTag entry = palette.m_128728_(i);
                String name = entry.m_128461_("Name");
                // Matching only on Name replaces every block state of the block. The body is
                // tested first, so if body and accent are the same block it is marked as body.
                if (name.equals(bodyName)) {
                    entry.m_128359_("Name", "minecraft:white_concrete"); // marks the wall body
                    // Properties are dropped because the concrete markers are stored with only a
                    // Name.
                    entry.m_128473_("Properties");
                    swapped++;
                } else if (accentName != null && name.equals(accentName)) {
                    entry.m_128359_("Name", "minecraft:orange_concrete"); // marks the wall accent
                    entry.m_128473_("Properties");
                    swapped++;
                }
            }

            Path dir = worldDir(level);
            Files.createDirectories(dir);
            // The file name comes from the piece id, for example wall_gate.nbt.
            Path out = dir.resolve(piece.id() + ".nbt");
            NbtIo.m_128944_(nbt, out.toFile());
            return new Result(piece.id(), true, swapped + " palette entries marked, saved to " + out);
        } catch (IOException e) {
            AlviDor.LOGGER.warn("[WallHarvest] failed to save {}: {}", piece.id(), e.toString());
            return new Result(piece.id(), false, "IO error: " + e.getMessage());
        }
    }
}
