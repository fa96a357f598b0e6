package com.alvidor.client.gui;

import com.alvidor.city.CaptureWindow;
import com.alvidor.client.MapClientCache;
import com.alvidor.client.MapProjection;
import com.alvidor.client.MapSidecar;
import com.alvidor.client.gui.tabs.ChatLog;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.worldgen.WorldScale;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The minimap: rotates with the player's heading so you can walk by it; a square
 * frame; city/outpost pins drawn inside the map at their exact spots; your arrow
 * and a rotating N marker.
 *
 * Rotation: render the map texture into a scissor box, with the pose translated to
 * the box center and rotated by the heading. Scale = drawn px per block; the source
 * rect is sized by the rotated box diagonal so it always covers the visible square.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MiniMapHud {

    private static final int MARGIN = 5, PAD = 4;
    private static final int MAP_S = 118;                       // inner map square
    public static final int PANEL_W = MAP_S + PAD * 2;
    private static final int ROWS = 3;
    public static final int PANEL_H = 172;

    // panel palette
    private static final int C_PANEL_BG = 0xC8100C06, C_BORDER = 0xFF4A3820, C_LABEL = 0xFFC8B478, C_DIM = 0xFF8A7A58, C_GOLD = 0xFFE7A83C, C_TEXT = 0xFFE8DFC8;
    // card palette for the zoom label
    private static final int C_CARD_BG = 0xFF140E06, C_CARD_BD = 0xFF3A2A14;
    private static final long ZOOM_LABEL_MS = 1500L;
    /**
     * Half of Long.MIN_VALUE keeps now − zoomShownAt from overflowing while still being far past
     * ZOOM_LABEL_MS, so no label shows before the first zoom.
     */
    private static long zoomShownAt = Long.MIN_VALUE / 2;      // when the zoom last changed, for the flash label
    private static final int C_SEP = 0xFF3D2A14, C_FAINT = 0xFF5A5040;

    private static final int CONT_GRID = WorldScale.CONTINENT_GRID;
    private static final int CONT_SIZE = WorldScale.CONTINENT_SIZE;

    /** Fallback texture width when the cache reports none. */
    private static final int TEXW = 4096;
    /** Zoom steps — blocks from the player to the edge of the 118px map. */
    private static final int[] ZOOM = {48, 96, 192, 384, 768};
    /** Default = 192 blocks. */
    private static int zoomIdx = 2;

    private static volatile String city = "", outpostFaction = "", zone = "", faction = "";
    private static volatile FactionId factionId = FactionId.NONE;
    /** The city you stand in is under siege → red siege tag. */
    private static volatile boolean underSiege = false;
    /** City inventory: -1 = no city here. */
    private static volatile int popGuards = -1, popGuardPool = 0, popCivil = -1, popCivPool = 0;

    private record Marker(String name, int x, int z, int color) {}
    private static final List<Marker> CITIES = new ArrayList<>();
    private static final List<Marker> VILLAGES = new ArrayList<>();
    private static MapSidecar parsedFrom = null;

    private MiniMapHud() {}

    private static void row(GuiGraphics g, Minecraft mc, int px, int y, String label, String value, int col) {
        g.m_280056_(mc.f_91062_, label, px + PAD, y, C_DIM, false);
        String v = fit(mc, value, MAP_S - mc.f_91062_.m_92895_(label) - 6);
        g.m_280056_(mc.f_91062_, v, px + PANEL_W - PAD - mc.f_91062_.m_92895_(v), y, col, false);
    }

    /** Population cell: shield (guards) or person (civilians) icon + alive/pool count. */
    private static void pool(GuiGraphics g, Minecraft mc, int x, int y, int w,
                             boolean guard, int alive, int total, int col) {
        // A negative count, such as -1 for "no city", is shown as 0.
        int a = Math.max(0, alive);
        String txt = total > 0 ? (a + "/" + total) : String.valueOf(a);
        // The count shifts from the given color to amber to red as the pool drains; faint at 0.
        float frac = total > 0 ? (float) a / total : 1f;
        // For example, 3/10 (0.3) is amber and 1/10 is red. With no pool, frac is 1, so the given
        // color is kept.
        int tcol = a == 0 ? C_FAINT : (frac > 0.5f ? col : frac > 0.2f ? 0xFFE0A800 : 0xFFCC5555);
        if (guard) shieldIcon(g, x, y, a == 0 ? C_FAINT : col);
        else personIcon(g, x, y, a == 0 ? C_FAINT : col);
        g.m_280056_(mc.f_91062_, txt, x + w - mc.f_91062_.m_92895_(txt), y, tcol, false);
    }
    /** ~7px pixel-art heater shield (rows of {left, right} inclusive columns). */
    private static void shieldIcon(GuiGraphics g, int x, int y, int c) {
        final int[][] rows = {{0, 5}, {0, 5}, {0, 5}, {1, 4}, {1, 4}, {2, 3}, {2, 2}};
        for (int r = 0; r < rows.length; r++)
            g.m_280509_(x + rows[r][0], y + r + 1, x + rows[r][1] + 1, y + r + 2, c);
    }
    /** ~7px pixel-art person: head, shoulders, body. */
    private static void personIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x + 2, y + 1, x + 4, y + 3, c);   // head
        g.m_280509_(x + 1, y + 4, x + 5, y + 5, c);   // shoulders
        g.m_280509_(x + 2, y + 5, x + 4, y + 8, c);   // body
        g.m_280509_(x,     y + 4, x + 1, y + 7, c);   // arm
        g.m_280509_(x + 5, y + 4, x + 6, y + 7, c);   // arm
    }

    private static String fit(Minecraft mc, String s, int max) {
        if (s == null) return "";
        if (mc.f_91062_.m_92895_(s) <= max) return s;
        StringBuilder b = new StringBuilder();
        // Characters are added while the prefix plus the ellipsis still fits. If not even one
        // fits, only "…" is returned.
        for (int i = 0; i < s.length() && mc.f_91062_.m_92895_(b.toString() + s.charAt(i) + "…") <= max; i++) b.append(s.charAt(i));
        return b + "…";
    }

    private static int relationColor(FactionManager.RelationTier tier) {
        return switch (tier) {
            case WAR -> 0xFFFF5A4A;
            case ENEMY -> 0xFFE08A3C;
            case ALLY -> 0xFF6ECC6E;
            default -> C_TEXT;
        };
    }

    private static String relationKey(FactionManager.RelationTier tier) {
        return switch (tier) {
            case WAR -> "alvidor.hud.relation.war";
            case ENEMY -> "alvidor.hud.relation.enemy";
            case ALLY -> "alvidor.hud.relation.ally";
            default -> "alvidor.hud.relation.neutral";
        };
    }

    private static void parseSidecar() {
        if (!MapClientCache.isReady()) return;
        MapSidecar sc = MapSidecar.of(MapClientCache.sidecar());
        // The marker lists are rebuilt only when a different sidecar instance is returned.
        // Otherwise the lists from the earlier parse are kept.
        if (sc == parsedFrom) return;           // same instance as last frame
        parsedFrom = sc;
        CITIES.clear(); VILLAGES.clear();
        for (var p : sc.cities()) CITIES.add(new Marker(p.name(), p.x(), p.z(), p.color()));
        // Villages with an empty name are labeled "Outpost".
        for (var p : sc.villages()) VILLAGES.add(new Marker(p.name().isEmpty() ? "Outpost" : p.name(), p.x(), p.z(), p.color()));
    }

    public static void setInfo(String c, String outpostFac, String z, String f, boolean siege) {
        setInfo(c, outpostFac, z, f, FactionId.NONE, siege);
    }

    public static void setInfo(String c, String outpostFac, String z, String f, FactionId fid, boolean siege) {
        setInfo(c, outpostFac, z, f, fid, siege, -1, 0, -1, 0);
    }

    public static void setInfo(String c, String outpostFac, String z, String f, FactionId fid, boolean siege,
                               int guards, int guardPool, int civilians, int civPool) {
        // -1 guards and civilians mean "no city here", and the claim fields default to -1 with no
        // time left.
        setInfo(c, outpostFac, z, f, fid, siege, guards, guardPool, civilians, civPool, -1, 0, false, false);
    }

    private static int claimState = -1;
    private static int claimTicks = 0;
    private static boolean cutOff = false;
    private static boolean ownLand = false;

    public static void setInfo(String c, String outpostFac, String z, String f, FactionId fid, boolean siege,
                               int guards, int guardPool, int civilians, int civPool,
                               int claim, int claimRemain, boolean cut, boolean own) {
        claimState = claim; claimTicks = claimRemain; cutOff = cut; ownLand = own;
        CityClaimHud.set(claim, claimRemain, c);
        popGuards = guards; popGuardPool = guardPool; popCivil = civilians; popCivPool = civPool;
        // This compares against the previous zone before the assignment at the end of the method,
        // so the title shows only when the zone actually changes. Moving the assignment up would
        // suppress it.
        if (z != null && !z.equals(zone)) BiomeTitleHud.show(z);   // biome title on zone change
        // The siege title is shown only on the change from not besieged to besieged, not on every
        // update during a siege.
        if (siege && !underSiege)
            BiomeTitleHud.show(I18n.m_118938_("alvidor.hud.city_siege"));
        city = c; outpostFaction = outpostFac; zone = z; faction = f; factionId = fid; underSiege = siege;
    }

    /** Claim status line: banner icon, state text and the time left when it fits. */
    private static void claimHint(GuiGraphics g, Minecraft mc, int x, int y, int w) {
        // Claim values past the last state map to the last state. States other than YOURS, FREE
        // and WAIT draw nothing.
        CaptureWindow.State state = CaptureWindow.State.values()[Math.min(claimState,
                CaptureWindow.State.values().length - 1)];
        String key = switch (state) {
            case YOURS -> "alvidor.hud.claim.yours";
            case FREE -> "alvidor.hud.claim.free";
            case WAIT -> "alvidor.hud.claim.wait";
            default -> null;
        };
        if (key == null) return;
        int col = switch (state) {
            case YOURS -> 0xFFFFD070;
            case FREE -> 0xFF9FBF7A;
            default -> C_DIM;
        };
        bannerIcon(g, x, y + 1, col);
        String text = I18n.m_118938_(key);
        String left = hoursLeft(claimTicks);
        int textX = x + 10;
        int avail = w - 10;
        if (!left.isEmpty()) {
            // The time left is drawn only if the text, a 4 px gap and the time all fit. Otherwise
            // the text gets the full width.
            int need = mc.f_91062_.m_92895_(text) + 4 + mc.f_91062_.m_92895_(left);
            if (need <= avail) {
                g.m_280056_(mc.f_91062_, left, x + w - mc.f_91062_.m_92895_(left), y, C_DIM, false);
                avail -= mc.f_91062_.m_92895_(left) + 4;
            }
        }
        g.m_280056_(mc.f_91062_, fit(mc, text, avail), textX, y, col, false);
    }

    /** Small pixel-art banner: pole and flag. */
    private static void bannerIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x + 1, y, x + 2, y + 8, c);
        g.m_280509_(x + 2, y + 1, x + 7, y + 5, c);
        g.m_280509_(x + 6, y + 3, x + 7, y + 6, c);
    }

    /** Remaining claim time as days (from 24h up) or hours (at least 1); empty when none. */
    private static String hoursLeft(int ticks) {
        if (ticks <= 0) return "";
        // Read as 1000 ticks per hour. For example, 30000 ticks is 30 h and shows as 1 day, while
        // 500 ticks rounds to 0 h and is shown as 1 hour.
        long h = ticks / 1000L;
        return h >= 24L ? h / 24L + I18n.m_118938_("alvidor.hud.claim.days")
                : Math.max(1L, h) + I18n.m_118938_("alvidor.hud.claim.hours");
    }

    public static FactionId currentFaction() { return factionId; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes the key check run once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Each loop drains every queued press in one tick. Every press moves one step and is
        // clamped to the ends of ZOOM.
        while (KenshiKeyBindings.MINIMAP_ZOOM_IN.m_90859_()) {
            zoomIdx = Math.max(0, zoomIdx - 1); zoomShownAt = System.currentTimeMillis();
        }
        while (KenshiKeyBindings.MINIMAP_ZOOM_OUT.m_90859_()) {
            zoomIdx = Math.min(ZOOM.length - 1, zoomIdx + 1); zoomShownAt = System.currentTimeMillis();
        }
    }

    /** The map only covers the overworld; elsewhere the minimap shows "no signal". */
    static boolean inMappedWorld(Minecraft mc) {
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(Level.f_46428_);
    }

    /** Scrolling scan-line stripes + a blinking "no signal" message. */
    private static void drawNoSignal(GuiGraphics g, Minecraft mc, int mapX, int mapY) {
        long t = System.currentTimeMillis() / 90;
        for (int i = 0; i < MAP_S; i += 2) {
            // t advances every 90 ms. Every second row is drawn, and rows alternate in bands of
            // three out of six, so the stripes appear to scroll.
            int c = ((i + t) % 6 < 3) ? 0x14FFFFFF : 0x0AFFFFFF;
            g.m_280509_(mapX, mapY + i, mapX + MAP_S, mapY + i + 1, c);
        }
        String msg = I18n.m_118938_("alvidor.hud.map_no_signal");
        // The message is bright for 800 ms of every 1200 ms and dim for the rest.
        boolean blink = System.currentTimeMillis() % 1200 < 800;
        g.m_280137_(mc.f_91062_, msg, mapX + MAP_S / 2, mapY + MAP_S / 2 - 4,
                blink ? 0xFFCC4433 : 0xFF6A3028);
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92063_) return;

        int px = sw - MARGIN - PANEL_W;
        int py = sh - 26 - PANEL_H;
        // The panel's rectangle is reported under this id.
        HudPos.reportRect("mini_map_hud", px, py, PANEL_W, PANEL_H);

        // frame with gold corners
        TabStyle.drawBox(g, px, py, PANEL_W, PANEL_H, C_PANEL_BG, C_BORDER);
        TabStyle.corners(g, px, py, PANEL_W, PANEL_H, C_GOLD, C_PANEL_BG);

        int mapX = px + PAD, mapY = py + PAD;                 // top-left of the map square
        // A 1 px black border around the map square.
        g.m_280509_(mapX - 1, mapY - 1, mapX + MAP_S + 1, mapY + MAP_S + 1, 0xFF000000);

        if (!inMappedWorld(mc)) { drawNoSignal(g, mc, mapX, mapY); return; }

        ResourceLocation mapRl = MapClientCache.texture(0);
        // The texture is ignored unless the projection is exact, so the map is never drawn at a
        // wrong offset.
        if (mapRl != null && !MapProjection.exact()) mapRl = null; // only draw with an exact projection
        if (mapRl == null) {
            g.m_280137_(mc.f_91062_, I18n.m_118938_("alvidor.hud.map_loading"),
                    mapX + MAP_S / 2, mapY + MAP_S / 2 - 4, C_DIM);
        } else {
            int ox = MapProjection.originX(), oz = MapProjection.originZ();
            int span = MapProjection.spanBlocks();
            int texW = MapClientCache.texW(0);
            // Falls back to TEXW when the cache reports no width.
            if (texW <= 0) texW = TEXW;
            float yaw = mc.f_91074_.m_146908_();

            // Scale: ZOOM[zoomIdx] blocks from the center to the edge of the square.
            // The rotated blit needs the DIAGONAL of source — size the source window
            // from the post-rotation box, not the raw box side.
            int zoom = ZOOM[zoomIdx];
            // Drawn pixels per block, e.g. 118 / (2 × 192) ≈ 0.307 at the default zoom, so 192
            // blocks reach from the center to the edge.
            float scale = MAP_S / (2f * zoom);
            // The 1.45 factor exceeds √2 (about 1.414), so the drawn square still covers the
            // visible box's corners at any heading. For 118 px this gives 171, and the |1 keeps
            // the side odd.
            int draw = (int) (MAP_S * 1.45f) | 1;
            // view radius covering the corners: draw/2 converted to blocks
            float rNeed = draw / (2f * scale);
            // The player's position as a texture coordinate: the offset from the map origin as a
            // fraction of the span, times the texture width. The texture is treated as square, so
            // texW scales both axes.
            float uC = (float) ((mc.f_91074_.m_20185_() - ox) / span * texW);
            float vC = (float) ((mc.f_91074_.m_20189_() - oz) / span * texW);
            // Shared by u and v because the source window is square.
            float uHalf = rNeed / span * texW;

            HudScale.scissor(g, mapX, mapY, mapX + MAP_S, mapY + MAP_S);
            PoseStack ps = g.m_280168_();
            // The pose is pushed here and popped after the blit, so the translate and rotation
            // touch only the map texture.
            ps.m_85836_();
            ps.m_252880_(mapX + MAP_S / 2f, mapY + MAP_S / 2f, 0);   // box center
            // With this angle the map is unrotated when yaw is 180 and turned half over when yaw
            // is 0. The pins and the N marker below use the same angle so they stay aligned with
            // the texture.
            ps.m_252781_(Axis.f_252403_.m_252977_(-(yaw + 180f)));   // heading up
            g.m_280411_(mapRl, -draw / 2, -draw / 2, draw, draw,
                    uC - uHalf, vC - uHalf, (int) (uHalf * 2), (int) (uHalf * 2), texW, texW);
            ps.m_85849_();
            g.m_280618_();
            // While the map data is still loading, show a label over the square
            // so a blank box never reads as broken.
            if (!MapClientCache.isReady()) {
                String wait = I18n.m_118938_("alvidor.hud.map.loading");
                int ww = mc.f_91062_.m_92895_(wait);
                int bx = mapX + MAP_S / 2 - ww / 2, by = mapY + MAP_S / 2 - 4;
                g.m_280509_(bx - 3, by - 2, bx + ww + 3, by + 10, 0xB0141210);
                g.m_280056_(mc.f_91062_, wait, bx, by, C_DIM, false);
            }

            parseSidecar();
            // marker projection helper (same rotation as the map)
            double ma = Math.toRadians(-(yaw + 180f));
            double mcos = Math.cos(ma), msin = Math.sin(ma);
            // The edge is 56 px from center, so pins within 3 px of the border are treated as off
            // the map.
            int cx0 = mapX + MAP_S / 2, cy0 = mapY + MAP_S / 2, edge = MAP_S / 2 - 3;
            HudScale.scissor(g, mapX, mapY, mapX + MAP_S, mapY + MAP_S);
            // villages first, then cities on top
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 draws villages and pass 1 draws cities, so cities land on top. Only
                // cities get a name label.
                for (Marker m : (pass == 0 ? VILLAGES : CITIES)) {
                    double dx = m.x() - mc.f_91074_.m_20185_(), dz = m.z() - mc.f_91074_.m_20189_();
                    // The same rotation as the pose, applied to the pin's block offset and then
                    // scaled to pixels relative to the square's center.
                    double sx = (dx * mcos - dz * msin) * scale, sy = (dx * msin + dz * mcos) * scale;
                    boolean inside = Math.abs(sx) <= edge && Math.abs(sy) <= edge;
                    if (!inside) continue;   // pins off the square are skipped
                    int px2 = cx0 + (int) sx, py2 = cy0 + (int) sy;
                    var look = WorldMapMarkersState.look(m.x(), m.z(), m.color());
                    int liveColor = look.color();
                    FactionManager.RelationTier tier = look.tier();
                    MapMarkerRender.settlementPin(g, px2, py2, liveColor, pass == 1, tier, false);
                    if (pass == 1 && m.name() != null) {
                        boolean seized = SteelRingClient.seized(m.name());
                        // Labels sit 11 px above the pin. Seized cities get the red, altered name.
                        g.m_280137_(mc.f_91062_, seized ? SteelRingClient.glitch(m.name()) : m.name(), px2, py2 - 11,
                                seized ? 0xFFE3122B : MapMarkerRender.labelColorFor(tier, 0xFFF4E6BE));
                    }
                }
            }
            // ── Campaign overlays (mirrors the world map's state) ──────────────
            int pulse = 2 + (int) Math.round(Math.sin(System.currentTimeMillis() / 200.0) * 1.0);
            for (var z : WorldMapMarkersState.sieges()) {
                double dx = z.cx() - mc.f_91074_.m_20185_(), dz = z.cz() - mc.f_91074_.m_20189_();
                double sxs = (dx * mcos - dz * msin) * scale, sys = (dx * msin + dz * mcos) * scale;
                if (Math.abs(sxs) > edge || Math.abs(sys) > edge) continue;
                miniRing(g, cx0 + (int) sxs, cy0 + (int) sys, 3 + pulse, 0xFFE04430);
            }
            for (var r : WorldMapMarkersState.raids()) {
                double dx = r.fromX() - mc.f_91074_.m_20185_(), dz = r.fromZ() - mc.f_91074_.m_20189_();
                double sxr = (dx * mcos - dz * msin) * scale, syr = (dx * msin + dz * mcos) * scale;
                if (Math.abs(sxr) > edge || Math.abs(syr) > edge) continue;
                int px2 = cx0 + (int) sxr, py2 = cy0 + (int) syr;
                // The raid color is forced fully opaque.
                int col = 0xFF000000 | r.color();
                if (r.settling()) miniRing(g, px2, py2, r.capture() ? 4 + pulse : 3 + pulse, col);
                // Capture raids get a 4 px square, other raids 2 px.
                int r2 = r.capture() ? 2 : 1;
                g.m_280509_(px2 - r2, py2 - r2, px2 + r2, py2 + r2, col);
            }
            // Beacon pins — small named squares, hidden when off the square.
            for (var bm : BeaconMarkers.get()) {
                double dxb = bm.x() - mc.f_91074_.m_20185_(), dzb = bm.z() - mc.f_91074_.m_20189_();
                double sx = (dxb * mcos - dzb * msin) * scale, sy = (dxb * msin + dzb * mcos) * scale;
                if (Math.abs(sx) > edge || Math.abs(sy) > edge) continue;
                int px2 = cx0 + (int) sx, py2 = cy0 + (int) sy;
                g.m_280509_(px2 - 2, py2 - 2, px2 + 2, py2 + 2, bm.color());
                g.m_280137_(mc.f_91062_, bm.name(), px2, py2 - 11, 0xFFDFF6FF);
            }
            // Waypoint pin — clamped to the map edge so a far target still
            // points the right way.
            if (WaypointMarker.isSet()) {
                // The waypoint is kept 7 px further in than other pins, leaving room for its
                // larger pin.
                double wpEdge = edge - 7;
                double dx = WaypointMarker.x() - mc.f_91074_.m_20185_();
                double dz = WaypointMarker.z() - mc.f_91074_.m_20189_();
                double sxw = (dx * mcos - dz * msin) * scale, syw = (dx * msin + dz * mcos) * scale;
                if (Math.abs(sxw) > wpEdge || Math.abs(syw) > wpEdge) {
                    // Both axes are scaled by one factor so the direction is kept. For example, sx
                    // = 120, sy = 30 and wpEdge = 49 give 49 and 12.25. The divisor is above
                    // wpEdge here, so it is never zero.
                    double k = wpEdge / Math.max(Math.abs(sxw), Math.abs(syw));
                    sxw *= k; syw *= k;
                }
                MapMarkerRender.waypointPin(g, cx0 + (int) sxw, cy0 + (int) syw, 0xFFFF3C9E);
            }
            // The warband's march — a gold square, clamped to the map edge.
            if (RaidMapState.hasMarch) {
                double dx = RaidMapState.marchX - mc.f_91074_.m_20185_();
                double dz = RaidMapState.marchZ - mc.f_91074_.m_20189_();
                double sx = (dx * mcos - dz * msin) * scale, sy = (dx * msin + dz * mcos) * scale;
                if (Math.abs(sx) > edge || Math.abs(sy) > edge) {
                    // The same proportional clamp as the waypoint, but to the full edge, so a
                    // distant march still sits on the border in its true direction.
                    double k = edge / Math.max(Math.abs(sx), Math.abs(sy));
                    sx *= k; sy *= k;
                }
                int px2 = cx0 + (int) sx, py2 = cy0 + (int) sy;
                g.m_280509_(px2 - 2, py2 - 2, px2 + 2, py2 + 2, C_GOLD);
            }
            g.m_280618_();

            // player arrow at center (scissor already off), toggled by config
            if (KenshiClientConfig.mapShowPlayer)
                MapMarkerRender.playerArrowSmall(g, mapX + MAP_S / 2, mapY + MAP_S / 2, 180f, 0xFFF0C860);
            // N compass on the rotating ring (position from the rotated heading)
            double a = Math.toRadians(-(yaw + 180f));
            // The N marker rides 51 px from the center. At angle 0 it sits straight above the
            // center.
            int r = MAP_S / 2 - 8;
            int nx = mapX + MAP_S / 2 + (int) (r * Math.sin(a));
            int ny = mapY + MAP_S / 2 - (int) (r * Math.cos(a));
            g.m_280137_(mc.f_91062_, "N", nx, ny - 4, 0xFFE05050);
            // Zoom flash: the zoom keys change the range; this confirms it (and shows the radius).
            long sinceZoom = System.currentTimeMillis() - zoomShownAt;
            if (sinceZoom < ZOOM_LABEL_MS) {
                String zoomLabel;
                if (KenshiClientConfig.showKeybindHints) {
                    String kIn = KenshiKeyBindings.MINIMAP_ZOOM_IN.m_90863_().getString();
                    String kOut = KenshiKeyBindings.MINIMAP_ZOOM_OUT.m_90863_().getString();
                    zoomLabel = kIn + "/" + kOut + " " + I18n.m_118938_("alvidor.hud.minimap.zoom_label") + " " + zoom;
                } else zoomLabel = "±" + zoom;
                int lw = mc.f_91062_.m_92895_(zoomLabel);
                TabStyle.drawBox(g, mapX + 3, mapY + MAP_S - 9 - 5, lw + 6, 9 + 4, C_CARD_BG, C_CARD_BD);
                g.m_280056_(mc.f_91062_, zoomLabel, mapX + 6, mapY + MAP_S - 9 - 3, C_TEXT, true);
            }
        }

        // ── city intel panel below the map ─────────────
        int ty = mapY + MAP_S + 2;
        g.m_280509_(px + PAD, ty, px + PANEL_W - PAD, ty + 1, C_SEP);
        ty += 3;
        // An outpost faction takes precedence over the city name. With neither, the wasteland
        // label is used.
        String cityLabel = !outpostFaction.isEmpty()
                ? I18n.m_118938_("alvidor.hud.outpost", outpostFaction)
                : (city.isEmpty() ? I18n.m_118938_("alvidor.hud.wasteland") : city);
        boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
        String siegeMark = underSiege ? I18n.m_118938_("alvidor.hud.city_siege") : "";
        // The title loses the siege tag's width plus a 4 px gap so the two never overlap.
        int titleRoom = MAP_S - (siegeMark.isEmpty() ? 0
                : mc.f_91062_.m_92895_(siegeMark) + 4);
        g.m_280056_(mc.f_91062_, fit(mc, cityLabel, titleRoom), px + PAD, ty, C_LABEL, true);
        if (underSiege)
            g.m_280056_(mc.f_91062_, siegeMark,
                    px + PANEL_W - PAD - mc.f_91062_.m_92895_(siegeMark), ty,
                    blink ? 0xFFFF4040 : 0xFF902020, false);
        ty += 11;
        row(g, mc, px, ty, I18n.m_118938_("alvidor.hud.zone_label"), zone, C_TEXT);
        ty += 10;
        // On your own land the tier is forced to ALLY for coloring, while the text reads "own".
        FactionManager.RelationTier tier = ownLand ? FactionManager.RelationTier.ALLY
                : MapClientCache.relationTierFor(factionId);
        String rel = I18n.m_118938_(ownLand ? "alvidor.hud.relation.own" : relationKey(tier));
        g.m_280056_(mc.f_91062_, fit(mc, faction, MAP_S - mc.f_91062_.m_92895_(rel) - 5), px + PAD, ty, MapMarkerRender.labelColorFor(tier, C_TEXT), false);
        g.m_280056_(mc.f_91062_, rel, px + PANEL_W - PAD - mc.f_91062_.m_92895_(rel), ty, relationColor(tier), false);
        ty += 10;

        // City population — guards and civilians side by side
        if (popGuards >= 0 || popCivil >= 0) {
            int half = MAP_S / 2;
            pool(g, mc, px + PAD,        ty, half - 2, true,  popGuards, popGuardPool, 0xFFCFA46A);
            pool(g, mc, px + PAD + half, ty, half,    false, popCivil,   popCivPool,   0xFF9FBF7A);
        }

        // Cut-off note on the faction line when the city is cut off
        if (cutOff && (popGuards >= 0 || popCivil >= 0)) {
            String cut = I18n.m_118938_("alvidor.hud.cut_off");
            // Placed at ty − 10, which is the faction line, right-aligned.
            g.m_280056_(mc.f_91062_, cut, px + PANEL_W - PAD - mc.f_91062_.m_92895_(cut),
                    ty - 10, C_DIM, false);
        }

        // ── live chat feed below the panel (last 2 lines, fading) ─────────
        List<ChatLog.Entry> recent = ChatLog.recent(6000L, 2);
        long now = System.currentTimeMillis();
        int cy = py + PANEL_H + 2;
        for (var e : recent) {
            long age = now - e.ms();
            // Full opacity up to 5000 ms, then a linear fade to 0 at 6000 ms. For example, an age
            // of 5500 gives about 127. Lines under 0x10 are skipped.
            int alpha = age > 5000L ? (int) (255 * (6000 - age) / 1000f) : 255;
            if (alpha < 0x10) continue;
            // Each chat line is cut to the panel width minus 4 px.
            String line = mc.f_91062_.m_92834_(e.msg().getString(), PANEL_W - 4);
            g.m_280056_(mc.f_91062_, line, px + 2, cy, (Math.min(255, alpha) << 24) | 0x00E8DFC8, false);
            cy += 10;
        }
    }

    /** Small dotted ring for minimap pings. */
    private static void miniRing(GuiGraphics g, int cx, int cy, int r, int col) {
        // A ring always has at least 10 dots, e.g. r = 5 gives 15.
        int steps = Math.max(10, r * 3);
        for (int i = 0; i < steps; i++) {
            double a = i * 2 * Math.PI / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    public static void reset() {
        // Clearing parsedFrom makes the next render rebuild the marker lists even if the cache
        // returns the same sidecar.
        city = outpostFaction = zone = faction = ""; ownLand = false; factionId = FactionId.NONE; underSiege = false; parsedFrom = null;
        CITIES.clear(); VILLAGES.clear(); BiomeTitleHud.reset();
    }
}
