/*
 * Scatters ruin models over a grid of cells, one grid per theme. For each chunk, every cell whose
 * ruin could reach it is resolved once into a placement (centre, model, rotation, floor Y) and
 * cached. The part of that ruin inside the chunk is then drawn, sometimes with a loot chest. The
 * cache lets a ruin that spans several chunks land identically in each of them. Placement avoids
 * sea, biomes held by other themes, landmark sites, cities, roads and low ground.
 */
package com.alvidor.worldgen.landmark;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.feature.SafeGen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Руины россыпью по сетке клеток. Три темы: остатки бегемота в OBEDIENCE,
 * затопленная техника в FLOODLANDS и в остальных биомах — бетон, кости или
 * обломки по имени биома. Руины обходят площадки, города и дороги.
 */
final class RuinScatter {

    /**
     * {@code loot} — часть имени таблицы {@code chests/landmark_<loot><tier>}.
     */
    private record Theme(long salt, Set<KenshiBiomeType> biomes,
            Function<KenshiBiomeType, List<String>> models,
            int cell, double chance, int maxR,
            double sinkLo, double sinkHi, boolean wet,
            Function<List<String>, String> loot) {}

    private static final List<String> CONCRETE = List.of("ruin_5", "ruin_6", "ruin_7");
    private static final List<String> BONES = List.of("bone_leg");
    private static final List<String> JUNK = List.of("junk_sat",
            "ship_bit1", "ship_bit2", "ship_bit3", "ship_bit4", "ship_bit5");
    /** Повторы в списке задают вес моделей при выборе. */
    private static final List<String> BEHEMOTH = List.of("behemoth_arm_0",
            "behemoth_arm_1", "behemoth_arm_2", "behemoth_arm_3",
            "behemoth_arm_0", "behemoth_arm_1", "behemoth_arm_2",
            "behemoth_arm_0_lean", "behemoth_arm_1_lean", "behemoth_arm_2_lean",
            "behemoth_arm_3_lean",
            "behemoth_arm_0_fallen", "behemoth_arm_1_fallen",
            "behemoth_arm_2_fallen", "behemoth_arm_3_fallen",
            "behemoth_head_0", "behemoth_head_1",
            "behemoth_hull_0", "behemoth_hull_1");

    private static final List<String> FLOOD = List.of("processor",
            "flood_processor_2", "flood_processor_3", "flood_processor_4",
            "flood_structure_1", "flood_structure_2", "flood_structure_3",
            "flood_civ_wreck", "flood_tube", "flood_vent", "flood_nation_bit",
            "flood_dock_wreck", "flood_dock_piece",
            "flood_barge_1", "flood_barge_2",
            "flood_space_junk", "flood_comtower", "flood_girders");

    /**
     * Each theme sets a cell size and the share of cells that get a ruin. maxR is both the gap
     * kept from landmarks and how far beyond the chunk cells are scanned; the sink range is a
     * fraction of model height. The third theme has an empty biome set, which makes it the general
     * one.
     */
    private static final List<Theme> THEMES = List.of(
            new Theme(1095912787L,
                    EnumSet.of(KenshiBiomeType.OBEDIENCE),
                    b -> BEHEMOTH, 80, 0.85, 56, 0.15, 0.35, false,
                    t -> "tech"),
            new Theme(1179406148L,
                    EnumSet.of(KenshiBiomeType.FLOODLANDS),
                    b -> FLOOD, 110, 0.85, 60, 0.25, 0.5, true,
                    t -> "tech"),
            new Theme(1381322323L, EnumSet.noneOf(KenshiBiomeType.class),
                    RuinScatter::themeOf, 420, 0.55, 40, 0.0, 0.0, false,
                    t -> t == JUNK ? "tech" : t == BONES ? "relic" : "bandit"));

    private RuinScatter() { }

    /** Тема общей россыпи по имени биома: кости, обломки или бетон. */
    private static List<String> themeOf(KenshiBiomeType b) {
        String n = b.name();
        // The checks run in order, so a name matching both a bone rule and a junk rule gets bones.
        if (n.contains("BONE") || n.equals("LEVIATHAN_COAST") || n.equals("SKIMSANDS")) return BONES;
        if (n.contains("ASH") || n.contains("DEAD") || n.contains("IRON")
                || n.equals("SONOROUS_DARK") || n.equals("DREG") || n.contains("PITS")
                || n.equals("THE_HOOK")) return JUNK;
        return CONCRETE;
    }

    /**
     * Биом не для этой темы: у темы со своим списком — всё вне списка,
     * у общей — биомы, закреплённые за другими темами.
     */
    private static boolean ownedByOther(Theme t, KenshiBiomeType b) {
        // With the themes as listed, the general theme is kept out of OBEDIENCE and FLOODLANDS
        // only.
        if (!t.biomes().isEmpty()) return !t.biomes().contains(b);
        for (Theme o : THEMES)
            if (o != t && o.biomes().contains(b)) return true;
        return false;
    }

    static boolean draw(WorldGenLevel level, int chX, int chZ, long seed,
                        List<LandmarkSites.Site> landmarks) {
        boolean any = false;
        for (Theme t : THEMES) any |= draw(t, level, chX, chZ, seed, landmarks);
        return any;
    }

    /** Найденное место: куда и как ставить, общее для всех чанков что его видят. */
    private record Find(int cx, int cz, long h, List<String> theme,
                        VoxelModel model, int rot, int base) {}

    /**
     * Sentinel for empty cells; callers compare by identity, and because it is cached, an empty
     * cell is not searched again.
     */
    private static final Find NONE = new Find(0, 0, 0, List.of(), null, 0, 0);
    private static final Map<Long, Find> FINDS =
            new ConcurrentHashMap<>();
    private static final int TRIES = 6;

    /**
     * Место в клетке сетки. Считается один раз и кэшируется, чтобы все чанки,
     * которые накрывает руина, видели одно и то же.
     */
    private static Find pick(Theme t, WorldGenLevel level, int gx, int gz,
                             long seed, List<LandmarkSites.Site> landmarks) {
        long h0 = KenshiBiomeComputer.cellHash(seed ^ t.salt(), gx, gz);
        // Ранний отсев пустых клеток.
        if ((h0 & 0xFFFF) / 65535.0 >= t.chance()) return NONE;
        int cell = t.cell(), r = t.maxR();
        // The pad keeps spots off cell borders. Cell 80 gives pad 20, so cx falls in gx*80+20 to
        // gx*80+59; cell 420 gives pad 40 and a span of 340.
        int pad = Math.min(40, cell / 4);
        for (int a = 0; a < TRIES; a++) {
            // Up to six attempts, each with a new hash from h0 and the attempt index; the first
            // spot that passes every check wins.
            long h = a == 0 ? h0
                    : KenshiBiomeComputer.cellHash(h0, a, 0x7A11);
            int cx = gx * cell + pad + (int) (((h >>> 16) & 0xFFFF) % (cell - 2 * pad));
            int cz = gz * cell + pad + (int) (((h >>> 32) & 0xFFFF) % (cell - 2 * pad));
            KenshiBiomeType b = KenshiBiomeComputer.biomeAt(
                    0, WorldScale.ISLAND_SCALE, cx, cz);
            if (b.isSea() || ownedByOther(t, b)) continue;
            boolean nearLm = false;
            for (LandmarkSites.Site s : landmarks) {
                // The general theme keeps clear of a landmark's full reach, biome themes only of
                // its core plus 10. Either gap is widened by maxR and measured as a square
                // distance.
                int keep = t.biomes().isEmpty() ? s.landmark().reach() : s.landmark().core() + 10;
                if (Math.max(Math.abs(s.x() - cx), Math.abs(s.z() - cz)) < keep + r) {
                    nearLm = true; break;
                }
            }
            if (nearLm) continue;
            int y0 = DataLandmark.groundAt(cx, cz);
            // Wet themes accept ground from Y 51 up; the others need Y 64 or higher.
            if (y0 <= (t.wet() ? 50 : 63)) continue;
            List<String> theme = t.models().apply(b);
            // Bits 48 and up pick the model, so names repeated in a list come up more often; bits
            // 8-9 pick one of four rotations.
            VoxelModel model = VoxelModel.get(theme.get(
                    (int) Long.remainderUnsigned(h >>> 48, theme.size())));
            int rot = (int) ((h >>> 8) & 3);
            int w = model.w(rot), d = model.d(rot);
            // Центр, углы и середины краёв модели не должны попадать на город или дорогу.
            boolean blocked = false;
            for (int ix = -1; ix <= 1 && !blocked; ix++)
                for (int iz = -1; iz <= 1 && !blocked; iz++)
                    blocked = SafeGen.blockedByCityOrRoad(level,
                            cx + ix * (w / 2), cz + iz * (d / 2));
            if (blocked) continue;
            // Основание — по нижней трети высот под моделью, затем утопление.
            List<Integer> hs = new ArrayList<>();
            // Samples the footprint every max(4, longest side / 10) blocks, so a 60-wide model is
            // sampled every 6 blocks.
            int step = Math.max(4, Math.max(w, d) / 10);
            for (int x = cx - w / 2; x < cx + w / 2; x += step)
                for (int z = cz - d / 2; z < cz + d / 2; z += step)
                    hs.add(DataLandmark.groundAt(x, z));
            hs.sort(Integer::compare);
            double sink = t.sinkLo() + (t.sinkHi() - t.sinkLo())
                    * (((h >>> 40) & 0xFF) / 255.0);
            // Takes the value a third of the way up the sorted heights, so a few high samples
            // cannot lift the base. hs is empty only when the footprint is under 2 blocks wide or
            // deep.
            int base = hs.isEmpty() ? y0 : hs.get(hs.size() / 3);
            // Floor Y is base minus 2, minus 0-3 from bits 12-13, minus model height times sink.
            // For example, base 70, extra 1, height 20 and sink 0.25 give 70-2-1-5 = 62.
            int floorY = base - 2 - (int) ((h >>> 12) & 3) - (int) Math.round(model.sy * sink);
            return new Find(cx, cz, h, theme, model, rot, floorY);
        }
        return NONE;
    }

    private static boolean draw(Theme t, WorldGenLevel level, int chX,
                                int chZ, long seed, List<LandmarkSites.Site> landmarks) {
        int x0 = chX << 4, z0 = chZ << 4;
        int cell = t.cell(), r = t.maxR();
        boolean any = false;
        // Scans every cell within maxR of the chunk: x0 0, maxR 56 and cell 80 give gx from -1 to
        // 0.
        for (int gx = Math.floorDiv(x0 - r, cell); gx <= Math.floorDiv(x0 + 15 + r, cell); gx++)
            for (int gz = Math.floorDiv(z0 - r, cell); gz <= Math.floorDiv(z0 + 15 + r, cell); gz++) {
                int fgx = gx, fgz = gz;
                // The key mixes the seed, theme salt and cell. computeIfAbsent runs pick at most
                // once per key, so the level and landmark list of the first chunk to ask decide
                // the result for all later chunks.
                Find f = FINDS.computeIfAbsent(
                        KenshiBiomeComputer.cellHash(seed ^ t.salt(), gx, gz) ^ 0x46494E44L,
                        k -> pick(t, level, fgx, fgz, seed, landmarks));
                if (f == NONE) continue;
                int w = f.model().w(f.rot()), d = f.model().d(f.rot());
                if (!touches(chX, chZ, f.cx() - w / 2, f.cz() - d / 2, w, d)) continue;
                // The site carries the find's hash, so noise and chest seeds follow the find; it
                // has no landmark.
                LandmarkSites.Site site = new LandmarkSites.Site(null, f.cx(), f.cz(), f.base(), f.h());
                LandmarkCtx c = new LandmarkCtx(level, chX, chZ, site);
                f.model().draw(c, f.cx() - w / 2, f.base(), f.cz() - d / 2, f.rot(), 5);
                long h = f.h();
                // Примерно у трети руин — сундук сбоку от модели.
                if (((h >>> 20) & 0xFF) < 85) {
                    int tx = f.cx() + w / 2 + 2, tz = f.cz();
                    if (c.inChunk(tx, tz)) {
                        // One value in four of bits 28-29 gives the _common tier, the rest _junk,
                        // e.g. chests/landmark_tech_junk.
                        String tier = ((h >>> 28) & 3) == 0 ? "_common" : "_junk";
                        c.chest(tx, c.ground(tx, tz) + 1, tz,
                                new ResourceLocation("alvidor",
                                        "chests/landmark_" + t.loot().apply(f.theme()) + tier));
                    }
                }
                any |= c.wrote();
            }
        return any;
    }

    /**
     * Tests inclusive overlap of the footprint with the chunk's 16 columns per axis. Chunk 1 spans
     * 16-31, so a model at x0 30 with width 4 (30-33) touches it.
     */
    private static boolean touches(int chX, int chZ, int x0, int z0, int w, int d) {
        int cx0 = chX << 4, cz0 = chZ << 4;
        return x0 <= cx0 + 15 && x0 + w - 1 >= cx0
                && z0 <= cz0 + 15 && z0 + d - 1 >= cz0;
    }
}
