/*
 * Renders a top-down map of the continent square around a player and writes it into the world
 * directory as PNG layers, a JSON sidecar and a version stamp. export copies seeds, position and
 * city ownership on the calling thread; a background daemon thread then samples surface heights
 * and biomes onto a 4096 x 4096 grid, draws a palette-indexed relief image with roads, a
 * translucent biome fill and a faction-influence layer, and writes them to disk. The sidecar
 * records the map origin, the continent size, a hash of city placement and label points for
 * biomes, factions, cities, villages and one special marker; autoExportOnce compares these with
 * live values to decide whether to render again. A volatile running flag makes export return early
 * while an earlier render thread has not finished. The shared factionLabels list carries faction
 * label points from the render step to writeSidecar, so the sidecar must be written after the
 * faction layer is built.
 */
package com.alvidor.worldgen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.alvidor.AlviDor;
import com.alvidor.entity.npc.GoroVoblya;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.KenshiSurfaceFeature;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

public final class ContinentMapExporter {

    /**
     * Side length in blocks of the mapped square, and the spacing of the grid of points that
     * square is centred on; export picks the grid point nearest the player and maps CONT_SIZE
     * blocks around it.
     */
    private static final int CONT_SIZE  = WorldScale.CONTINENT_SIZE;
    private static final int CONT_GRID  = WorldScale.CONTINENT_GRID;

    /**
     * Used only as a divisor: STY_RES / RES is the sampling ratio between the height/biome grids
     * and the image, which is 1 while both are 4096, so every pixel reads its own sample.
     */
    public static final int RES = 4096;

    /**
     * Water line: heights at or below 62 count as ocean in the biome grid and in the relief
     * render, and elevation bands are measured upward from here.
     */
    private static final int SEA_LEVEL = 63;

    /**
     * Set when export starts a render thread and cleared in that thread's finally block; volatile
     * so the reset made on the worker thread is seen by later export calls.
     */
    private static volatile boolean running = false;
    /**
     * Faction label points from the latest export, each an Object[] of {display name String, world
     * x Integer, world z Integer, colour Integer}; filled by the render thread and read by
     * writeSidecar, whose casts rely on this exact element order.
     */
    private static final java.util.List<Object[]> factionLabels =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Stamp written to kenshi_map.ver after a complete export; autoExportOnce renders again
     * whenever the stored number is lower.
     */
    private static final int MAP_FORMAT = 18;

    /**
     * Pixel width and height of every exported image and of the height and biome grids; each pixel
     * covers CONT_SIZE / STY_RES blocks.
     */
    private static final int STY_RES = 4096;

    /**
     * Palette layout for the 7-bit indexed relief image: entries 0-7 are ocean depth bands, 8-111
     * thirteen land colour families of eight shades each, 112 the contour, then one entry each for
     * abandoned road, road casing, track, road, highway, bridge, minor grid, major grid and zone
     * edge, ending at 121; entries 122-127 stay zero.
     */
    private static final int PAL_OCEAN0 = 0;
    private static final int OCEAN_BANDS = 8;
    private static final int PAL_LAND0 = PAL_OCEAN0 + OCEAN_BANDS;
    private static final int LAND_FAMILIES = 13;
    private static final int LAND_SHADES = 8;
    private static final int PAL_CONTOUR = PAL_LAND0 + LAND_FAMILIES * LAND_SHADES;
    private static final int PAL_ABANDONED = PAL_CONTOUR + 1;
    private static final int PAL_ROAD_CASE = PAL_ABANDONED + 1;
    private static final int PAL_TRACK = PAL_ROAD_CASE + 1;
    private static final int PAL_ROAD = PAL_TRACK + 1;
    private static final int PAL_HIGHWAY = PAL_ROAD + 1;
    private static final int PAL_BRIDGE = PAL_HIGHWAY + 1;
    private static final int PAL_GRID_MINOR = PAL_BRIDGE + 1;
    private static final int PAL_GRID_MAJOR = PAL_GRID_MINOR + 1;
    private static final int PAL_ZONE_EDGE = PAL_GRID_MAJOR + 1;

    /**
     * muteToSand keeps 42% of each channel's distance from its grey value and then mixes 34% of
     * the sand tone into the result.
     */
    private static final double SAND_KEEP = 0.42;
    private static final int SAND_TONE = 0xC2A87A;
    private static final double SAND_MIX = 0.34;

    /**
     * Shade 4 is the unscaled base colour; each step up or down changes brightness by 7%, so the
     * eight shades run from 0.72x to 1.21x.
     */
    private static final int SHADE_MID = 4;
    private static final double SHADE_STEP = 0.07;

    /**
     * Ends of the ocean ramp: band 0 is the shallow colour, band 7 the deep one.
     */
    private static final int OCEAN_SHALLOW = 0x2E5F66;
    private static final int OCEAN_DEEP = 0x081420;

    private ContinentMapExporter() {}

    /**
     * Every map file is read from and written to the directory this returns for the level.
     */
    public static File worldDir(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_).toFile();
    }

    /**
     * Runs an automatic export unless the map on disk is current: the PNG must exist, the version
     * stamp must be at least MAP_FORMAT, the sidecar size must equal CONT_SIZE and city placement
     * must match. A missing or unreadable version or size reads as 0 and forces a render, while an
     * unreadable placement hash does not. Nothing happens at all when continents mode is off.
     */
    public static void autoExportOnce(ServerPlayer player) {
        if (!KenshiBiomeComputer.isContinents()) return;
        File dir = worldDir(player.m_284548_());
        File marker = new File(dir, "kenshi_map.png");
        if (marker.exists()
                && readFormat(dir) >= MAP_FORMAT
                && sidecarSpan(dir) == CONT_SIZE
                && placementUnchanged(dir, player.m_284548_())) return;
        export(player, true);
    }

    /**
     * Hash of the named-city layout for the live world, or 0 when no Kenshi biome source is active
     * or building the terrain function or the hash throws; callers treat 0 as unknown.
     */
    public static long cityPlacementPrint(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return 0L;
        try {
            return cityPlacementPrint(level.m_7328_(),
                    new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()));
        } catch (Exception e) { return 0L; }
    }

    /**
     * Folds CONT_SIZE, then each named city's name hash, centre x, centre z and radius, into a
     * 64-bit value by XOR followed by multiply, in the order CitySites.named returns them, so a
     * moved, renamed, resized, added or reordered city changes the result.
     */
    private static long cityPlacementPrint(long placeSeed, KenshiTerrainDensityFunction tdf) {
        long h = 1125899906842597L;
        h = (h ^ CONT_SIZE) * 0x100000001B3L;
        for (CitySites.City c : CitySites.named(placeSeed, tdf)) {
            h = (h ^ c.name().hashCode()) * 0x100000001B3L;
            h = (h ^ c.cx())              * 0x100000001B3L;
            h = (h ^ c.cz())              * 0x100000001B3L;
            h = (h ^ c.radius())          * 0x100000001B3L;
        }
        return h;
    }

    /**
     * True when the stored hash matches the current one; a sidecar without a hash and a live hash
     * that cannot be computed both count as unchanged, so neither alone triggers a re-render.
     */
    private static boolean placementUnchanged(
            File dir, net.minecraft.server.level.ServerLevel level) {
        long onDisk = sidecarPlacePrint(dir);
        if (onDisk == 0L) return true;                 // sidecar из старой сборки — не блокируем
        long now = cityPlacementPrint(level);
        return now == 0L || now == onDisk;
    }

    /**
     * Reads placeprint from kenshi_map.json; a missing file, malformed JSON or absent field all
     * give 0.
     */
    private static long sidecarPlacePrint(File dir) {
        try {
            String json = java.nio.file.Files.readString(new File(dir, "kenshi_map.json").toPath());
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            return root.has("placeprint") ? root.get("placeprint").getAsLong() : 0L;
        } catch (Exception e) { return 0L; }
    }

    /**
     * Reads the size field from the sidecar, 0 on any failure, so a sidecar written for a
     * different continent size forces a re-render.
     */
    private static int sidecarSpan(File dir) {
        try {
            String json = java.nio.file.Files.readString(new File(dir, "kenshi_map.json").toPath());
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            return root.has("size") ? root.get("size").getAsInt() : 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * Parses the trimmed contents of kenshi_map.ver; a missing file or non-numeric text gives 0,
     * which is below MAP_FORMAT.
     */
    private static int readFormat(File dir) {
        try {
            return Integer.parseInt(java.nio.file.Files
                    .readString(new File(dir, "kenshi_map.ver").toPath()).trim());
        } catch (Exception e) { return 0; }
    }

    /**
     * Starts a background render of the continent around the player. Seeds, position, output
     * directory and ownership maps are read here on the calling thread, and the worker works from
     * these values, touching the level only to schedule messages. Manual calls tell the player
     * when an export is already running; automatic calls return quietly.
     */
    public static void export(ServerPlayer player, boolean auto) {
        if (running) {
            if (!auto) msg(player, "§eMap export already running…");
            return;
        }
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null)               { msg(player, "§cNo Kenshi biome source active."); return; }
        // Set before the thread exists; the thread's finally clears it on success, failure and
        // early return alike.
        running = true;

        ServerLevel level = player.m_284548_();
        final long seed      = bs.getSeedOffset();
        final long placeSeed = level.m_7328_();
        final int  isc       = bs.getIslandScale();
        final int  pX        = player.m_20183_().m_123341_();
        final int  pZ        = player.m_20183_().m_123343_();
        final File outDir    = worldDir(level);
        // Ownership and parent-link maps are copied into new HashMaps so the render thread reads a
        // fixed snapshot while the live maps keep changing.
        final java.util.Map<String, WorldFaction> ownerSnap =
                new HashMap<>(CityOwnership.get(level).ownersSnapshot());
        final java.util.Map<String, String> parentSnap =
                new HashMap<>(PatrolSim.get(level).parentLinksSnapshot());

        Thread th = new Thread(() -> {
            try {
                // Automatic exports wait eight seconds and then abandon the export if the check on
                // the level's m_7654_() returns false; the finally block still clears the running
                // flag.
                if (auto) { Thread.sleep(8000); if (!level.m_7654_().m_130010_()) return; }
                long tAll = System.nanoTime();

                // Adding half a grid before floorDiv rounds the player position to the nearest
                // grid point, and the origin sits half a continent before that point so the square
                // is centred on it. With a grid of 8192 and x = 12000, ci = floorDiv(16096, 8192)
                // = 1, so the centre is x = 8192.
                int half = CONT_GRID / 2;
                int ci = Math.floorDiv(pX + half, CONT_GRID), cj = Math.floorDiv(pZ + half, CONT_GRID);
                int ox = ci * CONT_GRID - CONT_SIZE / 2, oz = cj * CONT_GRID - CONT_SIZE / 2;
                // Blocks per pixel by integer division; a 16384-block square gives 4 blocks per
                // pixel.
                int step = CONT_SIZE / STY_RES;

                KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(seed, isc);

                long t1 = System.nanoTime();
                // Surface height at each pixel's top-left world corner; every row task writes only
                // its own row, so the parallel batches never write the same cells.
                int[][] H = new int[STY_RES][STY_RES];
                pacedRows(STY_RES, auto, row -> {
                    for (int col = 0; col < STY_RES; col++)
                        H[row][col] = tdf.surfaceHeightAt(ox + col * step, oz + row * step);
                });
                long t2 = System.nanoTime();
                // Biome ordinals per pixel; any pixel whose surface is at or below 62 is forced to
                // OCEAN whatever biomeAt returns, so the biome and height grids agree on the water
                // line. This pass reads H, which is complete because pacedRows returns only after
                // every row has run.
                int[][] B = new int[STY_RES][STY_RES];
                final int ocean = KenshiBiomeType.OCEAN.ordinal();
                pacedRows(STY_RES, auto, row -> {
                    for (int col = 0; col < STY_RES; col++) {
                        KenshiBiomeType b = KenshiBiomeComputer.biomeAt(seed, isc,
                                ox + col * step, oz + row * step);
                        B[row][col] = (H[row][col] <= SEA_LEVEL - 1) ? ocean : b.ordinal();
                    }
                });
                AlviDor.LOGGER.info("[ContinentMap] heights {} ms, biomes {} ms (auto={})",
                        (t2 - t1) / 1_000_000, (System.nanoTime() - t2) / 1_000_000, auto);

                // 1. Стилизованный рельеф + дороги/грани зон
                BufferedImage sty = renderStylized(H, B, ox, oz, placeSeed, tdf, seed, isc);
                // The relief image is written first; its path is the one reported to the player
                // and the file autoExportOnce checks for.
                File styOut = new File(outDir, "kenshi_map.png");
                ImageIO.write(sty, "png", styOut);

                // 2. Заливка по биому с контуром на стыках.
                BufferedImage bio = renderBiomeFill(B);
                ImageIO.write(bio, "png", new File(outDir, "kenshi_biomes.png"));

                // 3. Влияние фракций: водораздел по FactionTerritory.claimScore
                long tF = System.nanoTime();
                // The faction layer has one pixel per height sample; each pixel keeps the owner
                // ordinal of the settlement with the lowest claimScore that reaches it.
                final int FR = STY_RES;
                BufferedImage fac = new BufferedImage(FR, FR, BufferedImage.TYPE_INT_ARGB);
                final int fstep = CONT_SIZE / FR;  // мир-блоков/пиксель
                int nFr = FR * FR;
                int[] ownerPx = new int[nFr];          // ordinal владельца, -1 = ничьё
                double[] ownerD = new double[nFr];     // лучший claimScore
                java.util.Arrays.fill(ownerPx, -1);
                java.util.Arrays.fill(ownerD, Double.MAX_VALUE);

                // Named cities plus the villages of every 1500-block cell overlapping the square;
                // the cell range is inclusive at both ends, so cells straddling an edge are
                // included and their discs can still reach inside.
                java.util.List<CitySites.City> setts = new java.util.ArrayList<>(CitySites.named(placeSeed, tdf));
                int fvc = 1500;
                for (int gx = Math.floorDiv(ox, fvc); gx <= Math.floorDiv(ox + CONT_SIZE, fvc); gx++)
                    for (int gz = Math.floorDiv(oz, fvc); gz <= Math.floorDiv(oz + CONT_SIZE, fvc); gz++)
                        setts.addAll(CitySites.villagesIn(placeSeed, gx, gz, tdf));
                for (CitySites.City c : setts) {
                    // Influence radius is 900 blocks for towns and 300 for villages, converted to
                    // pixels; at 4 blocks per pixel a village covers a disc of radius 75 px.
                    // claimScore gets at least 1 as its radius argument, so a 0 px radius still
                    // claims the centre pixel.
                    int infl = c.town() ? 900 : 300;
                    // Settlement centre in pixels; the disc loops clamp to the image, so a
                    // settlement partly outside the square still colours the overlapping part of
                    // its disc.
                    int pcx = (c.cx() - ox) / fstep, pcz = (c.cz() - oz) / fstep;
                    int rPx = infl / fstep;
                    int ord = ownerOf(c, ownerSnap, parentSnap).ordinal();
                    for (int py = Math.max(0, pcz - rPx); py <= Math.min(FR - 1, pcz + rPx); py++) {
                        for (int px = Math.max(0, pcx - rPx); px <= Math.min(FR - 1, pcx + rPx); px++) {
                            long dx = px - pcx, dz = py - pcz, d2 = dx * dx + dz * dz;
                            if (d2 > (long) rPx * rPx) continue;
                            double sc = FactionTerritory.claimScore(d2, Math.max(1, rPx));
                            // A strictly lower score is needed to take a pixel, so on a tie the
                            // settlement processed first keeps it.
                            int i = py * FR + px;
                            if (sc < ownerD[i]) { ownerD[i] = sc; ownerPx[i] = ord; }
                        }
                    }
                }
                // Unowned and WILDERNESS pixels stay transparent; the rest get the faction colour
                // ORed with an alpha byte of 0x46.
                WorldFaction[] wfVals = WorldFaction.values();
                int wild = WorldFaction.WILDERNESS.ordinal();
                for (int i = 0; i < nFr; i++) {
                    if (ownerPx[i] < 0 || ownerPx[i] == wild) continue;
                    fac.setRGB(i % FR, i / FR, 0x46000000 | wfVals[ownerPx[i]].color);
                }
                // ярлык каждой фракции — в центре самой большой связной компоненты её владений
                // (flood-fill)
                long[] bestFN = new long[wfVals.length];
                // Label placement: 4-connected breadth-first fills find each region of equal
                // owner, and per faction the region with the most pixels keeps its mean pixel
                // position. A strictly larger count is needed to replace, so among equal-sized
                // regions the first found in row-major order wins; for a ring- or crescent-shaped
                // region the mean can fall outside it.
                long[] bestFX = new long[wfVals.length], bestFY = new long[wfVals.length];
                // Pixels are marked seen when queued rather than when polled, so each pixel enters
                // the queue exactly once.
                boolean[] fseen = new boolean[nFr];
                java.util.ArrayDeque<Integer> fq = new java.util.ArrayDeque<>();
                for (int start = 0; start < nFr; start++) {
                    int v = ownerPx[start];
                    if (fseen[start] || v < 0 || v == wild) continue;
                    fq.clear(); fq.add(start); fseen[start] = true;
                    long sumX = 0, sumY = 0, count = 0;
                    while (!fq.isEmpty()) {
                        int i = fq.poll();
                        int px = i % FR, py = i / FR;
                        sumX += px; sumY += py; count++;
                        if (px > 0      && !fseen[i - 1]  && ownerPx[i - 1]  == v) { fseen[i - 1]  = true; fq.add(i - 1); }
                        if (px < FR - 1 && !fseen[i + 1]  && ownerPx[i + 1]  == v) { fseen[i + 1]  = true; fq.add(i + 1); }
                        if (py > 0      && !fseen[i - FR] && ownerPx[i - FR] == v) { fseen[i - FR] = true; fq.add(i - FR); }
                        if (py < FR - 1 && !fseen[i + FR] && ownerPx[i + FR] == v) { fseen[i + FR] = true; fq.add(i + FR); }
                    }
                    if (count > bestFN[v]) { bestFN[v] = count; bestFX[v] = sumX / count; bestFY[v] = sumY / count; }
                }
                // Cleared and refilled just before the sidecar reads it; only regions of at least
                // 200 pixels get a label, and their pixel means are scaled back to world
                // coordinates by fstep.
                factionLabels.clear();
                for (int v = 0; v < wfVals.length; v++) {
                    if (bestFN[v] < 200) continue;
                    factionLabels.add(new Object[]{ wfVals[v].displayName,
                        ox + (int) bestFX[v] * fstep, oz + (int) bestFY[v] * fstep, wfVals[v].color });
                }
                ImageIO.write(fac, "png", new File(outDir, "kenshi_factions.png"));
                AlviDor.LOGGER.info("[ContinentMap] faction layer {} ms", (System.nanoTime() - tF) / 1_000_000);

                // Must follow the faction pass because the sidecar copies factionLabels.
                writeSidecar(outDir, B, ox, oz, step, placeSeed, tdf, ownerSnap, parentSnap);

                // Reached only after all three images and the sidecar were written, since any
                // earlier exception skips it and leaves the stamp as it was.
                Files.writeString(new File(outDir, "kenshi_map.ver").toPath(), String.valueOf(MAP_FORMAT));

                AlviDor.LOGGER.info("[ContinentMap] export finished in {} ms total",
                        (System.nanoTime() - tAll) / 1_000_000);
                // сообщение игроку и оповещение клиентов — на серверном потоке
                level.m_7654_().execute(() -> {
                    try {
                        // Runs through the level's execute queue, the same route the failure
                        // message takes. The packet with index -1 and an empty payload goes to
                        // every client only when the list behind m_6846_().m_11314_() is not
                        // empty; an exception here is only logged because the files are already
                        // written.
                        msg(player, "§aMap saved: §f" + styOut.getAbsolutePath());
                        MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
                        if (srv != null && !srv.m_6846_().m_11314_().isEmpty())
                            com.alvidor.network.KenshiPackets.CHANNEL.send(
                                    net.minecraftforge.network.PacketDistributor.ALL.noArg(),
                                    new com.alvidor.network.MapChunkPacket(-1, 0, 0, new byte[0]));
                    } catch (Exception se) {
                        // кадр уже на диске
                        AlviDor.LOGGER.warn("[ContinentMap] карта записана, но клиентам не сообщили", se);
                    }
                });
            } catch (Exception e) {
                // Any exception during rendering or writing ends the export; files already written
                // stay on disk and the version stamp is not updated.
                AlviDor.LOGGER.error("[ContinentMap] export failed", e);
                level.m_7654_().execute(() -> msg(player, "§cMap export failed: " + e.getMessage()));
            } finally {
                // Runs on every exit path, including the early return after the auto delay, so a
                // failed export does not block later ones.
                running = false;
            }
        }, "kenshi-continent-map");
        // Lowest priority so the render competes least for CPU, and a daemon so it does not keep
        // the JVM alive at shutdown.
        th.setPriority(Thread.MIN_PRIORITY);
        th.setDaemon(true);
        th.start();
        // This acknowledgment is sent for automatic exports too.
        msg(player, "§7Rendering the continent map in the background — this takes a moment…");
    }

    /**
     * Runs rowFn for every row in batches of 128, each batch on a parallel stream, and returns
     * only when all rows are done. When polite, it sleeps a third of each batch's run time,
     * bounded to 20-700 ms: a 300 ms batch is followed by 100 ms of sleep, a 30 ms batch by 20 ms,
     * a 3 s batch by 700 ms. An interrupt during the sleep propagates to the caller.
     */
    private static void pacedRows(int rows, boolean polite,
                                  java.util.function.IntConsumer rowFn) throws InterruptedException {
        final int BATCH = 128;
        for (int y0 = 0; y0 < rows; y0 += BATCH) {
            long b0 = System.nanoTime();
            java.util.stream.IntStream.range(y0, Math.min(rows, y0 + BATCH)).parallel().forEach(rowFn);
            if (polite) {
                long busyMs = (System.nanoTime() - b0) / 1_000_000;
                Thread.sleep(Math.min(700, Math.max(20, busyMs / 3)));
            }
        }
    }

    /**
     * Writes kenshi_map.json: map origin, CONT_SIZE, the placement hash, then label points for
     * biomes, factions, named cities, villages and the GoroVoblya home. The hash comes from the
     * same seed and terrain function as the render, and placementUnchanged later compares it with
     * the live value.
     */
    private static void writeSidecar(File dir, int[][] B, int ox, int oz, int step,
                                     long placeSeed,
                                     KenshiTerrainDensityFunction tdf,
                                     java.util.Map<String, WorldFaction> ownerSnap,
                                     java.util.Map<String, String> parentSnap) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("ox", ox);
        root.addProperty("oz", oz);
        root.addProperty("size", CONT_SIZE);
        root.addProperty("placeprint", cityPlacementPrint(placeSeed, tdf));

        // Biome labels use the same largest-region rule as the faction labels: every region, ocean
        // included, is filled so its pixels are marked seen, but only non-ocean regions compete,
        // and a biome needs at least 100 pixels to be listed.
        int res = B.length, ocean = KenshiBiomeType.OCEAN.ordinal();
        int nB = KenshiBiomeType.values().length;
        int[] bestN = new int[nB];
        long[] bestX = new long[nB], bestY = new long[nB];
        boolean[][] seen = new boolean[res][res];
        java.util.ArrayDeque<int[]> q = new java.util.ArrayDeque<>();
        for (int y0 = 0; y0 < res; y0++) for (int x0 = 0; x0 < res; x0++) {
            if (seen[y0][x0]) continue;
            int v = B[y0][x0];
            q.clear(); q.add(new int[]{y0, x0}); seen[y0][x0] = true;
            long sx = 0, sy = 0; int n = 0;
            while (!q.isEmpty()) {
                int[] c = q.poll(); int y = c[0], x = c[1];
                sx += x; sy += y; n++;
                if (y > 0 && !seen[y - 1][x] && B[y - 1][x] == v) { seen[y - 1][x] = true; q.add(new int[]{y - 1, x}); }
                if (y < res - 1 && !seen[y + 1][x] && B[y + 1][x] == v) { seen[y + 1][x] = true; q.add(new int[]{y + 1, x}); }
                if (x > 0 && !seen[y][x - 1] && B[y][x - 1] == v) { seen[y][x - 1] = true; q.add(new int[]{y, x - 1}); }
                if (x < res - 1 && !seen[y][x + 1] && B[y][x + 1] == v) { seen[y][x + 1] = true; q.add(new int[]{y, x + 1}); }
            }
            if (v != ocean && n > bestN[v]) { bestN[v] = n; bestX[v] = sx / n; bestY[v] = sy / n; }
        }
        JsonArray biomes = new JsonArray();
        for (int v = 0; v < nB; v++) {
            if (bestN[v] < 100) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", prettify(KenshiBiomeType.values()[v].name()));
            o.addProperty("x", ox + (int) bestX[v] * step);
            o.addProperty("z", oz + (int) bestY[v] * step);
            o.addProperty("color", KenshiBiomeType.values()[v].tint());
            biomes.add(o);
        }
        root.add("biomes", biomes);

        JsonArray facArr = new JsonArray();
        // Locked because iterating a synchronizedList needs the caller to hold the list's lock;
        // the casts depend on the {name, x, z, colour} layout used when the labels were added.
        synchronized (factionLabels) {
            for (Object[] fl : factionLabels) {
                JsonObject o = new JsonObject();
                o.addProperty("name", (String) fl[0]);
                o.addProperty("x", (Integer) fl[1]);
                o.addProperty("z", (Integer) fl[2]);
                o.addProperty("color", (Integer) fl[3]);
                facArr.add(o);
            }
        }
        root.add("factions", facArr);

        JsonArray cities = new JsonArray();
        // Colours come from ownerOf with the snapshot maps, so a captured city shows its owner's
        // colour rather than its founding faction's.
        for (CitySites.City c : CitySites.named(placeSeed, tdf)) {
            JsonObject o = new JsonObject();
            o.addProperty("name", c.name());
            o.addProperty("x", c.cx());
            o.addProperty("z", c.cz());
            o.addProperty("color", ownerOf(c, ownerSnap, parentSnap).color);
            cities.add(o);
        }
        root.add("cities", cities);

        // Деревни по ячейкам сетки — в cities() их нет.
        JsonArray vil = new JsonArray();
        // Same 1500-block cell walk as the faction pass, so both cover the same villages; villages
        // near an edge may lie slightly outside the square and are still listed.
        int vc = 1500;
        for (int gx = Math.floorDiv(ox, vc); gx <= Math.floorDiv(ox + CONT_SIZE, vc); gx++)
            for (int gz = Math.floorDiv(oz, vc); gz <= Math.floorDiv(oz + CONT_SIZE, vc); gz++)
                for (CitySites.City v : CitySites.villagesIn(placeSeed, gx, gz, tdf)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("x", v.cx());
                    o.addProperty("z", v.cz());
                    o.addProperty("color", ownerOf(v, ownerSnap, parentSnap).color);
                    o.addProperty("name", v.name());
                    vil.add(o);
                }
        root.add("villages", vil);

        JsonArray specials = new JsonArray();
        // Listed only when homePos returns a position; the entry carries a fixed "?" label and no
        // colour.
        BlockPos goro = GoroVoblya.homePos(placeSeed, tdf);
        if (goro != null) {
            JsonObject o = new JsonObject();
            o.addProperty("x", goro.m_123341_()); o.addProperty("z", goro.m_123343_());
            o.addProperty("label", "?");
            specials.add(o);
        }
        root.add("specials", specials);

        // try-with-resources closes the writer even when serialisation throws; the file is
        // overwritten in place.
        try (FileWriter w = new FileWriter(new File(dir, "kenshi_map.json"))) {
            new Gson().toJson(root, w);
        }
    }

    /**
     * Pulls each channel toward its luma grey, keeping 42% of the difference, then blends with the
     * sand tone. Pure red (255, 0, 0) has grey 76.2 and becomes (151, 44, 44) before the blend.
     * Each result lies between the channel and its grey, so no clamping is needed; casts truncate.
     */
    private static int muteToSand(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        double grey = 0.299 * r + 0.587 * g + 0.114 * b;
        r = (int) (grey + (r - grey) * SAND_KEEP);
        g = (int) (grey + (g - grey) * SAND_KEEP);
        b = (int) (grey + (b - grey) * SAND_KEEP);
        return blend((r << 16) | (g << 8) | b, SAND_TONE, SAND_MIX);
    }

    /**
     * Reduces the surface-colour histogram to at most 13 representative colours by repeatedly
     * merging the two clusters whose weighted mean colours are closest in RGB. Each cluster holds
     * count-weighted channel sums plus the count, so merging is plain addition and the centroid is
     * the weighted mean. Entries are sorted by colour first, so the merge order does not depend on
     * HashMap iteration order; with no land samples one fallback colour is returned.
     */
    private static int[] buildFamilies(java.util.Map<Integer, Integer> hist) {
        java.util.List<long[]> cl = new java.util.ArrayList<>();
        hist.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey()).forEach(e -> {
            int c = e.getKey(), n = e.getValue();
            cl.add(new long[]{ (long) ((c >> 16) & 0xFF) * n, (long) ((c >> 8) & 0xFF) * n,
                    (long) (c & 0xFF) * n, n });
        });
        if (cl.isEmpty()) return new int[]{ 0xB99A5E };
        // Each merge scans every pair, so total cost grows with the cube of the number of distinct
        // sampled colours; the merged cluster takes the lower index and the other is removed.
        while (cl.size() > LAND_FAMILIES) {
            int ai = 0, bi = 1; double best = Double.MAX_VALUE;
            for (int i = 0; i < cl.size(); i++) for (int j = i + 1; j < cl.size(); j++) {
                double d = dist2(centroid(cl.get(i)), centroid(cl.get(j)));
                if (d < best) { best = d; ai = i; bi = j; }
            }
            long[] a = cl.get(ai), b = cl.get(bi);
            cl.set(ai, new long[]{ a[0] + b[0], a[1] + b[1], a[2] + b[2], a[3] + b[3] });
            cl.remove(bi);
        }
        int[] out = new int[cl.size()];
        for (int i = 0; i < cl.size(); i++) out[i] = centroid(cl.get(i));
        return out;
    }

    /**
     * Colour of the block the surface feature would place in this column at height y, taken from
     * the block's m_284356_() value; returns -1 when there is no block or the lookup throws
     * anything, and callers treat any negative as no colour.
     */
    private static int surfaceColorAt(int x, int y, int z) {
        try {
            BlockState st = KenshiSurfaceFeature.mapColumnBlock(x, y, z);
            if (st == null) return -1;
            return st.m_60734_().m_284356_().f_283871_;
        } catch (Throwable t) { return -1; }
    }

    /**
     * Weighted mean per channel by integer division by the count, packed back into 0xRRGGBB; the
     * count is at least 1 because every cluster starts from a histogram entry.
     */
    private static int centroid(long[] c) {
        return (int) (((c[0] / c[3]) << 16) | ((c[1] / c[3]) << 8) | (c[2] / c[3]));
    }

    /**
     * Squared Euclidean distance between two packed RGB colours; the top byte is ignored.
     */
    private static double dist2(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Index of the nearest family colour; a negative tint maps to family 0.
     */
    private static int familyFor(int tint, int[] families) {
        if (tint < 0) return 0;
        int best = 0; double bd = Double.MAX_VALUE;
        for (int i = 0; i < families.length; i++) {
            double d = dist2(tint, families[i]);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /**
     * Builds the 128-entry RGB palette. Ocean band i blends shallow toward deep by i / 7. Each
     * land family's base is muted toward sand and scaled by the shade factor; when buildFamilies
     * produced fewer than 13 colours the last one fills the remaining families, which familyFor
     * never picks because it searches only the real ones.
     */
    private static int[] scanPalette(int[] families) {
        int[] pal = new int[128];
        for (int i = 0; i < OCEAN_BANDS; i++)
            pal[PAL_OCEAN0 + i] = blend(OCEAN_SHALLOW, OCEAN_DEEP, i / (double) (OCEAN_BANDS - 1));
        for (int f = 0; f < LAND_FAMILIES; f++) {
            int base = muteToSand(families[Math.min(f, families.length - 1)]);
            for (int sh = 0; sh < LAND_SHADES; sh++) {
                double k = 1.0 + (sh - SHADE_MID) * SHADE_STEP;
                pal[PAL_LAND0 + f * LAND_SHADES + sh] = scale(base, k);
            }
        }
        pal[PAL_CONTOUR] = 0x3B2E22;       // высотная бровка
        pal[PAL_ABANDONED] = 0x6A5C46;     // заброшенная дорога — едва видно
        pal[PAL_ROAD_CASE] = 0x1A1409;     // подложка живой дороги
        pal[PAL_TRACK] = 0xA98A56; pal[PAL_ROAD] = 0xD8B071; pal[PAL_HIGHWAY] = 0xF6DCA4; pal[PAL_BRIDGE] = 0xCADCE4;
        pal[PAL_GRID_MINOR] = 0x2A3A42; pal[PAL_GRID_MAJOR] = 0x4A6472; pal[PAL_ZONE_EDGE] = 0x101820;
        return pal;
    }

    /**
     * Multiplies each channel by k and clamps to 0-255; a channel of 200 becomes 242 at shade 7 (k
     * = 1.21) and 144 at shade 0 (k = 0.72).
     */
    private static int scale(int rgb, double k) {
        return (clamp8(((rgb >> 16) & 0xFF) * k) << 16) | (clamp8(((rgb >> 8) & 0xFF) * k) << 8)
                | clamp8((rgb & 0xFF) * k);
    }

    /**
     * Produces the palette-indexed relief image: derive colour families from sampled surface
     * blocks, build the palette, give each pixel an index from water depth or from family, slope
     * shade and overrides, then draw roads over it. Indices go straight into the raster, so each
     * must stay below 128 for the 7-bit colour model.
     */
    private static BufferedImage renderStylized(int[][] H, int[][] B, int ox, int oz,
                                                long placeSeed,
                                                KenshiTerrainDensityFunction tdf,
                                                long seed, int isc) {
        int ratio = STY_RES / RES;
        int sstep = CONT_SIZE / STY_RES;
        int ocean = KenshiBiomeType.OCEAN.ordinal();
        // Гистограмма цветов верхнего блока суши (каждый 8-й пиксель) —
        // по ней строятся цветовые семьи палитры.
        java.util.Map<Integer, Integer> hist = new java.util.HashMap<>();
        // Samples every 8th pixel in both directions, at most 512 x 512 columns, skipping water;
        // each distinct block colour is counted.
        for (int py = 0; py < STY_RES; py += 8) {
            for (int px = 0; px < STY_RES; px += 8) {
                int hy = py * ratio, hx = px * ratio;
                if (B[hy][hx] == ocean || H[hy][hx] <= SEA_LEVEL - 1) continue;
                int c = surfaceColorAt(ox + px * sstep, H[hy][hx], oz + py * sstep);
                if (c >= 0) hist.merge(c, 1, Integer::sum);
            }
        }
        int[] families = buildFamilies(hist);
        int[] pal = scanPalette(families);
        // Caches familyFor per block colour, since the same few colours recur across millions of
        // pixels.
        java.util.Map<Integer, Integer> famOf = new java.util.HashMap<>();
        byte[] r = new byte[pal.length], g = new byte[pal.length], b = new byte[pal.length];
        for (int i = 0; i < pal.length; i++) {
            r[i] = (byte) ((pal[i] >> 16) & 0xFF);
            g[i] = (byte) ((pal[i] >> 8) & 0xFF);
            b[i] = (byte) (pal[i] & 0xFF);
        }
        // Seven bits give exactly the 128 entries scanPalette returns.
        IndexColorModel icm = new IndexColorModel(7, pal.length, r, g, b);
        BufferedImage sty = new BufferedImage(STY_RES, STY_RES, BufferedImage.TYPE_BYTE_INDEXED, icm);
        WritableRaster raster = sty.getRaster();

        // Grid spacings are in world blocks; half is half the image width in pixels, used to
        // measure each pixel's distance from the centre for the frame.
        final int GRID_MAJOR = 2048;
        final int GRID_MINOR = 512;
        final double half = 2048.0;
        // Seeded from the terrain seed so the speckle pattern repeats for the same world; it is
        // drawn only for land pixels in raster order, so the sequence depends on which pixels are
        // land.
        final java.util.Random noise = new java.util.Random(seed * 31 + 17);

        for (int py = 0; py < STY_RES; py++) {
            int hy = py * ratio, wz = oz + py * sstep;
            for (int px = 0; px < STY_RES; px++) {
                int hx = px * ratio, wx = ox + px * sstep;
                int y = H[hy][hx];
                // A pixel is on a grid line when its world coordinate falls within one pixel's
                // worth of blocks past a multiple of the spacing: at 4 blocks per pixel, x = 2050
                // gives floorMod 2 < 4, so that column is a major line. floorMod keeps this right
                // for negative coordinates.
                boolean gridMajor = Math.floorMod(wx, GRID_MAJOR) < sstep
                        || Math.floorMod(wz, GRID_MAJOR) < sstep;
                boolean gridMinor = Math.floorMod(wx, GRID_MINOR) < sstep
                        || Math.floorMod(wz, GRID_MINOR) < sstep;
                int idx;
                // Depth below sea level picks the band in 16-block steps: y = 30 gives depth 33
                // and band 2, and depths of 112 or more share the darkest band.
                if (B[hy][hx] == ocean || y <= SEA_LEVEL - 1) {
                    int depth = Math.max(0, SEA_LEVEL - y);
                    idx = PAL_OCEAN0 + Math.min(OCEAN_BANDS - 1, depth / 16);
                } else {
                    // elevTilt is -1 for bands 0-1, 0 for bands 2-5 and +1 for bands 6-7, so low
                    // land starts one shade darker and high land one lighter.
                    int band = elevBand(y);
                    int elevTilt = Math.round(((float) band / (OCEAN_BANDS - 1) - 0.5f) * 2f);
                    // Склон по разности высот на ±w пикселей.
                    int w = 2 * ratio;
                    // Height differences two samples apart east-west and north-south, clamped at
                    // the image edge; a sum above 4 brightens by one shade and above 16 by two,
                    // and negative sums darken the same way.
                    int hW = H[hy][Math.max(0, hx - w)], hE = H[hy][Math.min(STY_RES - 1, hx + w)];
                    int hN = H[Math.max(0, hy - w)][hx], hS = H[Math.min(STY_RES - 1, hy + w)][hx];
                    int light = (hE - hW) + (hS - hN);
                    int shade = SHADE_MID + elevTilt;
                    if (light > 4) shade++;
                    if (light > 16) shade++;
                    if (light < -4) shade--;
                    if (light < -16) shade--;
                    // With the row darkening, the rare speck and the frame each taking a shade,
                    // the clamp below keeps the result within 0-7; the frame starts at radius
                    // sqrt(0.86), about 0.93 of half the width from the centre.
                    if ((py & 3) == 0) shade--;                       // бумажная слоистость
                    if (noise.nextInt(40) == 0) shade--;              // редкое «пятно» вместо шума
                    double dx = (px - half) / half, dy = (py - half) / half;
                    if (dx * dx + dy * dy > 0.86) shade--;            // мягкая рама
                    shade = Math.max(0, Math.min(LAND_SHADES - 1, shade));
                    int sc = surfaceColorAt(wx, y, wz);
                    // A column with no readable block colour uses family 0.
                    int fam = sc < 0 ? 0 : famOf.computeIfAbsent(sc, t -> familyFor(t, families));
                    // Base land index: the family's block of eight shades plus the shade within
                    // it; the checks below can replace it.
                    idx = PAL_LAND0 + fam * LAND_SHADES + shade;
                    // 1-px контуры: бровка на смене высотной полосы и рубеж биома.
                    if (band != elevBand(H[hy][Math.min(STY_RES - 1, hx + ratio)])
                            || band != elevBand(H[Math.min(STY_RES - 1, hy + ratio)][hx]))
                        idx = PAL_CONTOUR;
                    // Later assignments override earlier ones: an elevation band change to the
                    // right or below makes a contour, a biome change makes a zone edge over it,
                    // and grid lines replace everything, ocean included.
                    if (B[hy][hx] != B[hy][Math.min(STY_RES - 1, hx + ratio)]
                            || B[hy][hx] != B[Math.min(STY_RES - 1, hy + ratio)][hx])
                        idx = PAL_ZONE_EDGE;
                }
                // Major lines replace every pixel they cross; minor lines take only alternate
                // pixels in a checkerboard so they read lighter.
                if (gridMajor) idx = PAL_GRID_MAJOR;
                else if (gridMinor && ((px + py) & 1) == 0) idx = PAL_GRID_MINOR;
                raster.setSample(px, py, 0, idx);
            }
        }

        // Roads are drawn last, straight into the raster, so they sit on top of grid lines and
        // contours.
        drawRoads(sty, ox, oz, sstep, placeSeed, tdf);
        return sty;
    }

    /**
     * Splits 0-90 blocks above sea level into eight bands of 11.25 blocks: y = 100 gives t = 0.41
     * and band 3, anything at 153 or above is band 7, and anything at 63 or below is band 0.
     */
    private static int elevBand(int y) {
        double t = Math.max(0, Math.min(1, (y - SEA_LEVEL) / 90.0));
        return Math.min(OCEAN_BANDS - 1, (int) (t * OCEAN_BANDS));
    }

    /**
     * Bilinear value noise: a (cellsX + 1) x (cellsY + 1) lattice of random values in [-1, 1) is
     * interpolated across a w x h output in row-major order. The lattice consumes rng first, so
     * equal seeds give equal fields.
     */
    private static float[] valueNoise(int w, int h, int cellsX, int cellsY, java.util.Random rng) {
        float[] grid = new float[(cellsX + 1) * (cellsY + 1)];
        for (int i = 0; i < grid.length; i++) grid[i] = rng.nextFloat() * 2 - 1;
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            float gy = y / (float) h * cellsY;
            int gy0 = (int) gy, gy1 = Math.min(cellsY, gy0 + 1); float fy = gy - gy0;
            for (int x = 0; x < w; x++) {
                float gx = x / (float) w * cellsX;
                int gx0 = (int) gx, gx1 = Math.min(cellsX, gx0 + 1); float fx = gx - gx0;
                float v00 = grid[gy0 * (cellsX + 1) + gx0], v10 = grid[gy0 * (cellsX + 1) + gx1];
                float v01 = grid[gy1 * (cellsX + 1) + gx0], v11 = grid[gy1 * (cellsX + 1) + gx1];
                float top = v00 + (v10 - v00) * fx, bot = v01 + (v11 - v01) * fx;
                out[y * w + x] = top + (bot - top) * fy;
            }
        }
        return out;
    }

    private static int clampByte(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /**
     * «Складка»: тёмная полоса шириной 3 px насквозь через всё изображение,
     * по центру темнее, по краям слабее.
     */
    private static void drawFoldCrease(BufferedImage img, int pos, boolean vertical) {
        // Darkens three lines centred on pos through the full image length: the middle line keeps
        // 86% of each channel and its two neighbours 94%; lines outside the image are skipped.
        int w = img.getWidth(), h = img.getHeight();
        int len = vertical ? h : w;
        for (int i = 0; i < len; i++) {
            for (int t = -1; t <= 1; t++) {
                int x = vertical ? pos + t : i, y = vertical ? i : pos + t;
                if (x < 0 || x >= w || y < 0 || y >= h) continue;
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                double f = t == 0 ? 0.86 : 0.94;
                img.setRGB(x, y,
                        (clampByte((int) (r * f)) << 16) | (clampByte((int) (g * f)) << 8)
                                | clampByte((int) (b * f)));
            }
        }
    }

    /**
     * Translucent biome overlay: ocean pixels are fully transparent, pixels whose right or lower
     * neighbour has another biome, ocean included, become a dark boundary line, and the rest take
     * the biome tint with an alpha byte of 0x50. The last row and column have no neighbour to
     * compare in that direction, so they never count as edges there.
     */
    private static BufferedImage renderBiomeFill(int[][] B) {
        int ratio = STY_RES / RES, ocean = KenshiBiomeType.OCEAN.ordinal();
        KenshiBiomeType[] vals = KenshiBiomeType.values();
        int[] tint = new int[vals.length];
        for (int i = 0; i < vals.length; i++) tint[i] = vals[i].tint();
        BufferedImage im = new BufferedImage(STY_RES, STY_RES, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < STY_RES; py++) {
            int hy = py * ratio;
            for (int px = 0; px < STY_RES; px++) {
                int v = B[hy][px * ratio];
                boolean edge = (px * ratio + ratio < STY_RES && B[hy][px * ratio + ratio] != v)
                        || (hy + ratio < STY_RES && B[hy + ratio][px * ratio] != v);
                if (v == ocean) im.setRGB(px, py, 0);                  // океан — прозрачный
                else if (edge) im.setRGB(px, py, 0xE0201810);         // линия на стыке (тёмная)
                else im.setRGB(px, py, 0x50000000 | tint[v]);         // заливка цветом биома, ~30%
            }
        }
        return im;
    }

    /**
     * Truncates toward zero before clamping, so -0.5 becomes 0 and 255.9 becomes 255.
     */
    private static int clamp8(double v) { return Math.max(0, Math.min(255, (int) v)); }

    // ---- Фракции: владелец = фракция биома; заливка, контуры и имена в центрах крупных областей ----

    /** Нарисовать заливку фракций + контуры; вернуть массив владельцев (для ярлыков). */
    private static int[][] factionOverlay(BufferedImage img, int[][] B) {
        // Maps each biome to its faction through FactionTerritory.of and builds the grid F with -1
        // for ocean. Non-wilderness land is tinted 30% toward its faction colour, then pixels
        // whose right or lower land neighbour belongs to another faction are blended 72% toward
        // near-black. The edge pass reads the already tinted image, so it darkens the tinted
        // colour.
        int res = B.length, ocean = KenshiBiomeType.OCEAN.ordinal();
        int wild = WorldFaction.WILDERNESS.ordinal();
        WorldFaction[] facs = WorldFaction.values();
        KenshiBiomeType[] biomes = KenshiBiomeType.values();
        int[] facOfBiome = new int[biomes.length];
        for (int i = 0; i < biomes.length; i++) facOfBiome[i] = FactionTerritory.of(biomes[i]).ordinal();

        int[][] F = new int[res][res];                    // -1 = океан
        for (int y = 0; y < res; y++) for (int x = 0; x < res; x++)
            F[y][x] = B[y][x] == ocean ? -1 : facOfBiome[B[y][x]];

        // заливка: мягкая тинта фракции, пустоши — без заливки
        for (int y = 0; y < res; y++) for (int x = 0; x < res; x++) {
            int f = F[y][x];
            if (f < 0 || f == wild) continue;
            img.setRGB(x, y, blend(img.getRGB(x, y), facs[f].color, 0.30));
        }
        // контуры между фракциями
        for (int y = 0; y < res; y++) for (int x = 0; x < res; x++) {
            int f = F[y][x];
            if (f < 0) continue;
            boolean edge = (x + 1 < res && F[y][x + 1] >= 0 && F[y][x + 1] != f)
                    || (y + 1 < res && F[y + 1][x] >= 0 && F[y + 1][x] != f);
            if (edge) img.setRGB(x, y, blend(img.getRGB(x, y), 0x101014, 0.72));
        }
        return F;
    }

    /** Ярлыки фракций в центре самой большой связной области каждой фракции. */
    private static void labelFactions(BufferedImage img, int[][] F) {
        // Same largest-region search as the other label passes, on F; a non-wilderness faction
        // needs a region of at least 300 pixels to be labelled. The upper-case name is drawn in
        // the faction colour over a translucent black box, with the baseline half an ascent below
        // the centre so the text is centred; font size max(20, res / 48), 85 px at 4096.
        int res = F.length, nFac = WorldFaction.values().length, wild = WorldFaction.WILDERNESS.ordinal();
        int[] bestN = new int[nFac]; long[] bestX = new long[nFac], bestY = new long[nFac];
        boolean[][] seen = new boolean[res][res];
        java.util.ArrayDeque<int[]> q = new java.util.ArrayDeque<>();
        for (int y0 = 0; y0 < res; y0++) for (int x0 = 0; x0 < res; x0++) {
            if (seen[y0][x0]) continue;
            int v = F[y0][x0];
            q.clear(); q.add(new int[]{y0, x0}); seen[y0][x0] = true;
            long sx = 0, sy = 0; int n = 0;
            while (!q.isEmpty()) {
                int[] c = q.poll(); int y = c[0], x = c[1]; sx += x; sy += y; n++;
                if (y > 0 && !seen[y - 1][x] && F[y - 1][x] == v) { seen[y - 1][x] = true; q.add(new int[]{y - 1, x}); }
                if (y < res - 1 && !seen[y + 1][x] && F[y + 1][x] == v) { seen[y + 1][x] = true; q.add(new int[]{y + 1, x}); }
                if (x > 0 && !seen[y][x - 1] && F[y][x - 1] == v) { seen[y][x - 1] = true; q.add(new int[]{y, x - 1}); }
                if (x < res - 1 && !seen[y][x + 1] && F[y][x + 1] == v) { seen[y][x + 1] = true; q.add(new int[]{y, x + 1}); }
            }
            if (v >= 0 && v != wild && n > bestN[v]) { bestN[v] = n; bestX[v] = sx / n; bestY[v] = sy / n; }
        }
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("Serif", Font.BOLD, Math.max(20, res / 48)));
        FontMetrics fm = g.getFontMetrics();
        WorldFaction[] facs = WorldFaction.values();
        for (int v = 0; v < nFac; v++) {
            if (bestN[v] < 300) continue;                 // только по-настоящему большим
            int cx = (int) bestX[v], cy = (int) bestY[v];
            String name = facs[v].displayName.toUpperCase();
            int tw = fm.stringWidth(name), th = fm.getAscent();
            g.setColor(new Color(0, 0, 0, 150));
            g.fillRect(cx - tw / 2 - 6, cy - th / 2 - 4, tw + 12, th + 8);
            g.setColor(new Color(facs[v].color | 0xFF000000));
            g.drawString(name, cx - tw / 2, cy + th / 2);
        }
        g.dispose();
    }

    /**
     * Linear mix per channel: a = 0 gives base's RGB, a = 1 the colour's; blending 200 toward 100
     * at 0.34 gives 166. The result carries no alpha byte.
     */
    private static int blend(int base, int color, double a) {
        int br = (base >> 16) & 0xFF, bg = (base >> 8) & 0xFF, bb = base & 0xFF;
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        int r = (int) (br * (1 - a) + cr * a), gg = (int) (bg * (1 - a) + cg * a), b = (int) (bb * (1 - a) + cb * a);
        return (r << 16) | (gg << 8) | b;
    }

    /**
     * The largest non-ocean region of each biome, if at least 50 pixels, gets its prettified name
     * in black on a white box centred on the region's mean pixel; font size max(14, res / 80), 51
     * px at 4096.
     */
    private static void labelBiomes(BufferedImage img, int[][] B) {
        int res = B.length;
        int ocean = KenshiBiomeType.OCEAN.ordinal();
        int nBiomes = KenshiBiomeType.values().length;
        int[] bestN = new int[nBiomes];
        long[] bestX = new long[nBiomes], bestY = new long[nBiomes];
        boolean[][] seen = new boolean[res][res];
        java.util.ArrayDeque<int[]> q = new java.util.ArrayDeque<>();
        for (int y0 = 0; y0 < res; y0++) for (int x0 = 0; x0 < res; x0++) {
            if (seen[y0][x0]) continue;
            int v = B[y0][x0];
            q.clear(); q.add(new int[]{y0, x0}); seen[y0][x0] = true;
            long sx = 0, sy = 0; int n = 0;
            while (!q.isEmpty()) {
                int[] c = q.poll(); int y = c[0], x = c[1];
                sx += x; sy += y; n++;
                if (y > 0 && !seen[y-1][x] && B[y-1][x] == v) { seen[y-1][x] = true; q.add(new int[]{y-1, x}); }
                if (y < res-1 && !seen[y+1][x] && B[y+1][x] == v) { seen[y+1][x] = true; q.add(new int[]{y+1, x}); }
                if (x > 0 && !seen[y][x-1] && B[y][x-1] == v) { seen[y][x-1] = true; q.add(new int[]{y, x-1}); }
                if (x < res-1 && !seen[y][x+1] && B[y][x+1] == v) { seen[y][x+1] = true; q.add(new int[]{y, x+1}); }
            }
            if (v != ocean && n > bestN[v]) { bestN[v] = n; bestX[v] = sx / n; bestY[v] = sy / n; }
        }
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("SansSerif", Font.BOLD, Math.max(14, res / 80)));
        FontMetrics fm = g.getFontMetrics();
        for (int v = 0; v < nBiomes; v++) {
            if (bestN[v] < 50) continue;
            int cx = (int) bestX[v], cy = (int) bestY[v];
            String name = prettify(KenshiBiomeType.values()[v].name());
            int tw = fm.stringWidth(name), th = fm.getAscent();
            g.setColor(Color.WHITE);
            g.fillRect(cx - tw / 2 - 3, cy - th / 2 - 2, tw + 6, th + 4);
            g.setColor(Color.BLACK);
            g.drawString(name, cx - tw / 2, cy + th / 2);
        }
        g.dispose();
    }

    /** Дороги в палитре карты: заброшенные едва видны, живые —
     *  по ширине (тропа / дорога / тракт) с подложкой, мосты у воды. */
    private static void drawRoads(BufferedImage img, int ox, int oz, int step, long seed,
                                  KenshiTerrainDensityFunction tdf) {
        // Three passes over the same segment list: abandoned segments as one-pixel lines, then
        // dark casings one pixel wider than each live road, then the live road fills. All casings
        // are drawn before any fill, so a casing never cuts across a road that meets or crosses
        // it.
        WritableRaster r = img.getRaster();
        int w = img.getWidth(), h = img.getHeight();
        java.util.List<com.alvidor.worldgen.city.RoadNetwork.Seg> segs =
                com.alvidor.worldgen.city.RoadNetwork.segments(seed, tdf);
        for (var s : segs) {
            if (!s.abandoned()) continue;
            strokeLine(r, w, h, sx(s.x1(), ox, step), sx(s.z1(), oz, step),
                    sx(s.x2(), ox, step), sx(s.z2(), oz, step), 0, PAL_ABANDONED);
        }
        for (var s : segs) {
            if (s.abandoned()) continue;
            strokeLine(r, w, h, sx(s.x1(), ox, step), sx(s.z1(), oz, step),
                    sx(s.x2(), ox, step), sx(s.z2(), oz, step), roadRadius(s) + 1, PAL_ROAD_CASE);
        }
        for (var s : segs) {
            if (s.abandoned()) continue;
            // A segment counts as a bridge when either end is at y 64 or below; otherwise the mean
            // of its two end widths picks highway (9 and up), road (5 up to 9) or track, so ends
            // of width 7 and 8 average 7.5, a road.
            boolean bridge = s.y1() <= 64 || s.y2() <= 64;
            double corridor = (s.w1() + s.w2()) / 2.0;
            int col = bridge ? PAL_BRIDGE
                    : corridor >= 9.0
                            ? PAL_HIGHWAY
                            : corridor >= 5.0
                                    ? PAL_ROAD : PAL_TRACK;
            strokeLine(r, w, h, sx(s.x1(), ox, step), sx(s.z1(), oz, step),
                    sx(s.x2(), ox, step), sx(s.z2(), oz, step), roadRadius(s), col);
        }
    }

    /**
     * World coordinate to pixel by integer division of the offset from the origin.
     */
    private static int sx(int world, int origin, int step) { return (world - origin) / step; }

    /**
     * Segments averaging 9 or more in width get radius 2 and the rest radius 1, so their casings
     * have radius 3 and 2.
     */
    private static int roadRadius(com.alvidor.worldgen.city.RoadNetwork.Seg s) {
        return (s.w1() + s.w2()) / 2.0 >= 9.0 ? 2 : 1;
    }

    /**
     * Bresenham line from (x1, y1) to (x2, y2), stamping at each step a filled disc of the given
     * radius with palette index idx: radius 0 is one pixel, radius 1 a five-pixel plus, radius 2
     * thirteen pixels. Off-raster pixels are skipped, so segments partly outside the square are
     * clipped. The guard caps the loop at dx + |dy| + 9 steps.
     */
    private static void strokeLine(WritableRaster r, int w, int h, int x1, int y1, int x2, int y2,
                                   int radius, int idx) {
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
        int sxi = x1 < x2 ? 1 : -1, syi = y1 < y2 ? 1 : -1;
        int err = dx + dy, guard = 0;
        while (guard++ <= dx - dy + 8) {
            for (int ox2 = -radius; ox2 <= radius; ox2++) for (int oy2 = -radius; oy2 <= radius; oy2++) {
                if (ox2 * ox2 + oy2 * oy2 > radius * radius) continue;
                int px = x1 + ox2, py = y1 + oy2;
                if (px >= 0 && py >= 0 && px < w && py < h) r.setSample(px, py, 0, idx);
            }
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x1 += sxi; }
            if (e2 <= dx) { err += dx; y1 += syi; }
        }
    }

    /**
     * Draws village dots in each settlement's own faction colour at alpha 210, then named cities
     * with a white ring and a name box above; colours come from c.faction(), not from the
     * ownership snapshot. Village cells are walked over STY_RES * step blocks from the origin, and
     * centres outside the image are skipped. Dot radius is the settlement radius in pixels, at
     * least 2 for villages and 4 for cities.
     */
    private static void markCities(BufferedImage img, int ox, int oz, int step, long seed,
                                   KenshiTerrainDensityFunction tdf) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font("SansSerif", Font.BOLD, Math.max(12, STY_RES / 110)));
        FontMetrics fm = g.getFontMetrics();
        int VCELL = 1500;
        for (int gx = Math.floorDiv(ox, VCELL); gx <= Math.floorDiv(ox + STY_RES * step, VCELL); gx++)
            for (int gz = Math.floorDiv(oz, VCELL); gz <= Math.floorDiv(oz + STY_RES * step, VCELL); gz++)
                for (CitySites.City c : CitySites.villagesIn(seed, gx, gz, tdf)) {
                    int px = (c.cx() - ox) / step, py = (c.cz() - oz) / step;
                    int r = Math.max(2, c.radius() / step);
                    if (px < 0 || px >= STY_RES || py < 0 || py >= STY_RES) continue;
                    Color fc = new Color(c.faction().color | 0xFF000000);
                    g.setColor(new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), 210));
                    g.fillOval(px - r, py - r, r * 2, r * 2);
                    g.setColor(new Color(0, 0, 0, 160));
                    g.drawOval(px - r, py - r, r * 2, r * 2);
                }
        for (CitySites.City c : CitySites.named(seed, tdf)) {
            int px = (c.cx() - ox) / step, py = (c.cz() - oz) / step;
            int r = Math.max(4, c.radius() / step);
            if (px < 0 || px >= STY_RES || py < 0 || py >= STY_RES) continue;
            Color fc = new Color(c.faction().color | 0xFF000000);
            g.setColor(new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), 235));
            g.fillOval(px - r, py - r, r * 2, r * 2);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2f));
            g.drawOval(px - r, py - r, r * 2, r * 2);
            int tw = fm.stringWidth(c.name());
            g.setColor(new Color(255, 255, 255, 230));
            g.fillRect(px - tw / 2 - 2, py - r - fm.getAscent() - 2, tw + 4, fm.getAscent() + 3);
            g.setColor(Color.BLACK);
            g.drawString(c.name(), px - tw / 2, py - r - 2);
        }
        g.dispose();
    }

    /**
     * Владелец поселения: свой владелец → для деревни владелец родительского
     * поселения → исходная фракция.
     */
    private static WorldFaction ownerOf(CitySites.City c,
                                        java.util.Map<String, WorldFaction> facs,
                                        java.util.Map<String, String> links) {
        // Towns skip the parent lookup and fall back to their own faction; a parent key with no
        // owner entry also falls back, so only a recorded owner ever overrides the founding
        // faction.
        String ky = PatrolSim.key(c);
        WorldFaction mine = facs.get(ky);
        if (mine != null) return mine;
        if (c.town()) return c.faction();
        String mc = links.get(ky);
        if (mc == null) return c.faction();
        WorldFaction hers = facs.get(mc);
        return hers != null ? hers : c.faction();
    }

    /**
     * Lower-cases, splits on underscores, capitalises each non-empty part and joins with spaces:
     * RED_SAND_HILLS becomes Red Sand Hills, and doubled underscores leave no empty words.
     */
    private static String prettify(String enumName) {
        String[] parts = enumName.toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (!p.isEmpty())
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        return sb.toString().trim();
    }

    /**
     * Sends a literal text component whose § codes set the text colour; a null player is ignored.
     */
    private static void msg(ServerPlayer p, String s) {
        if (p != null) p.m_213846_(Component.m_237113_(s));
    }
}
