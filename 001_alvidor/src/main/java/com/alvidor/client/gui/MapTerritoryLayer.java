package com.alvidor.client.gui;

import com.alvidor.client.MapClientCache;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The map's faction territory background: every settlement paints its faction's
 * colour over the grid cells around it.
 *
 * The visible area is split into a {@link #GRID}×{@link #GRID} grid. A city
 * claims cells within 900 blocks, a village within 300; each cell goes to the
 * site with the lowest relative distance (distance² / reach²). Cells where two
 * sites meet get a dark seam. With the relations tint on, cells are coloured by
 * the local player's standing with the owning faction; otherwise by a translucent
 * shade of the faction's colour.
 *
 * Cat-lon cells can additionally be overlaid with an animated steel noise
 * ({@link #steelNoise}).
 */
public final class MapTerritoryLayer {

    /** The grid's cell count per side. */
    public static final int GRID = 160;
    /** Texture pixels per grid cell. */
    public static final int PX = 4;
    /** The texture's side in pixels. */
    public static final int TEX = GRID * PX;
    /** Seam between cells of different sites. */
    private static final int SEAM = 0xB0100C06;
    /** Tint for the player's own faction's cells when relations are shown. */
    private static final int OWN_TINT = 0x9046D060;

    /** Renders the territory for the given area; rebuilt only when its inputs change. */
    public static ResourceLocation territory(Object source, int x0, int z0, int blocks,
            List<Site> cities, List<Site> villages, boolean tint) {
        // The grid is ensured first because its key is part of the texture key below.
        ensureGrid(source, x0, z0, blocks, cities, villages);
        if (tint) MapClientCache.request(4);
        // The grid stores palette indices, so a relations change only recolours
        // the texture without rebuilding the grid.
        Object key = List.of(gridKey, tint, tint
                ? MapClientCache.repsVersion() : 0);
        // With the tint off the version slot stays 0, so relation updates never trigger a redraw.
        if (tex != null && key.equals(texKey)) return TEX_RL;
        texKey = key;

        NativeImage img = new NativeImage(TEX, TEX, true);
        // Colours are worked out once per palette entry, not once per cell.
        int[] fill = new int[palette.size()];
        for (int i = 0; i < fill.length; i++) fill[i] = colorFor(palette.get(i), tint);
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                int p = grid[gz * GRID + gx];
                // Empty cells (−1) stay fully transparent.
                int col = p < 0 ? 0 : fill[p];
                // A seam to a differently owned neighbour lands on the cell's last
                // pixel column/row.
                int right = gx + 1 < GRID ? grid[gz * GRID + gx + 1] : p;
                // On the last row or column the neighbour is the cell itself, so no seam is drawn
                // at the texture's edge.
                int down  = gz + 1 < GRID ? grid[(gz + 1) * GRID + gx] : p;
                // Seams are skipped on transparent cells (empty, or coloured 0 by colorFor) and
                // toward empty neighbours.
                boolean seamR = col != 0 && right != p && right >= 0;
                boolean seamD = col != 0 && down  != p && down  >= 0;
                for (int ty = 0; ty < PX; ty++) for (int tx = 0; tx < PX; tx++) {
                    // Each boundary is drawn once, on the left or upper cell. The cell on the
                    // other side draws no seam of its own.
                    boolean seam = (seamR && tx == PX - 1) || (seamD && ty == PX - 1);
                    img.m_84988_(gx * PX + tx, gz * PX + ty,
                            abgr(seam ? SEAM : col));
                }
            }
        }
        // After the first build the same texture is reused under TEX_RL.
        tex = upload(tex, TEX_RL, img);
        return TEX_RL;
    }

    /** The same grid's cat-lon cells wearing the steel noise
     *  ({@link SteelRingClient#noiseColor}), transparent elsewhere. All frames are
     *  baked when the grid changes; the current frame is picked by wall-clock time. */
    public static ResourceLocation steelNoise(Object source, int x0, int z0, int blocks,
            List<Site> cities, List<Site> villages) {
        ensureGrid(source, x0, z0, blocks, cities, villages);
        // The noise depends only on the grid, not on the tint.
        if (noise == null || !Objects.equals(noiseKey, gridKey)) {
            noiseKey = gridKey;
            // Existing frames are reused so each stays under its own location.
            DynamicTexture[] frames = noise != null ? noise : new DynamicTexture[NOISE_FRAMES];
            for (int f = 0; f < NOISE_FRAMES; f++) {
                frames[f] = upload(frames[f], NOISE_RL[f], bakeNoise(f));
            }
            noise = frames;
        }
        // With 6 frames of 120 ms the animation loops every 720 ms.
        return NOISE_RL[(int) (System.currentTimeMillis() / NOISE_FRAME_MS % NOISE_FRAMES)];
    }

    // ── base grid (lazy) ────────────────────────────────────────────────────

    private record Paint(int color, WorldFaction faction, boolean own) {}

    public record Site(int x, int z, int bakedColor, boolean town) {}

    /**
     * grid and palette are replaced together, because grid indices are valid only against the
     * palette from the same build.
     */
    private static int[] grid;                 // per cell: palette index, −1 empty
    private static List<Paint> palette = List.of();
    private static Object gridKey;
    private static DynamicTexture tex;
    private static final ResourceLocation TEX_RL =
            new ResourceLocation("alvidor", "map_territory_layer");
    private static Object texKey;
    /** Number of steel noise animation frames, each its own texture. */
    private static final int NOISE_FRAMES = 6;
    private static final long NOISE_FRAME_MS = 120; // time each frame is shown
    private static DynamicTexture[] noise;
    private static final ResourceLocation[] NOISE_RL = new ResourceLocation[NOISE_FRAMES];
    static {
        for (int i = 0; i < NOISE_FRAMES; i++) NOISE_RL[i] = new ResourceLocation(
                "alvidor", "map_steel_noise_" + i);
    }
    private static Object noiseKey;

    private static void ensureGrid(Object source, int x0, int z0, int blocks,
            List<Site> cities, List<Site> villages) {
        // The source counts by identity, not equality. Sites enter the key only through the two
        // list sizes and cityColorsVersion.
        Object key = List.of(System.identityHashCode(source), x0, z0, blocks,
                WorldMapMarkersState.cityColorsVersion(),
                cities.size(), villages.size());
        if (grid != null && key.equals(gridKey)) return;
        gridKey = key;

        int[] g = new int[GRID * GRID];
        Arrays.fill(g, -1);
        double[] best = new double[GRID * GRID];
        Arrays.fill(best, Double.MAX_VALUE);
        List<Paint> pal = new ArrayList<>();

        // For example, 3200 blocks over 160 cells gives 20 blocks per cell.
        double cell = blocks / (double) GRID; // world blocks per grid cell
        // Cities reach 900 blocks, villages 300.
        fill(g, best, pal, cell, x0, z0, cities, 900);
        // Villages run after cities, so a city keeps any tied cell. A village wins a cell only
        // with a lower relative score. For example, 150 blocks from a village scores 0.25, which
        // beats 600 blocks from a city at about 0.44.
        fill(g, best, pal, cell, x0, z0, villages, 300);

        grid = g;
        palette = pal;
    }

    /** Claims for each site the cells within {@code influence} blocks whose
     *  relative distance (d² / influence²) beats the best so far; on equal scores
     *  the earlier site keeps the cell. Sites without a faction claim nothing. */
    private static void fill(int[] g, double[] best, List<Paint> pal, double cell,
            int x0, int z0, List<Site> sites, int influence) {
        // The scan radius in cells has one spare for the truncated site cell. For example, 900
        // blocks at 20 blocks per cell gives 46.
        int reach = (int) Math.ceil(influence / cell) + 1;
        double inflSq = (double) influence * influence;
        for (Site s : sites) {
            WorldMapMarkersState.Look look = WorldMapMarkersState.look(s.x, s.z, s.bakedColor);
            if (look.faction() == null) continue; // unclaimed
            // Sites share a palette entry when faction, colour and own-flag match. Only
            // player-held sites carry their own colour.
            Paint paint = new Paint(look.faction() == WorldFaction.PLAYER_HELD
                                    ? look.color() : look.faction().color, look.faction(), look.own());
            int idx = pal.indexOf(paint);
            if (idx < 0) { idx = pal.size(); pal.add(paint); }
            // Sites outside the visible area still paint cells within reach, because the loop
            // bounds below clamp to the grid.
            int gcx = (int) ((s.x - x0) / cell);
            int gcz = (int) ((s.z - z0) / cell);
            for (int gz = Math.max(0, gcz - reach); gz <= Math.min(GRID - 1, gcz + reach); gz++) {
                for (int gx = Math.max(0, gcx - reach); gx <= Math.min(GRID - 1, gcx + reach); gx++) {
                    // Distance is measured to the cell's centre.
                    double wx = x0 + (gx + 0.5) * cell, wz = z0 + (gz + 0.5) * cell;
                    double dx = wx - s.x, dz = wz - s.z;
                    double d2 = dx * dx + dz * dz;
                    if (d2 > inflSq) continue; // beyond its reach
                    double sc = d2 / inflSq;   // 0 (the site) → 1 (the limit): lower wins
                    int i = gz * GRID + gx;
                    // The strict comparison lets the earlier site keep a tied cell.
                    if (sc < best[i]) { best[i] = sc; g[i] = idx; }
                }
            }
        }
    }

    // ── cell colours ─────────────────────────────────────────────────────────

    private static int colorFor(Paint p, boolean tint) {
        // Without relations: a translucent map display colour of the faction.
        // With relations: own faction, nothing for player-held land, otherwise
        // the relation tint of the faction.
        if (!tint) return 0x72000000 | MapMarkerRender.mapDisplayColor(p.color & 0xFFFFFF);
        // This is checked before PLAYER_HELD, so the player's own player-held land gets OWN_TINT.
        if (p.own) return OWN_TINT;
        if (p.faction == WorldFaction.PLAYER_HELD) return 0;
        return MapClientCache.relationTintFor(p.faction.toFactionId());
    }

    // ── steel noise overlay ──────────────────────────────────────────────────

    /** One frame of the steel overlay: frame {@code frame}'s noise over the
     *  cat-lon cells, transparent elsewhere. The noise is painted in 2×2 texel blocks. */
    private static NativeImage bakeNoise(int frame) {
        NativeImage img = new NativeImage(TEX, TEX, true);
        int cell = 2;
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                int p = grid[gz * GRID + gx];
                if (p < 0 || palette.get(p).faction != WorldFaction.CAT_LON) continue;
                // With 4-pixel cells and 2-pixel blocks each cell gets four noise blocks.
                for (int ty = 0; ty < PX; ty += cell) for (int tx = 0; tx < PX; tx += cell) {
                    int px = gx * PX + tx, py = gz * PX + ty;
                    int col = SteelRingClient.noiseColor(frame, px, py, gz * GRID + gx);
                    // A 0 from noiseColor leaves the block transparent.
                    if (col == 0) continue;
                    for (int dy = 0; dy < cell; dy++) for (int dx = 0; dx < cell; dx++) {
                        img.m_84988_(px + dx, py + dy, abgr(col));
                    }
                }
            }
        }
        return img;
    }

    // ── upload ────────────────────────────────────────────────────────────────

    private static DynamicTexture upload(DynamicTexture old, ResourceLocation rl, NativeImage img) {
        // Only the first build registers a texture. Later builds reuse it under the same location.
        if (old != null) { old.m_117988_(img); old.m_117985_(); return old; }
        DynamicTexture t = new DynamicTexture(img);
        Minecraft.m_91087_().m_91097_().m_118495_(rl, t);
        return t;
    }

    /** @return ABGR of {@code argb} — {@link NativeImage} takes its pixels in ABGR
     *         order, and {@code 0} stays {@code 0} so transparent cells stay transparent. */
    private static int abgr(int argb) {
        // For example, 0xFF112233 becomes 0xFF332211.
        if (argb == 0) return 0;
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
