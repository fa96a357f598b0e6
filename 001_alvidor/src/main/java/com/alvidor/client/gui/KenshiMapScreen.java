/*
 * Draws a pannable, zoomable world map panel and handles the mouse and keys for it. On init the
 * screen loads the synced map texture and sidecar pins, asks the server for settlement data and
 * copies the continent frame from MapProjection. Render keeps retrying the load until a usable
 * texture exists. Each frame it then rebuilds one shared image-to-screen transform (imgX0, imgY0,
 * dw, dh), which every marker pass and input handler reads through sx/sy and wx/wz. Zoom level and
 * three layer toggles choose which pins, overlays and labels appear. Static pick fields let
 * another screen open the map, receive a clicked town's name and get control back.
 */
package com.alvidor.client.gui;

import com.alvidor.client.MapClientCache;
import com.alvidor.client.MapProjection;
import com.alvidor.client.MapSidecar;
import com.alvidor.client.gui.tabs.KenshiTabbedScreen;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.BeaconMarkerPacket;
import com.alvidor.network.DiplomacyDataPacket;
import com.alvidor.network.DiplomacyRequestPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PatrolMarkerPacket;
import com.alvidor.network.WorldMapMarkersPacket;
import com.alvidor.worldgen.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * World map screen: the map pans and zooms under the cursor and shows
 * settlements, raids, sieges, patrols, beacons, the waypoint and the player.
 */
public final class KenshiMapScreen extends Screen {

    /**
     * Shared colours. FRAME also draws the raid-march arrow, active chip borders and the mystery
     * "?" glyph.
     */
    private static final int SAND   = 0xFFD8C497;
    private static final int AMBER  = 0xFFE8C474;
    private static final int FRAME  = 0xFFE7A83C;

    /**
     * Drawn in place of the map only when a texture location exists but reports a non-positive
     * width.
     */
    private String status = "";

    // --- the map ---
    private int imgW, imgH;
    /**
     * loaded needs texture 0 present with a positive width; fileMissing means texture 0 has no
     * location yet; hasBorders records whether texture 1 exists.
     */
    private boolean loaded, hasBorders, fileMissing;
    /**
     * Time of the last reload attempt, which tryReload uses to throttle polling.
     */
    private long lastReloadCheck;
    /**
     * The sidecar the pin lists were last built from. It is compared by reference, so the lists
     * are rebuilt only when MapSidecar.of hands back a different object.
     */
    private MapSidecar parsedFrom;

    // continent frame in block coords, synced from MapProjection in init
    private int ox;
    private int oz;
    /**
     * Used as a divisor in sx/sy and wx/wz. It holds the continent size until init replaces it
     * with the projection's span.
     */
    private int size = WorldScale.CONTINENT_SIZE;

    // pan/zoom: scroll zooms into what the cursor points at (up to 12x),
    // drag to look around
    private static final double MAX_ZOOM = 12.0;
    // LOD thresholds: city names appear first, then villages
    private static final double CITY_ZOOM = 1.6, VILLAGE_ZOOM = 2.6;
    /**
     * At zoom 1 the whole image fits the panel, and the scroll handler keeps zoom within [1,
     * MAX_ZOOM]. Pan is the image centre's pixel offset from the panel centre, clamped in
     * computeTransform.
     */
    private double zoom = 1.0;
    private double panX, panY;

    /**
     * A pin's label, its block x/z and its colour.
     */
    private record Marker(String name, int x, int z, int color) {}
    /**
     * Rebuilt by loadSidecar. Cities and villages also feed the territory sites built in
     * ensureSites.
     */
    private final List<Marker> biomes = new ArrayList<>();
    private final List<Marker> factions = new ArrayList<>();
    private final List<Marker> cities = new ArrayList<>();
    private final List<Marker> specials = new ArrayList<>();
    private final List<Marker> villages = new ArrayList<>();

    public KenshiMapScreen() {
        super(Component.m_237113_("Kenshi Map"));
    }

    /** Non-null while the map was opened to pick a target town: LMB on a town
     * hands its name to the callback, then returns to the caller's screen.
     * One slot: the most recent caller wins. */
    private static Consumer<String> pickTarget;
    private static Screen pickReturnTo;
    /**
     * The callback and return screen are stored before the tabbed screen opens on its map tab, so
     * the map already sees pickTarget when it draws the hint and handles clicks. A second call
     * overwrites both slots.
     */
    public static void openForTargetPick(Screen back, Consumer<String> onPick) {
        pickTarget = onPick; pickReturnTo = back;
        Minecraft.m_91087_().m_91152_(
                new KenshiTabbedScreen(KenshiTabbedScreen.Tab.MAP));
    }
    /** Clears the pick context; also called when the screen is removed. */
    public static void cancelTargetPick() { pickTarget = null; pickReturnTo = null; }

    @Override
    protected void m_7856_() {
        // The texture is loaded before the sidecar, so loaded and fileMissing are set before the
        // first render.
        loadMap();
        loadSidecar();
        // Also records the current city-colour version, so drawHoverCard can tell when to ask
        // again.
        requestSettlements();
        // The frame is re-read on every init and then used by every coordinate conversion.
        ox = MapProjection.originX();
        oz = MapProjection.originZ();
        size = MapProjection.spanBlocks();
    }

    /** The map texture is synced from the server; until it arrives this is
        retried while the screen is open. */
    private void loadMap() {
        Class<MapClientCache> cache = MapClientCache.class;
        // Index 0 is the base map; render draws index 1 as the borders overlay.
        var rl = MapClientCache.texture(0);
        // A null location means the texture has not arrived yet. fileMissing makes render show the
        // satellite wait screen.
        if (rl == null) { fileMissing = true; return; }
        fileMissing = false;
        imgW = MapClientCache.texW(0);
        imgH = MapClientCache.texH(0);
        // A location whose width is zero leaves loaded false, so render keeps retrying and shows
        // the status line meanwhile.
        loaded = imgW > 0;
        hasBorders = MapClientCache.texture(1) != null;
    }

    private void loadSidecar() {
        var sc = MapSidecar.of(MapClientCache.sidecar());
        // Same sidecar object as last time: the lists are already current.
        if (sc == parsedFrom) return;
        parsedFrom = sc;
        // All five lists are cleared first, so a new sidecar replaces the pins instead of adding
        // to them.
        biomes.clear(); factions.clear(); cities.clear(); specials.clear(); villages.clear();
        for (MapSidecar.Pin p : sc.biomes()) biomes.add(new Marker(p.name(), p.x(), p.z(), p.color()));
        for (MapSidecar.Pin p : sc.factions()) factions.add(new Marker(p.name(), p.x(), p.z(), p.color()));
        for (MapSidecar.Pin p : sc.cities()) cities.add(new Marker(p.name(), p.x(), p.z(), p.color()));
        // Special sites ignore the pin's own colour and always use one fixed label colour.
        for (MapSidecar.Pin p : sc.specials()) specials.add(new Marker(p.name(), p.x(), p.z(), 0xFFFFD070));
        // Villages with an empty name are labelled "Outpost".
        for (MapSidecar.Pin p : sc.villages()) villages.add(new Marker(p.name().isEmpty() ? "Outpost" : p.name(), p.x(), p.z(), p.color()));
    }

    private void tryReload() {
        // Polling stops once loaded. From then on loadMap and loadSidecar run only from init.
        if (loaded) return;
        long now = System.currentTimeMillis();
        if (now - lastReloadCheck < 500) return; // check at most 2 times/sec
        // The timestamp is stored before loading, so a failed attempt still waits the full 500 ms
        // before the next one.
        lastReloadCheck = now;
        loadMap();
        loadSidecar();
    }

    /** 0..1 saw-tooth phase. */
    private static float phase(long periodMs) {
        // Clock modulo period, divided by period. For example, with a period of 2200 and a clock
        // value of 3300 the phase is 1100 / 2200 = 0.5.
        return (float) (Util.m_137550_() % periodMs) / periodMs;
    }

    private static float pulse(long periodMs) {
        // smooth 0..1..0 for glows that should breathe, not blink
        return (float) ((1 - Math.cos(phase(periodMs) * Math.PI * 2)) * 0.5);
    }

    /**
     * Expanding ring that fades out as it grows, restarting every 2.2 s.
     */
    private static void pulseRing(GuiGraphics g, int cx, int cy, int rMin, int rMax, int rgb) {
        // Radius grows linearly from rMin to rMax while alpha falls as 150·(1-t)². For rMin 7,
        // rMax 20 and t = 0.5 this gives r = 13 and alpha = 37.
        float t = phase(2200);
        int r = (int) (rMin + (rMax - rMin) * t);
        int a = (int) (150 * (1 - t) * (1 - t));
        // Near the end of each cycle (about t > 0.82) the alpha truncates to 4 or less, and the
        // ring is skipped entirely.
        if (a <= 4) return;
        // The computed alpha replaces whatever top byte rgb carried.
        int col = (a << 24) | (rgb & 0xFFFFFF);
        // Stepping d across the whole diameter and plotting on both axes fills the steep parts of
        // the circle that a single-axis sweep would leave gapped.
        for (int d = -r; d <= r; d++) {
            int o = (int) Math.round(Math.sqrt(Math.max(0, r * r - d * d)));
            g.m_280509_(cx + d, cy - o, cx + d + 1, cy - o + 1, col);
            g.m_280509_(cx + d, cy + o, cx + d + 1, cy + o + 1, col);
            g.m_280509_(cx - o, cy + d, cx - o + 1, cy + d + 1, col);
            g.m_280509_(cx + o, cy + d, cx + o + 1, cy + d + 1, col);
        }
    }

    /** Waiting screen while the map texture hasn't arrived: a radar box with a
     * sweeping line, blinking blips and a cycling status line. */
    private void renderSatellite(GuiGraphics g) {
        long t = System.currentTimeMillis();
        // The radar box is 180×120 and centred on the screen; L and T are its top-left corner.
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        int W = 180, H = 120, L = cx - W / 2, T = cy - H / 2;

        // frame + dark screen + grid
        g.m_280509_(L - 3, T - 3, L + W + 3, T + H + 3, FRAME);
        g.m_280509_(L, T, L + W, T + H, 0xFF0B0A07);
        // The grid has a line every 20 px in both directions, including the far edges.
        for (int gx = L; gx <= L + W; gx += 20) g.m_280509_(gx, T, gx + 1, T + H, 0x2240C080);
        for (int gy = T; gy <= T + H; gy += 20) g.m_280509_(L, gy, L + W, gy + 1, 0x2240C080);

        // sweep line moving back and forth with a trail behind it
        double s = (Math.sin(t / 650.0) * 0.5 + 0.5);
        // The sign of cos matches the direction in which the sine is moving, so the trail is drawn
        // on the side the line is moving away from.
        double v = Math.cos(t / 650.0);
        // s runs from 0 to 1 and maps to x positions across the box, leaving room for the 2 px
        // line.
        int sx = L + (int) (s * (W - 2));
        if (v >= 0) g.m_280509_(Math.max(L, sx - 12), T, sx, T + H, 0x308CF06E);
        else g.m_280509_(sx + 2, T, Math.min(L + W, sx + 14), T + H, 0x308CF06E);
        g.m_280509_(sx, T, sx + 2, T + H, 0xCC9CF07E);

        // Blip positions are offsets inside the box.
        int[][] blips = {{30, 28}, {120, 40}, {70, 80}, {150, 95}, {45, 104}, {100, 64}};
        for (int i = 0; i < blips.length; i++)
            if ((t / 350 + i * 2) % 5 < 2) {
                int px = L + blips[i][0], py = T + blips[i][1];
                g.m_280509_(px - 1, py - 1, px + 2, py + 2, 0xFFB9F0A0);
            }

        // title with animated dots, phase text cycling every 1.5 s
        int dots = (int) ((t / 400) % 4);
        String d = "...".substring(0, dots);
        g.m_280137_(this.f_96547_, "§l" + I18n.m_118938_("alvidor.gui.map.satellite") + d, cx, T - 24, AMBER);
        String[] ph = {I18n.m_118938_("alvidor.gui.map.phase1"),
                       I18n.m_118938_("alvidor.gui.map.phase2"),
                       I18n.m_118938_("alvidor.gui.map.phase3"),
                       I18n.m_118938_("alvidor.gui.map.phase4")};
        // The phase text advances every 1500 ms and wraps after the fourth entry.
        g.m_280137_(this.f_96547_, ph[(int) ((t / 1500) % ph.length)] + d, cx, T + H + 12, 0xFFB59A63);
    }

    // panel rect + the current transform (computed at the start of render()).
    // screen = imgX0 + (block - ox) / size * dw; the image fits the panel at
    // zoom 1 and pan is clamped so it never leaves the panel
    private int pX0, pY0, pX1, pY1;
    private double imgX0, imgY0, dw, dh;

    /**
     * Example: on a 400×300 screen the panel spans x 26..374 and y 32..278 (348×246). A 640×640
     * image gives baseScale = min(0.544, 0.384) = 0.384. At zoom 1, dw = 246, so horizontal pan is
     * locked to 0. At zoom 2, dw = 492, so panX may range ±72 and panY ±123.
     */
    private void computeTransform() {
        int margin = 26, top = 32, bottom = 22; // bottom leaves room for the hint line
        pX0 = margin;
        pY0 = top;
        pX1 = this.f_96543_ - margin;
        pY1 = this.f_96544_ - bottom;
        double availW = pX1 - pX0, availH = pY1 - pY0;
        // Every caller runs this only with loaded true, so the width divisor is positive.
        double baseScale = Math.min(availW / imgW, availH / imgH);
        double scale = baseScale * zoom;
        dw = imgW * scale;
        dh = imgH * scale;
        // clamp pan: only allowed where the image is bigger than the panel
        double maxPanX = Math.max(0, (dw - availW) / 2), maxPanY = Math.max(0, (dh - availH) / 2);
        // Clamping here, every time the transform is rebuilt, undoes any drag or zoom correction
        // that would pull the image edge inside the panel.
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        // The image is centred on the panel centre, shifted by the pan.
        double cx = (pX0 + pX1) / 2.0 + panX, cy = (pY0 + pY1) / 2.0 + panY;
        imgX0 = cx - dw / 2;
        imgY0 = cy - dh / 2;
    }

    /**
     * Block to screen: the offset from the continent origin, as a fraction of size, scaled by the
     * drawn width. With ox 0, size 8000, imgX0 100 and dw 400, block 2000 lands at x 200. wx(200)
     * maps it back to 2000.
     */
    private int sx(int bx) { return (int) Math.round(imgX0 + (double) (bx - ox) / size * dw); }
    private int sy(int bz) { return (int) Math.round(imgY0 + (double) (bz - oz) / size * dh); }
    private double wx(double screenX) { return ox + (screenX - imgX0) / dw * size; }
    private double wz(double screenY) { return oz + (screenY - imgY0) / dh * size; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // A translucent wash over the whole screen, under everything drawn after it.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0140D04);
        // outside the mapped world: scan-lines and a blinking "no signal" notice
        if (!MiniMapHud.inMappedWorld(f_96541_)) {
            String msg = I18n.m_118938_("alvidor.hud.map_no_signal");
            String hint = I18n.m_118938_("alvidor.hud.map_no_signal_hint");
            // t advances every 90 ms. Adding it to the row index makes the bright and dim bands
            // scroll.
            long t = System.currentTimeMillis() / 90;
            for (int i = 0; i < this.f_96544_; i += 3) {
                int shade = ((i + t) % 7 < 3) ? 0x10FFFFFF : 0x06FFFFFF;
                g.m_280509_(0, i, this.f_96543_, i + 1, shade);
            }
            g.m_280137_(this.f_96547_, msg, this.f_96543_ / 2, this.f_96544_ / 2 - 10,
                    System.currentTimeMillis() % 1200 < 800 ? 0xFFCC4433 : 0xFF6A3028);
            g.m_280137_(this.f_96547_, hint, this.f_96543_ / 2, this.f_96544_ / 2 + 6, 0xFF8A7A58);
            // The superclass render still runs before each early return, so its widgets keep
            // drawing.
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        if (!loaded) {
            // Throttled to two attempts per second; loaded is checked again afterwards because the
            // attempt may have succeeded.
            tryReload();
            if (!loaded) {
                // map not ready: the satellite wait-screen while no texture has
                // arrived, otherwise the status line
                if (fileMissing) renderSatellite(g);
                else g.m_280137_(this.f_96547_, this.status, this.f_96543_ / 2, this.f_96544_ / 2, AMBER);
                super.m_88315_(g, mouseX, mouseY, partialTick);
                return;
            }
        }
        // Recomputed each frame so size, zoom and pan changes are applied before any sx/sy call
        // below.
        computeTransform();

        // panel backing + frame
        g.m_280509_(pX0 - 2, pY0 - 2, pX1 + 2, pY1 + 2, 0xFF141210);
        g.m_280637_(pX0 - 2, pY0 - 2, pX1 - pX0 + 4, pY1 - pY0 + 4, FRAME);
        UiScale.scissor(g, pX0, pY0, pX1, pY1);
        ResourceLocation mapRl = MapClientCache.texture(0);
        // The whole imgW×imgH texture is stretched to the dw×dh rectangle. The int casts drop
        // fractional pixels.
        if (mapRl != null) g.m_280411_(mapRl, (int) imgX0, (int) imgY0, (int) dw, (int) dh, 0, 0, imgW, imgH, imgW, imgH);

        // Blending is enabled for the translucent overlays that follow.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // faction territory regions for the factions / relations layers
        if (layerFactions || layerRelations) renderTerritoryGrid(g);
        // faction names in capitals over their territory
        if (layerFactions || layerRelations) for (Marker m : factions) {
            int x = sx(m.x), y = sy(m.z);
            // The test used throughout: a label or pin is drawn only if its anchor pixel lies
            // inside the panel.
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                String label = m.name.toUpperCase();
                int w = this.f_96547_.m_92895_(label);
                g.m_280056_(this.f_96547_, label, x - w / 2, y - 4, 0xFF000000 | MapMarkerRender.mapDisplayColor(m.color), true);
            }
        }
        if (SteelRingClient.active()) renderSteelNoise(g);
        // zoomed in (and zones off): settlements; otherwise borders + biome names
        if (zoom >= CITY_ZOOM && !layerZones) {
            if (zoom >= VILLAGE_ZOOM) {
                // each village gets a dotted line to its nearest city
                for (Marker m : villages) {
                    // Linear scan for the closest city by squared distance. The squares are taken
                    // in long.
                    Marker nearest = null; long bestD = Long.MAX_VALUE;
                    for (Marker c : cities) {
                        long dx = c.x - m.x, dz = c.z - m.z;
                        long d = dx * dx + dz * dz;
                        if (d < bestD) { bestD = d; nearest = c; }
                    }
                    // Without any cities there is no line to draw.
                    if (nearest == null) continue;
                    int x0 = sx(m.x), y0 = sy(m.z), x1 = sx(nearest.x), y1 = sy(nearest.z);
                    // The connecting line is drawn if either end is on the panel.
                    if ((x0 >= pX0 && x0 <= pX1 && y0 >= pY0 && y0 <= pY1) ||
                            (x1 >= pX0 && x1 <= pX1 && y1 >= pY0 && y1 <= pY1))
                        thinLine(g, x0, y0, x1, y1, 0x40C8B478);
                }
                for (Marker m : villages) {
                    int x = sx(m.x), y = sy(m.z);
                    if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                        // look gives the colour and relation tier to draw for this position, given
                        // the sidecar colour.
                        WorldMapMarkersState.Look look = WorldMapMarkersState.look(m.x, m.z, m.color);
                        FactionManager.RelationTier fTier = look.tier();
                        MapMarkerRender.settlementPin(g, x, y, look.color(), false, fTier, true);
                        int w = this.f_96547_.m_92895_(m.name);
                        g.m_280056_(this.f_96547_, m.name, x - w / 2, y - 10,
                                MapMarkerRender.labelColorFor(fTier, 0xA0DCC8A0), true);
                    }
                }
            }
            for (Marker m : specials) {
                int x = sx(m.x), y = sy(m.z);
                // Special labels sit just right of the point rather than centred on it.
                if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) g.m_280056_(this.f_96547_, m.name, x - 2, y - 4, m.color, true);
            }
            for (Marker m : cities) {
                int x = sx(m.x), y = sy(m.z);
                if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                    WorldMapMarkersState.Look look = WorldMapMarkersState.look(m.x, m.z, m.color);
                    FactionManager.RelationTier fTier = look.tier();
                    MapMarkerRender.settlementPin(g, x, y, look.color(), true, fTier, true);
                    // Seized cities get a glitched name drawn in red instead of the tier colour.
                    boolean seized = SteelRingClient.seized(m.name);
                    String label = seized ? SteelRingClient.glitch(m.name) : m.name;
                    int w = this.f_96547_.m_92895_(label);
                    // A dark 12 px plate sits behind the city label.
                    g.m_280509_(x - w / 2 - 2, y - 16, x + w / 2 + 2, y - 4, 0x90000000);
                    g.m_280056_(this.f_96547_, label, x - w / 2, y - 15, seized ? 0xFFE3122B : MapMarkerRender.labelColorFor(fTier, 0xFFF4E6BE), true);
                }
            }
        } else {
            // The border overlay is drawn only once texture 1 has a location.
            ResourceLocation brl = MapClientCache.texture(1);
            if (brl != null) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                g.m_280411_(brl, (int) imgX0, (int) imgY0, (int) dw, (int) dh, 0, 0, imgW, imgH, imgW, imgH);
            }
            for (Marker m : biomes) {
                int x = sx(m.x), y = sy(m.z);
                if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) centered(g, m.name, x, y, 0xFF000000 | m.color);
            }
        }

        // beacon markers: diamond + name plate
        for (BeaconMarkerPacket.M m : BeaconMarkers.get()) {
            int x = sx(m.x()), y = sy(m.z());
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                diamond(g, x, y, 4, 0xFF14100A);
                diamond(g, x, y, 3, m.color());
                // A light centre pixel on top of the beacon's coloured diamond.
                g.m_280509_(x - 1, y - 1, x + 1, y + 1, 0xC0FFFFFF);
                int w = this.f_96547_.m_92895_(m.name());
                g.m_280509_(x - w / 2 - 2, y - 16, x + w / 2 + 2, y - 4, 0x90000000);
                g.m_280056_(this.f_96547_, m.name(), x - w / 2, y - 15, 0xFFDFF6FF, true);
            }
        }

        // the player's own raid march: arrow from the marching party to the target
        if (RaidMapState.hasMarch) {
            // March coordinates are truncated to whole blocks. The arrow is drawn even when its
            // ends are off the panel; only the label is checked.
            int mx = sx((int) RaidMapState.marchX), my = sy((int) RaidMapState.marchZ);
            int tx = sx((int) RaidMapState.targetX), ty = sy((int) RaidMapState.targetZ);
            drawArrow(g, mx, my, tx, ty, FRAME);
            diamond(g, mx, my, 3, 0xFF0A0A0A);
            diamond(g, mx, my, 2, FRAME);
            if (!RaidMapState.label.isEmpty() && mx >= pX0 && mx <= pX1 && my >= pY0 && my <= pY1)
                centered(g, RaidMapState.label, mx, my - 10, 0xFFFFE0A0);
        }
        // agents returning from a raid
        for (double[] a : RaidMapState.returningAgents) {
            // Each entry holds x at index 0 and z at index 1.
            int x = sx((int) a[0]), y = sy((int) a[1]);
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                diamond(g, x, y, 2, 0xFF0A0A0A);
                diamond(g, x, y, 1, 0xFF66CC66);
            }
        }

        // sieges: a fixed ring plus a pulsing one
        int siegePulse = 3;
        for (WorldMapMarkersPacket.Siege s : WorldMapMarkersState.sieges()) {
            int x = sx(s.cx()), y = sy(s.cz());
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                // A static ring at radius 9, plus a ring growing from 7 to 20 px.
                ring(g, x, y, 6 + siegePulse, 0xFFE04430);
                pulseRing(g, x, y, 7, 20, 0xE04430);
            }
        }

        // raids: arrow from origin to target, or rings while settling
        for (WorldMapMarkersPacket.Raid r : WorldMapMarkersState.raids()) {
            int fx = sx(r.fromX()), fy = sy(r.fromZ());
            int tx = sx(r.toX()), ty = sy(r.toZ());
            int col = 0xFF000000 | r.color();
            // A settling raid is drawn as rings at its origin. Captures add a second ring and a
            // wider pulse.
            if (r.settling()) {
                ring(g, fx, fy, 5 + siegePulse, col);
                if (r.capture()) ring(g, fx, fy, 8 + siegePulse, col);
                pulseRing(g, fx, fy, 6, r.capture() ? 22 : 16, col);
                diamond(g, fx, fy, r.capture() ? 3 : 2, col);
            } else {
                // A raid on the move is an arrow from origin to target, with a dark outline
                // diamond under the origin marker.
                drawArrow(g, fx, fy, tx, ty, col);
                diamond(g, fx, fy, 3, 0xFF0A0A0A);
                diamond(g, fx, fy, r.capture() ? 3 : 2, col);
                if (r.capture()) ring(g, fx, fy, 5, col);
            }
            // The label sits higher while settling so it clears the rings.
            if (fx >= pX0 && fx <= pX1 && fy >= pY0 && fy <= pY1)
                centered(g, r.label(), fx, fy - (r.settling() ? 14 : 10), col);
        }

        // patrols: bigger diamond while live
        for (PatrolMarkerPacket.M m : PatrolMarkers.get()) {
            int x = sx(m.x()), y = sy(m.z());
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                // The outline diamond is always one step larger than the coloured one.
                diamond(g, x, y, m.live() ? 3 : 2, 0xFF0A0A0A);
                diamond(g, x, y, m.live() ? 2 : 1, 0xFF000000 | m.color());
            }
        }

        // mystery blip: an unknown location shown as "?"
        int[] myst = WorldMapMarkersState.mystery();
        // null means there is no mystery blip to show.
        if (myst != null) {
            int mx0 = sx(myst[0]), my0 = sy(myst[1]);
            if (mx0 >= pX0 && mx0 <= pX1 && my0 >= pY0 && my0 <= pY1) {
                String q = "?";
                int qw = this.f_96547_.m_92895_(q);
                g.m_280509_(mx0 - qw / 2 - 2, my0 - 6, mx0 + qw / 2 + 2, my0 + 5, 0xB0141210);
                g.m_280056_(this.f_96547_, q, mx0 - qw / 2, my0 - 4, FRAME, true);
            }
        }

        // waypoint: pinned to the panel edge (towards it from the centre) when off-panel
        if (WaypointMarker.isSet()) {
            int wpx = sx((int) WaypointMarker.x()), wpy = sy((int) WaypointMarker.z());
            // The panel centre, used as the origin of the clamping ray.
            int cxp = (pX0 + pX1) / 2, cyp = (pY0 + pY1) / 2;
            // The pulse ring stays at the true position; only the pin is moved to the edge.
            pulseRing(g, wpx, wpy, 5, 14, 0xFF3C9E);
            int reach = 7; // keeps the pin sprite inside the panel
            int bxL = pX0 + reach, bxR = pX1 - reach, byT = pY0 + reach, byB = pY1 - reach;
            // If off-panel, the centre-to-waypoint vector is scaled so it ends on the inset box.
            // Example: centre x 200 and inset right edge 367 give a half-width of 167. A waypoint
            // at dx 500 on the centre row gets k = 0.334 and lands at x 367.
            if (wpx < bxL || wpx > bxR || wpy < byT || wpy > byB) {
                double ddx = wpx - cxp, ddy = wpy - cyp;
                // A zero delta on an axis gives MAX_VALUE, so that axis never limits k.
                double kx = ddx != 0 ? (bxR - bxL) / 2d / Math.abs(ddx) : Double.MAX_VALUE;
                double ky = ddy != 0 ? (byB - byT) / 2d / Math.abs(ddy) : Double.MAX_VALUE;
                double k = Math.min(kx, ky);
                wpx = cxp + (int) (ddx * k);
                wpy = cyp + (int) (ddy * k);
            }
            MapMarkerRender.waypointPin(g, wpx, wpy, 0xFFFF3C9E);
        }
        // the player arrow, rotated by yaw
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        // The player arrow shows only while the config option allows it and the player is inside
        // the panel.
        if (pl != null && KenshiClientConfig.mapShowPlayer) {
            int x = sx((int) pl.m_20185_()), y = sy((int) pl.m_20189_());
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) MapMarkerRender.playerArrow(g, x, y, pl.m_146908_(), 0xFF2EC4E6);
        }

        g.m_280618_();
        // layer toggles in the panel's top-left corner
        drawLayerChip(g, pX0 + 4, pY0 + 4, I18n.m_118938_("alvidor.gui.map.zones"), layerZones, mouseX, mouseY);
        drawLayerChip(g, pX0 + 56, pY0 + 4, I18n.m_118938_("alvidor.gui.map.factions"), layerFactions, mouseX, mouseY);
        drawLayerChip(g, pX0 + 122, pY0 + 4, I18n.m_118938_("alvidor.gui.map.relations"), layerRelations, mouseX, mouseY);
        // info card for the settlement under the cursor
        drawHoverCard(g, mouseX, mouseY);
        // pick mode: hint at the top
        if (pickTarget != null) {
            String hint = I18n.m_118938_("alvidor.gui.map.pick_hint");
            int hw = this.f_96547_.m_92895_(hint) + 10, hx = (this.f_96543_ - hw) / 2, hy = pY0 + 4;
            TabStyle.drawBox(g, hx, hy, hw, 14, 0xFF2A1C08, 0xFFD4A840);
            g.m_280056_(this.f_96547_, hint, hx + 5, hy + 3, 0xFFFFD070, false);
        }
        g.m_280137_(this.f_96547_, "scroll = zoom · drag = pan · RMB = mark point · RMB drag = clear · M/ESC = close", this.f_96543_ / 2, this.f_96544_ - 14, 0xFFB59A63);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Clears the pick context whenever this screen is removed.
     */
    @Override
    public void m_7861_() {
        cancelTargetPick();
        super.m_7861_();
    }

    /** Settlement nearest to the cursor within the click radius; villages only at village zoom. */
    @Nullable
    private DiplomacyDataPacket.SettlementDTO settlementAt(int mouseX, int mouseY) {
        // Returns null below city zoom, matching when settlement pins are drawn.
        if (!loaded || zoom < CITY_ZOOM) return null;
        DiplomacyDataPacket.SettlementDTO best = null;
        // 50 is about 7.07 px squared and the test is strict. An offset of 4,5 (41) is accepted;
        // 5,5 (50) is not.
        int bestD = 50; // the click radius (≈ 7 px), squared
        for (DiplomacyDataPacket.SettlementDTO st : DiplomacyState.settlements) {
            if (!st.town && zoom < VILLAGE_ZOOM) continue;
            int x = sx(st.cx), y = sy(st.cz);
            // Off-panel settlements are skipped, so hidden pins cannot be hovered or picked.
            if (x < pX0 || x > pX1 || y < pY0 || y > pY1) continue;
            int dx = x - mouseX, dy = y - mouseY, d = dx * dx + dy * dy;
            // On an exact tie in distance, a town replaces a village that was found earlier.
            if (d < bestD || (d == bestD && best != null && !best.town && st.town)) {
                bestD = d;
                best = st;
            }
        }
        return best;
    }

    /** Asks the server for settlement data; re-sent whenever the city colours change. */
    private int settlementsForCaptures = -1;
    /**
     * The version is stored before sending, so drawHoverCard sends at most one request per
     * colour-version change.
     */
    private void requestSettlements() {
        settlementsForCaptures = WorldMapMarkersState.cityColorsVersion();
        KenshiPackets.CHANNEL.sendToServer(new DiplomacyRequestPacket());
    }

    /** Small live card next to the cursor for the hovered settlement, drawn above everything else. */
    private void drawHoverCard(GuiGraphics g, int mouseX, int mouseY) {
        // Checked every frame; a changed city-colour version triggers a fresh settlement request.
        if (settlementsForCaptures != WorldMapMarkersState.cityColorsVersion()) requestSettlements();
        DiplomacyDataPacket.SettlementDTO st = settlementAt(mouseX, mouseY);
        if (st == null) return;
        // The pose-stack calls wrap the body in try/finally, so the closing call runs even if the
        // body throws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        try {
            drawHoverCardBody(g, mouseX, mouseY, st);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private void drawHoverCardBody(GuiGraphics g, int mouseX, int mouseY, DiplomacyDataPacket.SettlementDTO st) {
        Class<TabStyle> TS = TabStyle.class;
        // The owner colour is forced opaque before it goes to look. The live colour drawn later is
        // the divider line.
        WorldMapMarkersState.Look look = WorldMapMarkersState.look(st.cx, st.cz, 0xFF000000 | st.ownerColor);
        int live = 0xFF000000 | look.color();
        FactionManager.RelationTier tier = look.tier();
        List<String[]> rows = new ArrayList<>();
        // Each row is a label and a value, rendered later as one line of the card.
        rows.add(new String[]{I18n.m_118938_("alvidor.gui.map.card.owner"), st.ownerName});
        String kind = I18n.m_118938_(st.town ? "alvidor.gui.map.card.town" : "alvidor.gui.map.card.village");
        rows.add(new String[]{I18n.m_118938_("alvidor.gui.city.garrison"),
                SteelRingClient.army(st.factionName, st.guard, st.guardMax)});
        rows.add(new String[]{I18n.m_118938_("alvidor.gui.map.card.patrols"),
                st.patrol + "/" + st.patrolMax});
        rows.add(new String[]{I18n.m_118938_("alvidor.gui.map.card.leader"),
                st.leaderName.isEmpty() ? I18n.m_118938_("alvidor.gui.map.card.no_leader")
                        : st.leaderName + (st.leaderAlive ? "" : " \u2020")});
        // The yield row is added only when yield info exists for this city name.
        WorldMapMarkersPacket.CityYieldInfo yi = WorldMapMarkersState.yieldOf(st.name);
        if (yi != null) {
            rows.add(new String[]{I18n.m_118938_("alvidor.gui.map.card.yield"),
                    I18n.m_118938_(yi.resourceKey()) + " \u00b7 "
                            + I18n.m_118938_("alvidor.gui.map.card.per_day", yi.perDay())});
        }
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        if (pl != null) {
            // Horizontal straight-line distance to the player. For example, 1287 blocks is shown
            // as 1200.
            int d = (int) Math.sqrt(Math.pow(st.cx - pl.m_20185_(), 2) + Math.pow(st.cz - pl.m_20189_(), 2));
            // distance rounded down to 100 blocks
            rows.add(new String[]{I18n.m_118938_("alvidor.gui.map.card.distance"),
                    d / 100 * 100 + I18n.m_118938_("alvidor.gui.city.blocks")});
        }
        // siege or incoming raid within 200 blocks
        String event = "";
        // Siege takes priority; raids are checked only when no siege matched. The test is a
        // 200-block square on each axis, not a circle, and the last match wins.
        for (WorldMapMarkersPacket.Siege sg : WorldMapMarkersState.sieges()) {
            if (Math.abs(sg.cx() - st.cx) < 200 && Math.abs(sg.cz() - st.cz) < 200)
                event = I18n.m_118938_("alvidor.gui.map.card.siege");
        }
        if (event.isEmpty()) {
            for (WorldMapMarkersPacket.Raid r : WorldMapMarkersState.raids()) {
                if (Math.abs(r.toX() - st.cx) < 200 && Math.abs(r.toZ() - st.cz) < 200)
                    event = I18n.m_118938_("alvidor.gui.map.card.raid");
            }
        }
        int cw = 0;
        // Card width is the widest row: label width + 10 + value width.
        for (String[] r : rows) cw = Math.max(cw, this.f_96547_.m_92895_(r[0]) + 10 + this.f_96547_.m_92895_(r[1]));
        String title = SteelRingClient.glitch(st.name);
        // The title row is compared the same way, then 12 px of padding is added. For example, a
        // 60 px title and a 30 px kind give 100 + 12 = 112 if no row is wider.
        cw = Math.max(cw, this.f_96547_.m_92895_(title) + 10 + this.f_96547_.m_92895_(kind)) + 12;
        if (!event.isEmpty()) cw = Math.max(cw, this.f_96547_.m_92895_(event) + 12);
        // Height is a 16 px header, 11 px per row, 11 more for an event, and 8 px of padding. For
        // example, 5 rows with no event gives 79.
        int ch = 16 + rows.size() * 11 + (event.isEmpty() ? 0 : 11) + 8;
        // keep the card on screen
        int cx = mouseX + 12, cy = mouseY + 8;
        // The card flips to the cursor's left if it would pass the right edge. It is then pushed
        // up above the bottom edge and clamped to y ≥ 4.
        if (cx + cw > this.f_96543_ - 4) cx = mouseX - 12 - cw;
        if (cy + ch > this.f_96544_ - 4) cy = this.f_96544_ - 4 - ch;
        if (cy < 4) cy = 4;
        TabStyle.card(g, cx, cy, cw, ch);
        g.m_280056_(this.f_96547_, title, cx + 6, cy + 5,
                SteelRingClient.seized(st.name) ? 0xFFE3122B : MapMarkerRender.labelColorFor(tier, 0xFFFFE0A0), false);
        g.m_280056_(this.f_96547_, kind, cx + cw - 6 - this.f_96547_.m_92895_(kind), cy + 5, 0xFF8A7A58, false);
        // A divider line in the settlement's live colour separates the header from the rows.
        g.m_280509_(cx + 6, cy + 15, cx + cw - 6, cy + 16, live);
        int ry = cy + 20;
        for (String[] r : rows) {
            TabStyle.row(g, this.f_96547_, cx + 6, ry, cw - 12, r[0], r[1], 0xFFE8DFC8);
            ry += 11;
        }
        if (!event.isEmpty()) g.m_280056_(this.f_96547_, event, cx + 6, ry, 0xFFE0A800, false);
    }

    private static final int CONT_GRID = WorldScale.CONTINENT_GRID, CONT_SIZE = WorldScale.CONTINENT_SIZE;

    private List<MapTerritoryLayer.Site> citySites = List.of(), villageSites = List.of();
    private Object sitesFrom;
    /**
     * The site lists are rebuilt only when parsedFrom changes. While parsedFrom is null, they are
     * rebuilt on every call.
     */
    private void ensureSites() {
        if (sitesFrom == parsedFrom && sitesFrom != null) return;
        sitesFrom = parsedFrom;
        var c = new ArrayList<MapTerritoryLayer.Site>();
        var v = new ArrayList<MapTerritoryLayer.Site>();
        for (var m : cities) c.add(new MapTerritoryLayer.Site(m.x(), m.z(), m.color(), true));
        for (var m : villages) v.add(new MapTerritoryLayer.Site(m.x(), m.z(), m.color(), false));
        // Both lists are replaced whole rather than modified in place.
        citySites = c; villageSites = v;
    }
    /** Stretches a continent-sized overlay texture over the continent's screen rect. */
    private void blitContinent(GuiGraphics g, ResourceLocation rl) {
        // The continent corners are converted to screen space. min and abs keep the rectangle
        // valid whichever corner maps lower.
        int x0 = sx(ox), x1 = sx(ox + size), y0 = sy(oz), y1 = sy(oz + size);
        // The whole source is sampled as a tex×tex image.
        final int tex = 640;
        g.m_280411_(rl, Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0),
                0, 0, tex, tex, tex, tex);
    }

    /** Faction territory regions for the factions / relations layers. */
    private void renderTerritoryGrid(GuiGraphics g) {
        ensureSites();
        // The relations flag is passed through to select the territory variant.
        var rl = MapTerritoryLayer.territory(parsedFrom, ox, oz, size, citySites, villageSites, layerRelations);
        if (rl != null) blitContinent(g, rl);
    }

    /** Noise overlay across the continent while the steel ring is active. */
    private void renderSteelNoise(GuiGraphics g) {
        ensureSites();
        var rl = MapTerritoryLayer.steelNoise(parsedFrom, ox, oz, size, citySites, villageSites);
        if (rl != null) blitContinent(g, rl);
    }

    /** Dotted circle of radius r. */
    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // At least 12 dots, otherwise 4 per pixel of radius; r = 9 gives 36 dots.
        int steps = Math.max(12, r * 4);
        for (int i = 0; i < steps; i++) {
            double a = i * 2 * Math.PI / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    /** Marching arrow: dashed shaft + a filled head at the target. */
    private static void drawArrow(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // A dotted shaft, then a small diamond head at the target end.
        thinLine(g, x0, y0, x1, y1, col);
        diamond(g, x1, y1, 2, col);
    }

    /** Dotted hairline: one pixel every third step. */
    private static void thinLine(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        int dx = x1 - x0, dy = y1 - y0;
        // Steps follow the longer axis, and every third one is plotted using integer division.
        // From (0,0) to (9,3) the dots are (0,0), (3,1), (6,2), (9,3). A zero-length line draws
        // nothing.
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps == 0) return;
        for (int i = 0; i <= steps; i += 3) {
            int x = x0 + dx * i / steps, y = y0 + dy * i / steps;
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    /**
     * The press sets rmbDown, any right-button drag sets rmbDragged, and the release reads both.
     */
    private boolean rmbDown, rmbDragged; // RMB: click marks a point, drag clears the mark
    private boolean layerZones = false;
    /**
     * Factions and relations are never both on: turning one on in clickLayerChip turns the other
     * off.
     */
    private boolean layerFactions = false;
    private boolean layerRelations = false;
    private void drawLayerChip(GuiGraphics g, int x, int y, String label, boolean on, int mx, int my) {
        // A chip is its label width + 8 by 12 px. The hover shade applies only while the chip is
        // off.
        int w = f_96547_.m_92895_(label) + 8, h = 12;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        g.m_280509_(x, y, x + w, y + h, on ? 0xE03A2C14 : (hov ? 0xE0241C10 : 0xC0141008));
        g.m_280637_(x, y, w, h, on ? FRAME : 0xFF4A3820);
        g.m_280056_(f_96547_, label, x + 4, y + 2, on ? 0xFFFFE0A0 : 0xFF8A7A58, false);
    }
    /** Toggles the layer chip under the cursor; factions and relations exclude each other. */
    private boolean clickLayerChip(double mx, double my) {
        // Hit boxes must match the positions and widths drawLayerChip uses.
        int y = pY0 + 4, h = 12;
        if (my < y || my >= y + h) return false;
        int x1 = pX0 + 4, w1 = f_96547_.m_92895_(I18n.m_118938_("alvidor.gui.map.zones")) + 8;
        int x2 = pX0 + 56, w2 = f_96547_.m_92895_(I18n.m_118938_("alvidor.gui.map.factions")) + 8;
        int x3 = pX0 + 122, w3 = f_96547_.m_92895_(I18n.m_118938_("alvidor.gui.map.relations")) + 8;
        if (mx >= x1 && mx < x1 + w1) { layerZones = !layerZones; return true; }
        // Turning factions on turns relations off; turning it off leaves relations unchanged.
        if (mx >= x2 && mx < x2 + w2) { layerFactions = !layerFactions; if (layerFactions) layerRelations = false; return true; }
        if (mx >= x3 && mx < x3 + w3) { layerRelations = !layerRelations; if (layerRelations) layerFactions = false; return true; }
        return false;
    }


    private void centered(GuiGraphics g, String t, int x, int y, int col) {
        int w = f_96547_.m_92895_(t);
        // A translucent plate sized to the text, with the text centred on x.
        g.m_280509_(x - w / 2 - 2, y - 6, x + w / 2 + 2, y + 5, 0x88000000);
        g.m_280056_(f_96547_, t, x - w / 2, y - 4, col, true);
    }

    /** A filled rhombus of radius r. */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // Row half-width shrinks with |dy|: r = 2 gives rows 1, 3, 5, 3, 1 px wide.
            int hw = r - Math.abs(dy);
            g.m_280509_(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }

    private static final long PULSE_MS = 2200;
    private static final int HOVER_REACH = 7;

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // A chip click is handled first and consumes the click before pick mode or panning sees
        // it.
        if (btn == 0 && clickLayerChip(mx, my)) return true;
        // pick mode: LMB on a town hands it to the caller and returns there
        if (btn == 0 && pickTarget != null) {
            DiplomacyDataPacket.SettlementDTO st = settlementAt((int) mx, (int) my);
            // Only towns can be picked. A click on a village or empty map falls through to the
            // normal handling.
            if (st != null && st.town) {
                // The callback and return screen are copied before cancelTargetPick clears the
                // static slots. The callback then gets the town name, and the previous screen is
                // restored.
                Consumer<String> cb = pickTarget;
                Screen back = pickReturnTo;
                cancelTargetPick();
                UiFx.click();
                cb.accept(st.name);
                if (back != null) Minecraft.m_91087_().m_91152_(back);
                return true;
            }
        }
        // A right press only records state; the release decides whether to place or clear the
        // waypoint.
        if (btn == 1 && loaded) {
            rmbDown = true;
            rmbDragged = false;
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    /** Zooms around the cursor: the image point under it stays in place. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!loaded) return false;
        computeTransform();
        // Example with the panel centre at x 200: dw 246 at imgX0 77 with the cursor at 138.5
        // gives u = 0.25. After ×1.25, dw = 307.5 and the point sits at 123.1, so panX gains 15.4.
        // The next computeTransform clamps it back to 0, because 307.5 is still narrower than the
        // panel.
        double u = (mx - imgX0) / dw, v = (my - imgY0) / dh;
        // Each notch scales zoom by 1.25 in or 0.8 out, bounded to [1, MAX_ZOOM].
        zoom = Math.max(1.0, Math.min(MAX_ZOOM, zoom * (delta > 0 ? 1.25 : 0.8)));
        computeTransform();
        double cx = (pX0 + pX1) / 2.0, cy = (pY0 + pY1) / 2.0;
        panX += mx - (imgX0 + u * dw);
        panY += my - (imgY0 + v * dh);
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dragX, double dragY) {
        if (button == 1 && rmbDown) {
            rmbDragged = true;
            return true;
        }
        // A left drag pans by the raw pixel delta; computeTransform clamps it on the next frame.
        if (loaded && button == 0) {
            panX += dragX;
            panY += dragY;
            return true;
        }
        return super.m_7979_(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (button == 1 && rmbDown) {
            rmbDown = false;
            // A release outside the panel neither places nor clears a waypoint.
            boolean inPanel = mx >= pX0 && mx <= pX1 && my >= pY0 && my <= pY1;
            if (inPanel) {
                if (rmbDragged) WaypointMarker.remove();
                else {
                    // The transform is refreshed so wx/wz convert against the current pan and
                    // zoom.
                    computeTransform();
                    WaypointMarker.place(wx(mx), wz(my));
                }
            }
            rmbDragged = false;
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 77) { // M closes the map
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
