package com.alvidor.client.gui;

import com.alvidor.client.MapClientCache;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Faction territory layer for the world map: each grid cell is painted with the
 * faction of the nearest settlement within its influence radius, baked into a
 * texture with dark seams between territories. A second, animated layer of noise
 * frames covers CAT_LON territory.
 *
 * <p>Textures are only rebuilt when their cache key changes.
 */
public final class MapTerritoryLayer {

    public static final int GRID = 160; // grid cells per side
    public static final int PX = 4;     // texture pixels per cell → 640²
    public static final int TEX = GRID * PX;

    /** Dark seam drawn on the right/bottom edge of a cell that borders another territory. */
    private static final int SEAM = 0xB0100C06;

    /** Tint of the player's own territory when relations are shown. */
    private static final int OWN_TINT = 0x9046D060;

    private static final int NOISE_FRAMES = 6;
    /**
     * A frame lasts 120 ms, so the six frames loop every 720 ms.
     */
    private static final long NOISE_FRAME_MS = 120;

    private record Paint(int color, WorldFaction faction, boolean own) {}

    // ── Territory layer ──
    private static List<Paint> palette = List.of();
    /**
     * Indexes into palette; grid and palette are replaced together in ensureGrid and must stay in
     * step.
     */
    private static int[] grid; // cell → palette index; -1 = unclaimed
    private static Object gridKey;
    private static DynamicTexture tex;
    private static final ResourceLocation TEX_RL = new ResourceLocation("alvidor", "map_territory_layer");
    private static Object texKey;

    // ── Animated noise layer ──
    private static DynamicTexture[] noise;
    private static final ResourceLocation[] NOISE_RL = new ResourceLocation[NOISE_FRAMES];
    private static Object noiseKey;

    /** {@code isolate} value meaning "show every territory". */
    public static final int NO_ISOLATE = Integer.MIN_VALUE;

    static {
        for (int i = 0; i < NOISE_FRAMES; i++) NOISE_RL[i] = new ResourceLocation("alvidor", "map_steel_noise_" + i);
    }

    /** A settlement seeding territory at world position (x, z). */
    public record Site(int x, int z, MapViewState.Look look) {}

    /**
     * Returns the territory texture id, repainting only when the grid, relation mode, relation
     * data version or isolate colour changes.
     */
    public static ResourceLocation territory(int ox, int oz, int size, List<Site> cities, List<Site> villages,
                                             boolean relations, int isolate) {
        ensureGrid(ox, oz, size, cities, villages);
        if (relations) MapClientCache.request(4);
        // With relations off the version is fixed at 0, so relation updates do not force a
        // repaint.
        Object key = List.of(gridKey, relations, relations ? MapClientCache.repsVersion() : 0, isolate);
        if (tex != null && key.equals(texKey)) return TEX_RL;
        texKey = key;

        NativeImage img = new NativeImage(TEX, TEX, true);
        int[] fill = new int[palette.size()];
        for (int i = 0; i < fill.length; i++)
            fill[i] = (isolate == Integer.MIN_VALUE || palette.get(i).color() == isolate) ? colorFor(palette.get(i), relations) : 0;
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                int p = grid[gz * GRID + gx];
                int col = p < 0 ? 0 : fill[p];
                // Only compare with the right and lower neighbour; the seam is the last pixel column/row.
                int right = gx + 1 < GRID ? grid[gz * GRID + gx + 1] : p;
                int down = gz + 1 < GRID ? grid[(gz + 1) * GRID + gx] : p;
                // Seams only go on a painted cell bordering a different claimed cell; a border
                // with unclaimed land gets none.
                boolean seamR = col != 0 && right != p && right >= 0;
                boolean seamD = col != 0 && down != p && down >= 0;
                for (int ty = 0; ty < PX; ty++) {
                    for (int tx = 0; tx < PX; tx++) {
                        boolean seam = (seamR && tx == PX - 1) || (seamD && ty == PX - 1);
                        img.m_84988_(gx * PX + tx, gz * PX + ty, abgr(seam ? SEAM : col));
                    }
                }
            }
        }
        // Reusing the texture keeps TEX_RL pointing at the same registered id.
        tex = upload(tex, TEX_RL, img);
        return TEX_RL;
    }

    // ── Animated noise layer ──────────────────────────────────

    /** Noise over CAT_LON territory; returns the frame for the current time. */
    public static ResourceLocation steelNoise(int ox, int oz, int size, List<Site> cities, List<Site> villages) {
        ensureGrid(ox, oz, size, cities, villages);
        // Noise depends only on the grid, so relation or isolate changes never rebake it.
        if (noise == null || !Objects.equals(noiseKey, gridKey)) {
            noiseKey = gridKey;
            // Existing frames are refilled in place so their registered ids stay valid.
            DynamicTexture[] frames = noise != null ? noise : new DynamicTexture[NOISE_FRAMES];
            for (int f = 0; f < NOISE_FRAMES; f++)
                frames[f] = upload(frames[f], NOISE_RL[f], bakeNoise(f));
            noise = frames;
        }
        // At 1000 ms: 1000 / 120 = 8, and 8 % 6 picks frame 2.
        return NOISE_RL[(int) ((System.currentTimeMillis() / NOISE_FRAME_MS) % NOISE_FRAMES)];
    }

    /** Reuses an existing texture if there is one, otherwise registers a new one under {@code rl}. */
    private static DynamicTexture upload(DynamicTexture old, ResourceLocation rl, NativeImage img) {
        if (old != null) { old.m_117988_(img); old.m_117985_(); return old; }
        DynamicTexture t = new DynamicTexture(img);
        Minecraft.m_91087_().m_91097_().m_118495_(rl, t);
        return t;
    }

    /** ARGB → the ABGR layout NativeImage expects. */
    private static int abgr(int argb) {
        if (argb == 0) return 0;
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        // Red and blue swap places; alpha and green stay: 0xAARRGGBB becomes 0xAABBGGRR.
        return a << 24 | b << 16 | g << 8 | r;
    }

    /** Rebuilds the cell grid and palette only when the view or the places changed. */
    private static void ensureGrid(int ox, int oz, int size, List<Site> cities, List<Site> villages) {
        // List.of compares element by element, so the key matches only when origin, size, places
        // version and both site counts are all equal.
        Object key = List.of(ox, oz, size, MapViewState.placesVersion(), cities.size(), villages.size());
        if (grid != null && key.equals(gridKey)) return;
        gridKey = key;
        int[] g = new int[GRID * GRID];
        Arrays.fill(g, -1);
        double[] best = new double[GRID * GRID];
        Arrays.fill(best, Double.MAX_VALUE);
        List<Paint> pal = new ArrayList<>();
        // For example, a 3200-block view gives 20 blocks per cell.
        double cell = size / (double) GRID; // world blocks per cell
        // Cities go first; as best only improves on a strictly smaller value, a city keeps a cell
        // that a village ties.
        fill(g, best, pal, cell, ox, oz, cities, 900);
        fill(g, best, pal, cell, ox, oz, villages, 300);
        grid = g;
        palette = pal;
    }

    private static void fill(int[] g, double[] best, List<Paint> pal, double cell, int ox, int oz, List<Site> sites, int influence) {
        // Influence 900 at 20 blocks per cell gives 46 cells; the extra cell covers a site lying
        // off its cell's centre.
        int reach = (int) Math.ceil(influence / cell) + 1; // only scan the influence bounding box
        double inflSq = (double) influence * influence;
        for (Site s : sites) {
            MapViewState.Look look = s.look();
            if (look.faction() == null) continue; // no faction → no colour
            // Player-held sites use the place's own colour, other sites their faction's colour;
            // equal Paints share one palette index.
            Paint paint = new Paint(look.faction() == WorldFaction.PLAYER_HELD ? look.color() : look.faction().color, look.faction(), look.own());
            int idx = pal.indexOf(paint);
            if (idx < 0) { idx = pal.size(); pal.add(paint); }
            // Sites outside the view still claim cells within reach, as the scan bounds are
            // clamped to the grid.
            int gcx = (int) ((s.x() - ox) / cell), gcz = (int) ((s.z() - oz) / cell);
            for (int gz = Math.max(0, gcz - reach); gz <= Math.min(GRID - 1, gcz + reach); gz++)
                for (int gx = Math.max(0, gcx - reach); gx <= Math.min(GRID - 1, gcx + reach); gx++) {
                    double wx = ox + (gx + 0.5) * cell, wz = oz + (gz + 0.5) * cell;
                    double dx = wx - s.x(), dz = wz - s.z();
                    double d2 = dx * dx + dz * dz;
                    if (d2 > inflSq) continue;
                    // Squared ratio to the site's radius: a village at half its radius scores 0.25
                    // and beats a city at 0.6 of its radius, which scores 0.36.
                    double sc = d2 / inflSq; // distance relative to this site's influence radius
                    int i = gz * GRID + gx;
                    if (sc < best[i]) { best[i] = sc; g[i] = idx; }
                }
        }
    }

    /** One legend entry per distinct territory colour. */
    public record Legend(int key, WorldFaction faction, boolean own, int swatch) {}

    public static List<Legend> legend(boolean relations) {
        List<Legend> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Paint p : palette) {
            // Legend is one entry per colour; a later Paint with the same colour is dropped even
            // if its faction or ownership differs.
            if (!seen.add(p.color())) continue;
            out.add(new Legend(p.color(), p.faction(), p.own(), TabStyle.opaque(colorFor(p, relations))));
        }
        // Own territory sorts first (false before true), then by faction display name.
        out.sort(Comparator.comparing((Legend l) -> !l.own()).thenComparing(l -> l.faction().displayName));
        return out;
    }

    /** Fill colour of a territory: its own colour, or a relation tint when relations are shown. */
    private static int colorFor(Paint p, boolean relations) {
        // Fixed translucent alpha over the boosted map colour.
        if (!relations) return 0x72000000 | MapMarkerRender.mapDisplayColor(p.color() & 0xFFFFFF);
        if (p.own()) return OWN_TINT;
        // Another player's held territory stays transparent in relation mode.
        if (p.faction() == WorldFaction.PLAYER_HELD) return 0;
        return MapClientCache.relationTintFor(p.faction().toFactionId());
    }

    /** One noise frame: 2×2 pixel blocks over every CAT_LON cell. */
    private static NativeImage bakeNoise(int frame) {
        NativeImage img = new NativeImage(TEX, TEX, true);
        int cell = 2;
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                int p = grid[gz * GRID + gx];
                if (p < 0 || palette.get(p).faction() != WorldFaction.CAT_LON) continue;
                // 2×2 blocks on a 4-pixel cell give four independently coloured blocks per cell.
                for (int ty = 0; ty < PX; ty += cell) {
                    for (int tx = 0; tx < PX; tx += cell) {
                        int x = gx * PX + tx;
                        int y = gz * PX + ty;
                        int col = SteelRingClient.noiseColor(frame, x, y, gz * GRID + gx);
                        // Colour 0 leaves the block unpainted.
                        if (col == 0) continue;
                        for (int dy = 0; dy < cell; dy++)
                            for (int dx = 0; dx < cell; dx++)
                                img.m_84988_(x + dx, y + dy, abgr(col));
                    }
                }
            }
        }
        return img;
    }
}
