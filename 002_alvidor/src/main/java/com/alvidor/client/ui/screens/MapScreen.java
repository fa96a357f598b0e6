package com.alvidor.client.ui.screens;

import com.alvidor.client.MapClientCache;
import com.alvidor.client.MapProjection;
import com.alvidor.client.MapSidecar;
import com.alvidor.client.gui.DiplomacyState;
import com.alvidor.client.gui.MapIcons;
import com.alvidor.client.gui.MapMarkerRender;
import com.alvidor.client.gui.MapTerritoryLayer;
import com.alvidor.client.gui.MapViewState;
import com.alvidor.client.gui.MiniMapHud;
import com.alvidor.client.gui.SteelRingClient;
import com.alvidor.client.gui.UiFx;
import com.alvidor.client.gui.WaypointMarker;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.DiplomacyDataPacket;
import com.alvidor.network.DiplomacyRequestPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.MapTeleportPacket;
import com.alvidor.network.MapViewPacket;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

import org.lwjgl.glfw.GLFW;

/**
 * The world map. It draws the same continent texture the mini-map uses, via
 * {@link com.alvidor.client.MapClientCache} / {@link MapProjection}.
 * <p>
 * Wheel zooms toward the cursor, dragging pans. Hovering a settlement shows
 * a card with its garrison. Right-clicking the map drops a waypoint.
 */
public final class MapScreen extends KWindow {

    private static final double MAX_ZOOM = 12.0;
    private static final double CITY_ZOOM = 1.6;
    private static final double VILLAGE_ZOOM = 2.6;
    private int imgW, imgH;
    private boolean loaded;
    private boolean hasBorders;
    private boolean fileMissing;
    private long lastReloadCheck;

    private String status = "";

    private record Marker(String name, int x, int z, int color) {}

    private int   ox, oz, size = WorldScale.CONTINENT_SIZE;
    private final List<Marker> biomes    = new ArrayList<>();
    private final List<Marker> factions  = new ArrayList<>();
    private final List<Marker> specials  = new ArrayList<>();
    /** Server-sent places, bucketed once per version — see {@link #syncPlaces}. */
    private List<MapViewPacket.Place> towns = List.of(), outposts = List.of(), camps = List.of(), beacons = List.of();
    private Set<Integer> knownFactionColors = Set.of();
    private int placesFrom = -1;
    /**
     * Buckets server-sent places by kind once per places version, and
     * collects the colours of every faction that owns a known place, so
     * faction labels can be limited to factions the player has met.
     */
    private void syncPlaces() {
        // The place lists are replaced rather than mutated, and placesFrom records the version
        // they were built from. ensureSites compares against placesFrom to know when its own sites
        // are stale.
        if (placesFrom == MapViewState.placesVersion()) return;
        placesFrom = MapViewState.placesVersion();
        List<MapViewPacket.Place> t = new ArrayList<>(), o = new ArrayList<>(),
                c = new ArrayList<>(), b = new ArrayList<>();
        Set<Integer> colors = new HashSet<>();
        WorldFaction[] vals = WorldFaction.values();
        for (MapViewPacket.Place p : MapViewState.places()) {
            // Kinds 0, 1 and 2 are towns, outposts and camps. Every other kind value is treated as
            // a beacon.
            switch (p.kind()) {
                case 0 -> t.add(p);
                case 1 -> o.add(p);
                case 2 -> c.add(p);
                default -> b.add(p);
            }
            // Faction indexes outside the enum range are skipped rather than indexed. Both the
            // current and the default colour are recorded with alpha stripped, because faction
            // markers are matched by their alpha-stripped colour, and either colour may appear on
            // a marker.
            if (p.faction() >= 0 && p.faction() < vals.length) {
                colors.add(vals[p.faction()].color & 0xFFFFFF);
                colors.add(vals[p.faction()].defaultColor & 0xFFFFFF);
            }
        }
        towns = t; outposts = o; camps = c; beacons = b;
        knownFactionColors = colors;
    }
    private double zoom = 1.0;
    private double panX, panY;     // screen-space pan relative to centred image

    private static final int W = 620, H = 310, SIDE = 150;

    public MapScreen() {
        super(Component.m_237115_("alvidor.group.map"), W, H, Groups.world(), 0);
    }

    private static final int    CONT_GRID = WorldScale.CONTINENT_GRID;
    private static final int    CONT_SIZE = WorldScale.CONTINENT_SIZE;
    /**
     * The town picker's completion hook: receives the picked town's name.
     * Static because the screen is freshly constructed on every open, so an
     * instance field would start {@code null} each time.
     */
    private static Consumer<String> pickTarget;
    private static Screen pickReturnTo;

    // ============================== picking ===================================

    /**
     * Opens the map so the player can pick a town; the town's name is handed
     * to {@code onPick} and the player is returned to {@code back}.
     */
    public static void openForTargetPick(Screen back, Consumer<String> onPick) {
        pickTarget = onPick;
        pickReturnTo = back;
        Minecraft.m_91087_().m_91152_(new MapScreen());
    }

    /** Clears a pending pick without answering it. */
    public static void cancelTargetPick() {
        pickTarget = null;
        pickReturnTo = null;
    }

    private MapSidecar parsedFrom;

    // ----- live layers ----------------------------------------------------
    /** Period of one pulse-ring beat. */
    private static final long PULSE_MS = 2200;
    /** Hover snapping reach, in screen pixels. */
    private static final int HOVER_REACH = 7;

    @Override
    protected void build() {
        pX0 = left + 8;
        pY0 = top + 18;
        // Leaves SIDE plus margins on the right for the side panel, which starts at pX1 + 5.
        pX1 = left + w - 7 - SIDE - 4;
        pY1 = top + h - 8;

        loadMap();
        loadSidecar();
        // Ask the server for the settlement list.
        requestSettlements();

        // The projection origin and span are read after loading, so the first frame already
        // converts with them.
        ox = MapProjection.originX();
        oz = MapProjection.originZ();
        size = MapProjection.spanBlocks();
    }

    // ---- loading -----------------------------------------------------------

    private void loadMap() {
        ResourceLocation rl = MapClientCache.texture(0);
        if (rl == null) {
            // No map texture yet: show the satellite placeholder and retry
            // from tryReload.
            fileMissing = true;
            return;
        }
        fileMissing = false;
        imgW = MapClientCache.texW(0);
        imgH = MapClientCache.texH(0);
        // The map counts as loaded only with a positive width. Until then, tryReload keeps
        // retrying.
        loaded = imgW > 0;
        hasBorders = MapClientCache.texture(1) != null;
    }

    private void loadSidecar() {
        MapSidecar sc = MapSidecar.of(MapClientCache.sidecar());
        // Parsing is skipped when the same sidecar object comes back. All three marker lists are
        // rebuilt together otherwise. Specials always get one gold colour, whatever their pin
        // colour.
        if (sc == parsedFrom) return;
        parsedFrom = sc;
        biomes.clear();
        factions.clear();
        specials.clear();
        for (MapSidecar.Pin p : sc.biomes())   biomes.add(new Marker(p.name(), p.x(), p.z(), p.color()));
        for (MapSidecar.Pin p : sc.factions()) factions.add(new Marker(p.name(), p.x(), p.z(), p.color()));
        for (MapSidecar.Pin p : sc.specials()) specials.add(new Marker(p.name(), p.x(), p.z(), 0xFFD8B040));
    }

    private void tryReload() {
        if (loaded) return;
        long now = System.currentTimeMillis();
        // While unloaded, reloads are tried at most once every 500 ms, even though rendering calls
        // this every frame.
        if (now - lastReloadCheck < 500) return;
        lastReloadCheck = now;
        loadMap();
        loadSidecar();
    }

    /** 0..1, looping. */
    private static float phase(long periodMs) {
        return (Util.m_137550_() % periodMs) / (float) periodMs;
    }

    private static float pulse(long periodMs) {
        return (float) ((1 - Math.cos(phase(periodMs) * Math.PI * 2)) * 0.5);
    }

    /** An expanding, fading ring — the "this is live" beat. */
    private static void pulseRing(GuiGraphics g, int cx, int cy, int rMin, int rMax, int rgb) {
        // Every pulse ring reads the same clock, so all rings on the map beat in step.
        float t = phase(PULSE_MS);          // 0..1 over one beat
        int   r = (int) (rMin + (rMax - rMin) * t);
        // Alpha falls off with the square of the remaining time, so the ring
        // stays visible for most of its growth and dissolves at the end.
        int   a = (int) (0x96 * (1 - t) * (1 - t));
        if (a <= 4) return;
        // Four-way symmetric circle, one pixel per step along each axis.
        int col = (a << 24) | (rgb & 0xFFFFFF);
        for (int d = -r; d <= r; d++) {
            // Each step of d plots one point in each of the four directions, so both steep and
            // flat parts of the circle get a pixel per step.
            int o = (int) Math.round(Math.sqrt(Math.max(0, r * r - d * d)));
            g.m_280509_(cx + d, cy - o, cx + d + 1, cy - o + 1, col);
            g.m_280509_(cx + d, cy + o, cx + d + 1, cy + o + 1, col);
            g.m_280509_(cx - o, cy + d, cx - o + 1, cy + d + 1, col);
            g.m_280509_(cx + o, cy + d, cx + o + 1, cy + d + 1, col);
        }
    }

    /**
     * The "loading" satellite screen: a plate with a moving scan line over a
     * grid, so the player knows the map is on its way rather than broken.
     * Drawn only when no map texture exists yet.
     */
    private void renderSatellite(GuiGraphics g) {
        long t = System.currentTimeMillis();
        int cx = (pX0 + pX1) / 2, cy = (pY0 + pY1) / 2;
        int bw = 180, bh = 120, bx0 = cx - bw / 2, by0 = cy - bh / 2;

        Ui.dark(g, bx0 - 1, by0 - 1, bw + 2, bh + 2);
        // Grid.
        for (int gx = bx0; gx <= bx0 + bw; gx += 20) {
            g.m_280509_(gx, by0, gx + 1, by0 + bh, 0x2240C080);
        }
        for (int gy = by0; gy <= by0 + bh; gy += 20) {
            g.m_280509_(bx0, gy, bx0 + bw, gy + 1, 0x2240C080);
        }
        // Scan line, sweeping left-right with a trailing shadow.
        double s = (Math.sin(t / 650.0) * 0.5 + 0.5);
        int sxp = bx0 + (int) (s * (bw - 2));
        // The shadow sits behind the line's direction of travel.
        boolean right = Math.cos(t / 650.0) >= 0;
        if (right) g.m_280509_(Math.max(bx0, sxp - 12), by0, sxp,     by0 + bh, 0x308CF06E);
        else       g.m_280509_(sxp + 2,                 by0, Math.min(bx0 + bw, sxp + 14), by0 + bh, 0x308CF06E);
        g.m_280509_(sxp, by0, sxp + 2, by0 + bh, 0xCC9CF07E);
        // "Acquiring" pips.
        int[][] blips = {{30, 28}, {120, 40}, {70, 80}, {150, 95}, {45, 104}, {100, 64}};
        for (int i = 0; i < blips.length; i++) {
            // Each pip is lit for 2 of every 5 steps of 350 ms. The i × 2 offset staggers the
            // pips.
            boolean on = ((t / 350 + i * 2) % 5) < 2;
            if (on) {
                int px = bx0 + blips[i][0], py = by0 + blips[i][1];
                g.m_280509_(px - 1, py - 1, px + 2, py + 2, 0xFFA8B774);
            }
        }
        // Caption with animated trailing dots and a cycling phase line.
        int dots = (int) ((t / 400) % 4);
        String d = "...".substring(0, dots);
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.map.satellite") + d,
                cx, by0 - 14, 0xFFF2E8CC);
        String[] ph = {
                I18n.m_118938_("alvidor.gui.map.phase1"),
                I18n.m_118938_("alvidor.gui.map.phase2"),
                I18n.m_118938_("alvidor.gui.map.phase3"),
                I18n.m_118938_("alvidor.gui.map.phase4")
        };
        g.m_280137_(f_96547_, ph[(int) ((t / 1500) % ph.length)] + d,
                cx, by0 + bh + 6, 0xFFB0A088);
    }

    // ---- projection --------------------------------------------------------

    private int pX0, pY0, pX1, pY1;                   // map panel on screen
    private double dw, dh, imgX0, imgY0;              // image placement on screen

    /**
     * Fits the whole image inside the panel at zoom 1, then scales it by zoom. The image size, pan
     * and image origin set here are what sx, sy, wx and wz read, so call this before any
     * world/screen conversion. It is only reached once imgW is above zero.
     */
    private void computeTransform() {
        double availW = pX1 - pX0, availH = pY1 - pY0;
        // Example: a 450 × 280 panel and a 640 × 640 image give a base scale of min(0.703, 0.4375)
        // = 0.4375, so the image is drawn 280 × 280.
        double baseScale = Math.min(availW / imgW, availH / imgH);
        double scale = baseScale * zoom;
        dw = imgW * scale;
        dh = imgH * scale;

        // Keep the map inside the view.
        double maxPanX = Math.max(0, (dw - availW) / 2);
        double maxPanY = Math.max(0, (dh - availH) / 2);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

        double cx = (pX0 + pX1) / 2.0 + panX;
        double cy = (pY0 + pY1) / 2.0 + panY;
        imgX0 = cx - dw / 2;
        imgY0 = cy - dh / 2;
    }

    /** World to screen. */
    private int sx(int worldX) {
        // The world offset from the origin, as a fraction of the span, times the drawn image size.
        // A point at ox + size / 2 lands on the image centre. The same span is used for both axes.
        return (int) Math.round(imgX0 + ((double) (worldX - ox) / size) * dw);
    }

    private int sy(int worldZ) {
        return (int) Math.round(imgY0 + ((double) (worldZ - oz) / size) * dh);
    }

    /** Screen to world, fractional. */
    private double wx(double screenX) {
        // Inverse of sx. Callers cast the result to int, which truncates toward zero, so
        // fractional negative coordinates move toward zero rather than down.
        return ox + (screenX - imgX0) / dw * size;
    }

    private double wz(double screenY) {
        return oz + (screenY - imgY0) / dh * size;
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void content(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.dark(g, pX0 - 1, pY0 - 1, pX1 - pX0 + 2, pY1 - pY0 + 2);
        Ui.dark(g, pX1 + 5, pY0 - 1, SIDE, pY1 - pY0 + 2);

        // Outside a mapped world there is nothing to show; say so instead.
        if (!MiniMapHud.inMappedWorld(f_96541_)) {
            String msg  = I18n.m_118938_("alvidor.hud.map_no_signal");
            String hint = I18n.m_118938_("alvidor.hud.map_no_signal_hint");
            int mcx = (pX0 + pX1) / 2, mcy = (pY0 + pY1) / 2;
            // A slow blink rather than a static line.
            int a = (System.currentTimeMillis() % 1200 < 800) ? 0xFFE06A52 : 0xFFE8745C;
            g.m_280137_(f_96547_, msg,  mcx, mcy - 10, a);
            g.m_280137_(f_96547_, hint, mcx, mcy + 6,  0xFFB0A088);
            return;
        }

        if (!loaded) {
            tryReload();
            if (!loaded) {
                if (fileMissing) {
                    renderSatellite(g);
                } else {
                    g.m_280137_(f_96547_, status, (pX0 + pX1) / 2, (pY0 + pY1) / 2, 0xFFF2E8CC);
                }
                return;
            }
        }
        computeTransform();

        // Everything drawn over the map is clipped to it — markers at the
        // edge of a zoomed-in view must not spill onto the panel.
        g.m_280588_(pX0, pY0, pX1, pY1);

        // 1. The continent photograph.
        ResourceLocation zrl = MapClientCache.texture(0);
        if (zrl != null) g.m_280411_(zrl, (int) imgX0, (int) imgY0, (int) dw, (int) dh,
                0.0F, 0.0F, imgW, imgH, imgW, imgH);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        syncPlaces();
        labels.clear();

        // Territory fill, by owner or by relation.
        if (layerFactions || layerRelations) renderTerritoryGrid(g);

        // Faction labels, name only. Non-admins only see factions that own a
        // known place.
        if (layerFactions || layerRelations) for (Marker m : factions) {
            // Admins see every faction label. Other players see only factions whose colour matches
            // the owner of a known place.
            if (!MapViewState.admin()
                    && !knownFactionColors.contains(m.color & 0xffffff)) continue;
            int x = sx(m.x), y = sy(m.z);
            if (x < pX0 || x > pX1 || y < pY0 || y > pY1) continue;
            String label = Names.of(m.name).toUpperCase();
            int w = f_96547_.m_92895_(label);
            if (!room(x - w / 2, y - 4, w, 9)) continue;
            g.m_280056_(f_96547_, label, x - w / 2, y - 4,
                    0xFF000000 | MapMarkerRender.mapDisplayColor(m.color), true);
        }

        // Steel Ring interference, only while the event is running.
        if (SteelRingClient.active()) renderSteelNoise(g);

        // 2. Settlements when zoomed in with zones off; otherwise the border
        //    overlay and biome names.
        if (zoom >= CITY_ZOOM && !layerZones) {
            if (zoom >= VILLAGE_ZOOM) {
                // Outposts, each with a guide line to its nearest town.
                for (MapViewPacket.Place m : outposts) {
                    MapViewPacket.Place nearest = null; long bestD = Long.MAX_VALUE;
                    for (MapViewPacket.Place c : towns) {
                        // Squared distances are kept in long, because squaring a gap of tens of
                        // thousands of blocks exceeds the int range.
                        long dx = c.x() - m.x(), dz = c.z() - m.z(), d = dx * dx + dz * dz;
                        if (d < bestD) { bestD = d; nearest = c; }
                    }
                    // With no towns known, outposts get no guide line.
                    if (nearest == null) continue;
                    int x0 = sx(m.x()), y0 = sy(m.z()), x1 = sx(nearest.x()), y1 = sy(nearest.z());
                    // A line is drawn when either end is visible; the clip cuts off the rest.
                    if (!inPanel(x0, y0) && !inPanel(x1, y1)) continue;
                    thinLine(g, x0, y0, x1, y1, 0x40C8B896);       // quiet trade-route line
                }
                String outpost = I18n.m_118938_("alvidor.gui.map.outpost");
                for (MapViewPacket.Place m : outposts) {
                    int x = sx(m.x()), y = sy(m.z());
                    if (!inPanel(x, y)) continue;
                    MapViewState.Look look = MapViewState.look(m);
                    MapIcons.place(g, (byte) 1, x, y,
                            MapMarkerRender.mapDisplayColor(look.color()), MapMarkerRender.outlineFor(look.tier()));
                    int w = f_96547_.m_92895_(outpost);
                    g.m_280056_(f_96547_, outpost, x - w / 2, y - 10,
                            MapMarkerRender.labelColorFor(look.tier(), 0xFFB0A088), true);
                }
            }

            for (Marker m : specials) {
                int x = sx(m.x), y = sy(m.z);
                if (!inPanel(x, y)) continue;
                g.m_280056_(f_96547_, m.name, x - 2, y - 4, m.color, true);
            }
            for (MapViewPacket.Place m : towns) {
                int x = sx(m.x()), y = sy(m.z());
                if (!inPanel(x, y)) continue;
                MapViewState.Look look = MapViewState.look(m);
                MapIcons.place(g, (byte) 0, x, y,
                        MapMarkerRender.mapDisplayColor(look.color()), MapMarkerRender.outlineFor(look.tier()));
                // A town seized by the Steel Ring shows a glitched name in
                // the alert colour the hover card uses.
                boolean seized = SteelRingClient.seized(m.name());
                String label = seized
                        ? SteelRingClient.glitch(Names.of(m.name()))
                        : Names.of(m.name());
                int w = f_96547_.m_92895_(label);
                // The town icon is already drawn; only the label is dropped when another label
                // holds its space.
                if (!room(x - w / 2 - 2, y - 16, w + 4, 12)) continue;
                g.m_280509_(x - w / 2 - 2, y - 16, x + w / 2 + 2, y - 4, 0x99100804);
                g.m_280056_(f_96547_, label,
                        x - w / 2, y - 15,
                        seized ? 0xFFE3122B
                               : MapMarkerRender.labelColorFor(look.tier(), 0xFFF2E8CC), true);
            }
        } else {
            ResourceLocation brl = MapClientCache.texture(1);
            if (brl != null) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                g.m_280411_(brl, (int) imgX0, (int) imgY0, (int) dw, (int) dh,
                        0.0F, 0.0F, imgW, imgH, imgW, imgH);
            }

            for (Marker m : biomes) {
                int x = sx(m.x), y = sy(m.z);
                if (x < pX0 || x > pX1 || y < pY0 || y > pY1) continue;
                centered(g, Names.of(m.name), x, y, 0xFF000000 | m.color);
            }
        }

        // 3. Beacons, with their labels.
        for (MapViewPacket.Place m : beacons) {
            int x = sx(m.x()), y = sy(m.z());
            if (!inPanel(x, y)) continue;
            // Beacon labels do not reserve space, so they can overlap other labels.
            MapIcons.place(g, (byte) 3, x, y, m.color(), 0);
            String bn = MapMarkerRender.beaconLabel(m);
            int w = f_96547_.m_92895_(bn);
            g.m_280509_(x - w / 2 - 2, y - 17, x + w / 2 + 2, y - 5, 0x99100804);
            g.m_280056_(f_96547_, bn, x - w / 2, y - 16,
                    MapMarkerRender.beaconLabelColor(m), true);
        }
        // 4. Camps.
        for (MapViewPacket.Place c : camps) {
            int x = sx(c.x()), y = sy(c.z());
            if (!inPanel(x, y)) continue;
            MapIcons.place(g, (byte) 2, x, y, c.color(), 0);
        }

        // 5. The player's own raid.
        MapViewPacket.MyRaid raid = MapViewState.myRaid();
        if (raid != null) {
            int mx = sx(raid.x()), my = sy(raid.z());
            drawArrow(g, mx, my, sx(raid.tx()), sy(raid.tz()), 0xFFD8B040);
            diamond(g, mx, my, 3, 0xFF120A05);
            diamond(g, mx, my, 2, 0xFFD8B040);
            if (!raid.label().isEmpty() && inPanel(mx, my)) {
                centered(g, raid.label(), mx, my - 10, 0xFFF2E8CC);
            }
        }
        // 6. Every siege, with a pulse ring.
        int siegePulse = 3;
        for (int[] s : MapViewState.sieges()) {
            int x = sx(s[0]), y = sy(s[1]);
            if (!inPanel(x, y)) continue;
            ring(g, x, y, 6 + siegePulse, 0xFFE06A52);
            pulseRing(g, x, y, 7, 20, 0xE06A52);
        }
        // 7. Tracked parties.
        for (MapViewPacket.Track t : MapViewState.tracks()) {
            drawTrack(g, t, siegePulse);
        }

        // 8. The mystery location, as a boxed question mark.
        int[] myst = MapViewState.mystery();
        if (myst != null) {
            int mx0 = sx(myst[0]), my0 = sy(myst[1]);
            if (mx0 >= pX0 && mx0 <= pX1 && my0 >= pY0 && my0 <= pY1) {
                String q = "?";
                int qw = f_96547_.m_92895_(q);
                g.m_280509_(mx0 - qw / 2 - 2, my0 - 6, mx0 + qw / 2 + 2, my0 + 5, 0x99100804);
                g.m_280056_(f_96547_, q, mx0 - qw / 2, my0 - 4, 0xFFD8B040, true);
            }
        }
        // 9. The waypoint, if set — pulsing ring so it is found at a glance.
        if (WaypointMarker.isSet()) {
            // The ring is drawn at the true position and is clipped away when that position is
            // outside the view. Only the pin below is pulled back to the edge.
            int wpx = sx((int) WaypointMarker.x());
            int wpy = sy((int) WaypointMarker.z());

            // The pin is clamped to the panel edge, along the line from the
            // panel centre, when it lies outside the current view.
            int cxp = (pX0 + pX1) / 2, cyp = (pY0 + pY1) / 2;
            pulseRing(g, wpx, wpy, 5, 14, 0xFF3C9E);
            // The map's own inset, so the marker never draws on the border.
            final int reach = HOVER_REACH;
            int bxL = pX0 + reach, bxR = pX1 - reach,
                byT = pY0 + reach, byB = pY1 - reach;
            if (wpx < bxL || wpx > bxR || wpy < byT || wpy > byB) {
                double ddx = wpx - cxp, ddy = wpy - cyp;
                // k is the factor that brings the offset from the panel centre onto the inset edge
                // on whichever axis is hit first. An axis with no offset can never limit it.
                // Example: centre x 300, inset half-width 220, waypoint at x 900: kx = 220 / 600 =
                // 0.367, so the pin lands at 300 + 220 = 520, the right edge, with its height
                // scaled by the same factor.
                double kx = ddx != 0 ? ((bxR - bxL) / 2.0) / Math.abs(ddx) : Double.MAX_VALUE;
                double ky = ddy != 0 ? ((byB - byT) / 2.0) / Math.abs(ddy) : Double.MAX_VALUE;
                double k  = Math.min(kx, ky);
                wpx = cxp + (int) (ddx * k);
                wpy = cyp + (int) (ddy * k);
            }
            MapMarkerRender.waypointPin(g, wpx, wpy, 0xFFFF3C9E);
        }

        // 10. The player arrow, if inside the panel.
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        if (pl != null && KenshiClientConfig.mapShowPlayer) {
            // Player coordinates are truncated toward zero before projection.
            int x = sx((int) pl.m_20185_()), y = sy((int) pl.m_20189_());
            if (x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1) {
                MapMarkerRender.playerArrow(g, x, y, pl.m_146908_(), 0xFF8DCDFF);
            }
        }

        // Closes the clip opened before the map layers. The chips, legend and side panel are drawn
        // after it, so they are not cut to the map rectangle.
        g.m_280618_();
        drawLayerChips(g, mouseX, mouseY);
        // The legend shows with either territory fill.
        if (layerFactions || layerRelations) drawLegend(g, mouseX, mouseY);
        side(g, mouseX, mouseY);
    }

    // ---- side panel --------------------------------------------------------

    @Override
    public void m_7861_() {
        // Leaving the map without picking a town cancels the pick.
        cancelTargetPick();
        super.m_7861_();
    }

    /**
     * The settlement under the cursor, if any. Only settlements whose marker
     * is drawn at the current zoom can be hovered.
     */
    @Nullable
    private DiplomacyDataPacket.SettlementDTO settlementAt(int mouseX, int mouseY) {
        // Settlements can be hovered at zoom 1.6 and above. Villages need 2.6, the same thresholds
        // at which the map draws them.
        if (!loaded || zoom < CITY_ZOOM) return null;
        DiplomacyDataPacket.SettlementDTO best = null;
        // Only markers within HOVER_REACH pixels count: 7² + 1 = 50, so squared distances up to 49
        // qualify.
        int bestD = HOVER_REACH * HOVER_REACH + 1;
        for (DiplomacyDataPacket.SettlementDTO st : DiplomacyState.settlements) {
            if (!st.town && zoom < VILLAGE_ZOOM) continue;   // villages only drawn at close zoom
            // Settlements with no matching server place are never hoverable. This also keeps
            // settlementCard's place lookup non-null.
            if (MapViewState.placeAt(st.cx, st.cz) == null) continue;
            int x = sx(st.cx), y = sy(st.cz);
            if (x < pX0 || x > pX1 || y < pY0 || y > pY1) continue;
            int dx = x - mouseX, dy = y - mouseY, d = dx * dx + dy * dy;
            // When distances tie, a town replaces a village already chosen. Otherwise the first
            // settlement found wins.
            if (d < bestD || (d == bestD && best != null && !best.town && st.town)) {
                bestD = d;
                best  = st;
            }
        }
        return best;
    }

    /** Places version the settlement list was last requested for; a change
     *  triggers a new request. */
    private int settlementsForCaptures = -1;
    private void requestSettlements() {
        settlementsForCaptures = MapViewState.placesVersion();
        KenshiPackets.CHANNEL.sendToServer(new DiplomacyRequestPacket());
    }

    private void side(GuiGraphics g, int mouseX, int mouseY) {
        // The settlement list is re-requested whenever the server's places version changes,
        // checked every frame the side panel draws.
        if (settlementsForCaptures != MapViewState.placesVersion()) {
            requestSettlements();
        }
        int x = pX1 + 10, y = pY0 + 3, cw = SIDE - 10;

        if (pickTarget != null) {
            y += Ui.para(g, Component.m_237115_("alvidor.gui.map.pick_hint"),
                    x, y, cw, 0xFFBEB840, true) + 6;
        }

        DiplomacyDataPacket.SettlementDTO st = settlementAt(mouseX, mouseY);
        if (st != null && MapViewState.placeAt(st.cx, st.cz) != null) {
            settlementCard(g, x, y, cw, st);
            return;
        }
        // Admins can hover tracked parties for their details.
        if (MapViewState.admin()) {
            MapViewPacket.Track t = trackAt(mouseX, mouseY);
            if (t != null) {
                trackCard(g, x, y, cw, t);
                return;
            }
        }

        Ui.textLit(g, Component.m_237115_("alvidor.map.legend"), x, y, 0xFFF2E8CC);
        y += 12;
        legendRow(g, x, y, "alvidor.map.legend.town", Tok.MAP_NEUTRAL, 0);
        y += 11;
        legendRow(g, x, y, "alvidor.map.legend.squad", Tok.MAP_NEUTRAL, 1);
        y += 11;
        legendRow(g, x, y, "alvidor.map.legend.ally", Tok.MAP_ALLY, 0);
        y += 11;
        legendRow(g, x, y, "alvidor.map.legend.enemy", Tok.MAP_ENEMY, 0);
        y += 11;
        legendRow(g, x, y, "alvidor.map.legend.you", Tok.MAP_PLAYER, 2);

        y += 16;
        // The hint block is anchored to the bottom: four rows of 14 pixels, with the last row used
        // only for admins.
        y = pY1 - 4 - 56;                             // bottom-anchored block
        KeyHint.draw(g, x, y, List.of(
                KeyHint.p(Component.m_237115_("alvidor.key.wheel"),
                        "alvidor.hint.zoom")), 0xFFE6DCC3, true);
        y += 14;
        KeyHint.draw(g, x, y, List.of(
                KeyHint.p(KeyHint.lmb(),
                        "alvidor.hint.pan")), 0xFFE6DCC3, true);
        y += 14;
        KeyHint.draw(g, x, y, List.of(
                KeyHint.p(KeyHint.rmb(),
                        "alvidor.hint.waypoint")), 0xFFE6DCC3, true);
        y += 14;
        if (MapViewState.admin()) KeyHint.draw(g, x, y, List.of(
                KeyHint.p(Component.m_237113_("Alt+").m_7220_(KeyHint.lmb()),
                        "alvidor.hint.teleport")), 0xFFE6DCC3, true);
    }

    /** Icon key — the same marker the map draws, beside its meaning. */
    private void legendRow(GuiGraphics g, int x, int y, String key, int col, int shape) {
        if (shape == 0) {
            g.m_280509_(x, y + 2, x + 5, y + 7, 0xFF120A05);
            g.m_280509_(x + 1, y + 3, x + 4, y + 6, col);
        } else if (shape == 1) {
            diamond(g, x + 2, y + 4, 3, 0xFF120A05);
            diamond(g, x + 2, y + 4, 2, col);
        } else {
            // The player arrow
            MapMarkerRender.playerArrowSmall(g, x + 2, y + 4, 180.0F, col);
        }
        Ui.textLit(g, Component.m_237115_(key), x + 9, y, 0xFFE6DCC3);
    }

    /** The hover card — settlement identity, garrison and inbound threats. */
    private void settlementCard(GuiGraphics g, int x, int y, int cw,
                                DiplomacyDataPacket.SettlementDTO st) {
        MapViewPacket.Place place = MapViewState.placeAt(st.cx, st.cz);
        MapViewState.Look look = MapViewState.look(place);
        FactionManager.RelationTier tier = look.tier();

        Component title = Component.m_237113_(SteelRingClient.glitch(Names.of(st.name)));
        // A seized town's name carries the Steel Ring alert colour.
        boolean seized = SteelRingClient.seized(st.name);
        Ui.textLit(g, Ui.fit(title, cw), x, y,
                seized ? 0xFFE3122B
                       : MapMarkerRender.labelColorFor(tier, 0xFFF2E8CC));
        y += 10;
        Ui.textLit(g, Component.m_237115_(
                st.town ? "alvidor.gui.map.card.town"
                        : "alvidor.gui.map.card.village"),
                x, y, 0xFFB0A088);
        y += 10;
        g.m_280509_(x, y, x + cw, y + 1, look.color());
        y += 4;

        int d = 0xFFB0A088, l = 0xFFE6DCC3;
        Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.card.owner"),
                Ui.fit(Component.m_237113_(Names.of(st.ownerName)), cw - 50), d, l, true);
        y += 10;
        Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.city.garrison"),
                Component.m_237113_(
                        SteelRingClient.army(st.factionName, st.guard, st.guardMax)), d, l, true);
        y += 10;
        Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.card.patrols"),
                Component.m_237113_(st.patrol + "/" + st.patrolMax), d, l, true);
        y += 10;
        Component leader = st.leaderName.isEmpty()
                ? Component.m_237115_("alvidor.gui.map.card.no_leader")
                : Component.m_237113_(
                        st.leaderName + (st.leaderAlive ? "" : " \u2020"));   // a cross: dead
        Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.card.leader"),
                Ui.fit(leader, cw - 50), d, l, true);
        y += 10;

        // What the place yields, and how much per day.
        if (!place.yieldKey().isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.map.card.yield"),
                    x, y, d);
            y += 10;
            Ui.textLit(g, Ui.fit(Component
                            .m_237115_(place.yieldKey()).m_130946_(" \u00b7 ")
                            .m_7220_(Component.m_237110_(
                                    "alvidor.gui.map.card.per_day", place.perDay())), cw),
                    x, y, l);
            y += 10;
        }

        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        if (pl != null) {
            // The distance is measured in the horizontal plane and shown rounded down to hundreds
            // of blocks: 1,234 becomes 1,200.
            int dist = (int) Math.sqrt(Math.pow(st.cx - pl.m_20185_(), 2) + Math.pow(st.cz - pl.m_20189_(), 2));
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.card.distance"),
                    Component.m_237113_(Fmt.num(dist / 100 * 100))
                            .m_7220_(Component.m_237115_("alvidor.gui.city.blocks")), d, l, true);
            y += 10;
        }

        // A siege or raid aimed at this town.
        for (int[] sg : MapViewState.sieges()) {
            // Threat matching uses a 200-block square around the town, not a circle. Only one
            // threat line is shown, and a siege takes precedence over a raid.
            if (Math.abs(sg[0] - st.cx) < 200 && Math.abs(sg[1] - st.cz) < 200) {
                Ui.textLit(g, Component.m_237115_("alvidor.gui.map.card.siege"),
                        x, y + 2, 0xFFE06A52); return;
            }
        }
        for (MapViewPacket.Track r : MapViewState.tracks()) {
            if (r.kind() == 4
                    && Math.abs(r.tx() - st.cx) < 200 && Math.abs(r.tz() - st.cz) < 200) {
                Ui.textLit(g, Component.m_237115_("alvidor.gui.map.card.raid"),
                        x, y + 2, 0xFFBEB840); return;
            }
        }
    }

    // ---- layers ------------------------------------------------------------

    /** Zones layer: region borders and biome names. Off until switched on. */
    private boolean layerZones = false;

    /**
     * Territory fill, coloured by owning faction or by relation to the
     * player. At most one of the two is on.
     */
    private boolean layerFactions = false, layerRelations = false;
    /** Translation keys of the layer toggles, in chip order. */
    private static final String[] LAYERS = {
            "alvidor.gui.map.zones",        // WHAT IS IN THIS COUNTRY
            "alvidor.gui.map.factions",     // WHO OWNS IT
            "alvidor.gui.map.relations",    // HOW THEY FEEL ABOUT YOU
    };

    private static int layerCount() { return LAYERS.length; }

    /** The layer toggles, top-left of the panel. */
    private void drawLayerChips(GuiGraphics g, int mx, int my) {
        int x = pX0 + 3, y = pY0 + 3;
        boolean[] on = { layerZones, layerFactions, layerRelations };
        for (int i = 0; i < layerCount(); i++) {
            Component t = Component.m_237115_(LAYERS[i]);
            int w = f_96547_.m_92852_(t) + 12;
            boolean h = Ui.in(mx, my, x, y, w, 14);
            // A lit layer uses the primary button look.
            Ui.button(g, x, y, w, 14,
                    on[i] ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, h && !on[i], on[i], false);
            Ui.buttonLabel(g, x, y, w, 14, t, on[i], false);
            x += w + 2;
        }
        // Admin badge, top-right of the panel.
        if (MapViewState.admin()) {
            Component adm = Component.m_237115_("alvidor.gui.map.admin");
            Ui.hudPlate(g, pX1 - f_96547_.m_92852_(adm) - 10, y, f_96547_.m_92852_(adm) + 8, 14);
            Ui.textLit(g, adm, pX1 - f_96547_.m_92852_(adm) - 6, y + 3, 0xFFBEB840);
        }
    }

    /**
     * Legend key of the isolated faction in the territory layer, or
     * {@code MIN_VALUE} for no isolation.
     */
    private int isolate = Integer.MIN_VALUE;
    private static final int LEGEND_ROW = 11;

    private static final int LEGEND_W = 120;

    /** Territory legend, bottom-left of the panel. */
    private void drawLegend(GuiGraphics g, int mx, int my) {
        List<MapTerritoryLayer.Legend> rows =
                MapTerritoryLayer.legend(layerRelations);
        if (rows.isEmpty()) return;
        // At most half the panel's height.
        int max = Math.max(1, ((pY1 - pY0) / 2) / LEGEND_ROW);
        int n = Math.min(rows.size(), max);
        int x = pX0 + 3, y = pY1 - 3 - n * LEGEND_ROW - 4;
        Ui.hudPlate(g, x, y, LEGEND_W, n * LEGEND_ROW + 4);

        for (int i = 0; i < n; i++) {
            MapTerritoryLayer.Legend r = rows.get(i);
            int ry = y + 2 + i * LEGEND_ROW;
            boolean on = isolate == r.key(), dim = isolate != Integer.MIN_VALUE && !on;
            if (Ui.in(mx, my, x, ry, LEGEND_W, LEGEND_ROW) || on)
                g.m_280509_(x + 1, ry, x + LEGEND_W - 1, ry + LEGEND_ROW, 0x30FFFFFF);
            g.m_280509_(x + 4, ry + 2, x + 11, ry + 9, 0xFF120A05);
            g.m_280509_(x + 5, ry + 3, x + 10, ry + 8, r.swatch());
            String name = r.own() ? I18n.m_118938_("alvidor.gui.map.legend.own")
                    : r.faction() == WorldFaction.PLAYER_HELD
                            ? I18n.m_118938_("alvidor.gui.map.legend.player")
                            : Names.of(r.faction().displayName);
            Ui.textLit(g, Ui.fit(Component.m_237113_(name), LEGEND_W - 18),
                    x + 14, ry + 2, dim ? 0xFFB0A088 : 0xFFE6DCC3);
        }
    }

    /** A click on the legend toggles isolation of that row. Returns true if
     *  it was consumed. */
    private boolean clickLegend(double mx, double my) {
        List<MapTerritoryLayer.Legend> rows =
                MapTerritoryLayer.legend(layerRelations);
        if (rows.isEmpty()) return false;
        int max = Math.max(1, ((pY1 - pY0) / 2) / LEGEND_ROW);
        int n = Math.min(rows.size(), max);
        int x = pX0 + 3, y = pY1 - 3 - n * LEGEND_ROW - 4;
        if (mx < x || mx >= x + LEGEND_W || my < y + 2 || my >= y + 2 + n * LEGEND_ROW) return false;
        // Row index from the click height. The bounds check above keeps it within the n drawn
        // rows.
        int key = rows.get((int) ((my - y - 2) / LEGEND_ROW)).key();
        // Clicking the isolated row again clears the isolation, back to MIN_VALUE.
        isolate = isolate == key ? Integer.MIN_VALUE : key;
        Sounds.click();
        return true;
    }

    /** A click on a layer chip. Returns true if it was consumed. */
    private boolean clickLayerChip(double mx, double my) {
        // Chip widths, gaps and height must match drawLayerChips, which draws the chips this
        // hit-tests.
        int x = pX0 + 3, y = pY0 + 3;
        if (my < y || my >= y + 14) return false;
        for (int i = 0; i < layerCount(); i++) {
            int w = f_96547_.m_92852_(Component.m_237115_(LAYERS[i])) + 12;
            if (mx >= x && mx < x + w) {
                if (i == 0) layerZones = !layerZones;
                else if (i == 1) {
                    layerFactions = !layerFactions;
                    // Turning on one territory fill turns the other off, so at most one is lit.
                    if (layerFactions) layerRelations = false;   // two fills, one at a time
                } else {
                    layerRelations = !layerRelations;
                    if (layerRelations) layerFactions = false;
                }
                Sounds.click();
                return true;
            }
            x += w + 2;
        }
        return false;
    }

    // ---- drawing primitives ------------------------------------------------

    /**
     * A boxed label centred on (x, y); skipped when its box overlaps a label
     * already placed this frame.
     */
    private void centered(GuiGraphics g, String t, int x, int y, int col) {
        int w = f_96547_.m_92895_(t);
        if (!room(x - w / 2 - 2, y - 6, w + 4, 11)) return;
        g.m_280509_(x - w / 2 - 2, y - 6, x + w / 2 + 2, y + 5, 0x99100804);
        g.m_280056_(f_96547_, t, x - w / 2, y - 4, col, true);
    }

    /** Boxes already claimed this frame, in drawing order. */
    private final List<int[]> labels = new ArrayList<>();

    /** Reserve this box, or refuse it if an earlier label holds it. */
    private boolean room(int x, int y, int w, int h) {
        for (int[] r : labels) {
            if (x < r[0] + r[2] + 2 && r[0] < x + w + 2
                    && y < r[1] + r[3]     && r[1] < y + h) return false;
        }
        labels.add(new int[] { x, y, w, h });
        return true;
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        // Row widths are 2 × (r − |dy|) + 1: for r = 2, the rows are 1, 3, 5, 3 and 1 pixels wide.
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, col);
        }
    }

    /** Town and outpost sites for the territory layers, rebuilt when the
     *  server's places change. */
    private List<MapTerritoryLayer.Site> citySites = List.of(), villageSites = List.of();
    private int sitesFrom = -1;
    private void ensureSites() {
        syncPlaces();
        // syncPlaces runs first, so placesFrom is current before it is compared.
        if (sitesFrom == placesFrom) return;
        sitesFrom = placesFrom;
        List<MapTerritoryLayer.Site> c = new ArrayList<>(), v = new ArrayList<>();
        for (MapViewPacket.Place m : towns)   c.add(new MapTerritoryLayer.Site(m.x(), m.z(), MapViewState.look(m)));
        for (MapViewPacket.Place m : outposts) v.add(new MapTerritoryLayer.Site(m.x(), m.z(), MapViewState.look(m)));
        citySites = c; villageSites = v;
    }

    /** Blit a continental texture at the continent's on-screen extent. Both
     *  baked layers go through here, so they stay registered. */
    private void blitContinent(GuiGraphics g, ResourceLocation rl) {
        // The territory texture covers the continent's on-screen box, taken from its projected
        // corners. min and abs keep the box valid even if a corner projects inverted. The whole
        // 640 × 640 texture is stretched over that box.
        int x0 = sx(ox), x1 = sx(ox + size), y0 = sy(oz), y1 = sy(oz + size);
        final int tex = 640;
        g.m_280411_(rl, Math.min(x0, x1), Math.min(y0, y1),
                Math.abs(x1 - x0), Math.abs(y1 - y0), 0.0F, 0.0F, tex, tex, tex, tex);
    }

    private void renderTerritoryGrid(GuiGraphics g) {
        ensureSites();
        ResourceLocation rl = MapTerritoryLayer.territory(ox, oz, size,
                citySites, villageSites, layerRelations, isolate);
        if (rl != null) blitContinent(g, rl);
    }

    /** The Steel Ring interference overlay. */
    private void renderSteelNoise(GuiGraphics g) {
        ensureSites();
        ResourceLocation rl = MapTerritoryLayer.steelNoise(ox, oz, size,
                citySites, villageSites);
        if (rl != null) blitContinent(g, rl);
    }

    private boolean inPanel(int x, int y) {
        return x >= pX0 && x <= pX1 && y >= pY0 && y <= pY1;
    }

    /** One tracked party: its marker, its route, and rings for a stuck or
     *  capturing raid. */
    private void drawTrack(GuiGraphics g, MapViewPacket.Track t, int siegePulse) {
        int x = sx(t.x()), y = sy(t.z());
        int col = 0xFF000000 | t.color();
        // Kind 4 is a raid. Flag 8 marks a raid aimed at the player, and flag 2 adds an outer
        // ring. With flag 4 the raid is drawn with rings and no route, and its label moves higher
        // to clear them.
        switch (t.kind()) {
            case 4 -> {
                boolean onMe   = t.has(8);
                boolean capture = t.has(2);
                if (t.has(4)) {
                    ring(g, x, y, 5 + siegePulse, col);
                    if (capture) ring(g, x, y, 8 + siegePulse, col);
                    pulseRing(g, x, y, 6, capture ? 22 : 16, col);
                    MapIcons.track(g, (byte) 4, x, y, col);
                } else {
                    drawRoute(g, t, col);
                    MapIcons.track(g, (byte) 4, x, y, col);
                    if (capture) ring(g, x, y, 8, col);
                }
                // A raid aimed at the player pulses.
                if (onMe) pulseRing(g, x, y, 4, 18, 0xE06A52);
                if (inPanel(x, y)) centered(g, t.label(), x, y - (t.has(4) ? 14 : 10), col);
            }
            case 7 -> {
                if (!inPanel(x, y)) break;
                MapIcons.track(g, (byte) 3, x, y, 0xFF5CB473);
            }
            case 8 -> {
                if (!inPanel(x, y)) break;
                MapIcons.track(g, (byte) 8, x, y, col);
                if (zoom >= 1.6) centered(g, t.label(), x, y - 9, 0xFF8DCDFF);
            }
            default -> {
                // The route is drawn even when the marker itself is outside
                // the panel.
                if (t.pathX().length > 0) polyline(g, x, y, t, (col & 0x00FFFFFF) | 0x99000000);
                if (!inPanel(x, y)) break;
                // Flag 1 adds a pale centre dot.
                boolean live = t.has(1);
                switch (t.kind()) {
                    case 2 -> {
                        MapIcons.track(g, (byte) 2, x, y, col);
                        ring(g, x, y, 8, col);
                    }
                    default -> MapIcons.track(g, t.kind(), x, y, col);
                }
                if (live) {
                    g.m_280509_(x - 1, y - 1, x + 1, y + 1, 0xFFF2E8CC);
                }
            }
        }
    }

    /** Route of a moving party: its path with the end marked, or a straight
     *  arrow to the target when no path is known. */
    private void drawRoute(GuiGraphics g, MapViewPacket.Track t, int col) {
        if (t.pathX().length == 0) {
            drawArrow(g, sx(t.x()), sy(t.z()), sx(t.tx()), sy(t.tz()), col); return;
        }
        polyline(g, sx(t.x()), sy(t.z()), t, col);
        // The last path point gets the end diamond. The caller only gets here when the path is
        // non-empty.
        int n = t.pathX().length - 1;
        diamond(g, sx(t.pathX()[n]), sy(t.pathZ()[n]), 2, col);
    }

    /** The server-authored route, one segment at a time. */
    private void polyline(GuiGraphics g, int x0, int y0,
                          MapViewPacket.Track t, int col) {
        int px = x0, py = y0;
        for (int i = 0; i < t.pathX().length; i++) {
            int nx = sx(t.pathX()[i]), ny = sy(t.pathZ()[i]);
            // A segment is drawn only when one of its ends is inside the panel. A segment with
            // both ends outside is skipped, even if it crosses the view.
            if (inPanel(px, py) || inPanel(nx, ny)) thinLine(g, px, py, nx, ny, col);
            px = nx; py = ny;
        }
    }

    /** Nearest track within hover reach of the cursor. */
    private MapViewPacket.Track trackAt(int mouseX, int mouseY) {
        MapViewPacket.Track best = null;
        int bestD = HOVER_REACH * HOVER_REACH + 1;
        for (MapViewPacket.Track t : MapViewState.tracks()) {
            int dx = sx(t.x()) - mouseX, dy = sy(t.z()) - mouseY;
            int d = dx * dx + dy * dy;
            // On equal distance, the first track in the list is kept.
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    /** Details card for one tracked party. */
    private void trackCard(GuiGraphics g, int x, int y, int cw,
                           MapViewPacket.Track t) {
        Component title = Component.m_237115_("alvidor.gui.map.track.kind." + t.kind())
                .m_130946_(t.label().isEmpty() ? "" : " \u00b7 " + t.label());
        Ui.textLit(g, Ui.fit(title, cw), x, y, 0xFFF2E8CC);
        g.m_280509_(x, y + 11, x + cw, y + 12, 0xFF000000 | t.color());
        y += 15;
        int d = 0xFFB0A088, l = 0xFFE6DCC3;
        if (!t.dest().isEmpty()) {
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.track.dest"),
                    Ui.fit(Component.m_237113_(t.dest()), cw - 50), d, l, true);
            y += 10;
        }
        if (t.members() > 0) {
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.track.members"),
                    Component.m_237113_(String.valueOf(t.members())), d, l, true);
            y += 10;
        }
        if (t.cargo() > 0) {
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.track.cargo"),
                    Component.m_237113_(String.valueOf(t.cargo())), d, l, true);
            y += 10;
        }
        // Money in the shared currency format.
        if (t.kats() > 0) {
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.track.kats"),
                    Fmt.kats(t.kats()), d, l, true);
            y += 10;
        }
        // A negative ETA leaves the row out. Zero-valued counts and an empty destination are also
        // omitted.
        if (t.etaSec() >= 0) {
            Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.gui.map.track.eta"),
                    Fmt.secs(t.etaSec()), d, l, true);
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // At least 12 points, then 4 per pixel of radius: r = 9 plots 36 points.
        int steps = Math.max(12, r * 4);
        for (int i = 0; i < steps; i++) {
            double a = i * 2 * Math.PI / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    private static void drawArrow(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        thinLine(g, x0, y0, x1, y1, col);
        diamond(g, x1, y1, 2, col);
    }

    /**
     * A dotted line: one pixel every third step, so routes read as secondary
     * to the markers they connect.
     */
    private static void thinLine(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        int dx = x1 - x0, dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        // Identical endpoints draw nothing. The far endpoint is plotted only when the step count
        // is a multiple of 3: 10 steps plot i = 0, 3, 6 and 9.
        if (steps == 0) return;
        for (int i = 0; i <= steps; i += 3) {
            int x = x0 + dx * i / steps;
            int y = y0 + dy * i / steps;
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    // ---- input -------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // A click on a layer chip never reaches the map beneath it.
        if (btn == 0 && clickLayerChip(mx, my)) return true;
        // Legend clicks count only while a territory fill is on, the same condition under which
        // the legend is drawn.
        if (btn == 0 && (layerFactions || layerRelations) && clickLegend(mx, my)) return true;
        // Alt+left-click inside an admin map teleports to that spot.
        if (btn == 0 && loaded && MapViewState.admin() && m_96639_()
                && inPanel((int) mx, (int) my)) {
            // Recomputed so the teleport target uses the current pan and zoom.
            computeTransform();
            KenshiPackets.CHANNEL.sendToServer(
                    new MapTeleportPacket((int) wx(mx), (int) wz(my)));
            m_7379_();
            return true;
        }
        // The town picker: a left click on a town hands its name back and
        // returns to the asking screen.
        if (btn == 0 && pickTarget != null) {
            DiplomacyDataPacket.SettlementDTO st =
                    settlementAt((int) mx, (int) my);
            // Only towns answer a pick. A click on a village falls through to panning.
            if (st != null && st.town) {
                // The callback and return screen are copied before cancelTargetPick clears the
                // static fields. Closing this screen cancels the pick again, which by then finds
                // nothing to clear.
                Consumer<String> cb = pickTarget;
                Screen back = pickReturnTo;
                cancelTargetPick();
                UiFx.click();
                cb.accept(st.name);
                if (back != null) Minecraft.m_91087_().m_91152_(back);
                return true;
            }
        }
        // A press only arms the right button. The release decides whether to place a waypoint or
        // remove it, depending on whether a drag happened in between.
        if (btn == 1 && loaded) {            // RIGHT-CLICK = WAYPOINT
            rmbDown = true;
            rmbDragged = false;
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!loaded) return false;
        computeTransform();
        // The zoom keeps the point under the cursor fixed. u and v are the cursor's fractions
        // across the image before the zoom step; after the new scale is applied, the pan is
        // shifted so those same fractions land back under the cursor. For example, with the cursor
        // a quarter of the way across a 280-pixel-wide image, u is 0.25; at the new width of 350
        // the pan moves so that pixel 87.5 of the image sits under the cursor.
        double u = (mx - imgX0) / dw, v = (my - imgY0) / dh;   // zoom toward cursor
        // Each wheel notch multiplies the zoom by 1.25 in and 0.8 out, so one step in and one step
        // out return to the same zoom (1.25 × 0.8 = 1). The result is held to 1.0 to MAX_ZOOM.
        zoom = Math.max(1.0, Math.min(MAX_ZOOM, zoom * (delta > 0 ? 1.25 : 0.8)));
        computeTransform();
        double cx = (pX0 + pX1) / 2.0, cy = (pY0 + pY1) / 2.0;
        // This pan is not clamped here. The next computeTransform clamps it, so zooming back out
        // to 1.0 recentres the map whenever the image no longer exceeds the panel.
        panX += mx - (imgX0 + u * dw);
        panY += my - (imgY0 + v * dh);
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dragX, double dragY) {
        if (button == 1 && rmbDown) {
            // Any RMB drag turns the release into a waypoint removal.
            rmbDragged = true;
            return true;
        }
        // The drag is added as-is; computeTransform clamps it on the next frame.
        if (loaded && button == 0) {
            panX += dragX;
            panY += dragY;
            return true;
        }
        return super.m_7979_(mx, my, button, dragX, dragY);
    }

    // Right-mouse state
    private boolean rmbDown    = false;
    private boolean rmbDragged = false;

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (button == 1 && rmbDown) {
            rmbDown = false;
            // Only act if the cursor is within the map panel.
            boolean inPanel = mx >= pX0 && mx <= pX1 && my >= pY0 && my <= pY1;
            if (inPanel) {
                if (rmbDragged) {
                    // A dragged right click clears the waypoint.
                    WaypointMarker.remove();
                } else {
                    // Right-click without drag → place waypoint.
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
        if (key == GLFW.GLFW_KEY_M) { // M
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
