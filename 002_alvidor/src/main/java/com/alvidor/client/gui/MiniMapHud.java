package com.alvidor.client.gui;

import com.alvidor.client.MapClientCache;
import com.alvidor.client.MapProjection;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.client.ui.hud.HudScale;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.factions.FactionId;
import com.alvidor.network.MapViewPacket;
import com.alvidor.worldgen.DarkWaters;
import com.alvidor.worldgen.WorldScale;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The bottom-right mini-map: the streamed world map turned with the player's
 * heading, the player at the center, with place, track, waypoint and raid
 * markers on top. Its zoom is client-local (own keys), with a zoom readout
 * that shows on each change and vanishes after a beat.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MiniMapHud {

    private static final int MARGIN = 6;  // same space from the screen edge on every side
    private static final int MAP_S = 104;          // one square drawn area
    public static final int PANEL_W = MAP_S + 2;   // map + a 1px frame each side
    public static final int PANEL_H = MAP_S + 2;
    /** Gap after each info block. */
    public static final int INFO_GAP = 3;
    // Height of the city info block under the map.
    public static final int CITY_H = 34;
    // Height of the area info block below that.
    public static final int AREA_H = 22;
    /** Total height below the map: each enabled info block plus its gap (0 when both off). */
    public static int belowMap() {
        // With both blocks on: (34 + 3) + (22 + 3) = 62.
        return (KenshiClientConfig.hudCityInfo ? CITY_H + INFO_GAP : 0)
                + (KenshiClientConfig.hudAreaInfo ? AREA_H + INFO_GAP : 0);
    }
    /** Y of the city block, measured up from the bottom margin. */
    public static int cityTop(int sh) {
        // For sh = 240 with both blocks: 240 - 6 - 62 + 3 = 175. The area block then starts at 212
        // and ends at 234, exactly sh - MARGIN. The leading gap sits between the map and the city
        // block.
        return sh - MARGIN - belowMap() + INFO_GAP;
    }
    /** Y of the area block, under the city block when that is shown. */
    public static int areaTop(int sh) {
        return cityTop(sh) + (KenshiClientConfig.hudCityInfo ? CITY_H + INFO_GAP : 0);
    }
    private static final int C_DIM = 0xFFD9CCB4;
    private static final int C_TEXT = 0xFFF0E4D4;    // pale text for the readouts
    private static final int C_FAINT = 0xFF8A7A62;
    /**
     * Starts at minus 2^62 so the readout is hidden at launch: now minus this stays positive and
     * huge. Long.MIN_VALUE would overflow the subtraction to a negative value and show the label.
     */
    private static long zoomShownAt = -4_611_686_018_427_387_904L;
    private static final long ZOOM_LABEL_MS = 1500;

    /** Top Y of the mini-map panel; without the map it is where the info blocks begin. */
    public static int top(int sh) {
        // For sh = 240 with both blocks, the panel top is 240 - 6 - 62 - 106 = 66. Its bottom is
        // at 172, and the 3 px gap lands on cityTop.
        return KenshiClientConfig.hudMinimap ? sh - MARGIN - belowMap() - PANEL_H : sh - MARGIN - belowMap();
    }

    private static final int CONT_GRID = WorldScale.CONTINENT_GRID;
    private static final int CONT_SIZE = WorldScale.CONTINENT_SIZE;
    private static final int TEXW = 4096;

    /** Half-width of the view in world blocks for each zoom step. */
    private static final int[] ZOOM = {48, 96, 192, 384, 768};
    /**
     * Index 2 is the default. Lower indices are closer zoom, which is why zoom-in decrements.
     */
    private static int zoomIdx = 2;

    private static volatile String city = "";       // current town/district name
    private static volatile String outpostFaction = ""; // owning faction of the outpost the player is in ("" outside)
    private static volatile String zone = "";       // current zone name
    private static volatile String faction = "";    // controlling faction
    private static volatile FactionId factionId = FactionId.NONE; // key for the relation lookup
    private static volatile boolean underSiege = false;        // city being sieged
    // Alive guards + civilians, and their pool totals.
    private static volatile int popGuards = -1, popGuardPool = 0;
    private static volatile int popCivil = -1, popCivPool = 0;

    private MiniMapHud() {}

    /** A population row with a tiny icon: a shield for guards, a small figure for
     *  civilians. The count tints by how full the pool is.
     *  @param guard true = guard row, false = civilian row  @param total 0 = none */
    private static void pool(GuiGraphics g, Minecraft mc, int x, int y, int w,
            boolean guard, int alive, int total, int col) {
        // alive = -1 ("unknown") shows as 0. When total is 0 only the count is shown, and it takes
        // the full colour.
        int count = Math.max(0, alive);
        String value = total > 0 ? (count + "/" + total) : String.valueOf(count);
        float frac = total > 0 ? (float) count / total : 1f;
        // Tint bands: above 50% the pool colour, above 20% yellow, otherwise red. For example,
        // 3/10 = 0.3 is yellow.
        int vc = count == 0 ? C_FAINT
                : (frac > 0.5f ? col : (frac > 0.2f ? 0xFFBEB840 : 0xFFE06A52));
        if (guard) shieldIcon(g, x, y, count == 0 ? C_FAINT : col);
        else personIcon(g, x, y, count == 0 ? C_FAINT : col);
        Ui.textLit(g, value, x + w - mc.f_91062_.m_92895_(value), y, vc);
    }

    /** An 8x9 pixel shield in the pool colour, drawn cell by cell at scale 1. */
    private static void shieldIcon(GuiGraphics g, int x, int y, int col) {
        String[] s = {
                "oooooooo", "ohffffpo", "ohffffpo", "ohffffpo",
                "ohffffpo", ".offffo.", ".offffo.", "..offo..", "...oo...",
        };
        pix(g, x, y, col, s);
    }

    /** An 8x9 pixel small figure (head + body) in the pool colour. */
    private static void personIcon(GuiGraphics g, int x, int y, int col) {
        String[] s = {
                "..oooo..", "..offo..", "..offo..", "..oooo..",
                ".oooooo.", "offffffo", "offffffo", "offffffo", "oooooooo",
        };
        pix(g, x, y, col, s);
    }

    /** Paints a pixel-art string grid: 'o' outline, 'f' fill, 'h' light, 'p' shade. */
    private static void pix(GuiGraphics g, int x, int y, int col, String[] rows) {
        // hi and lo are 35% toward white and toward black. A channel of 128 becomes 172 in hi.
        int hi = mixc(col, 0xFFFFFFFF, 0.35f), lo = mixc(col, 0xFF000000, 0.35f);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                // Any other character, such as '.', maps to 0 and is skipped, leaving that cell
                // transparent.
                int k = ch == 'o' ? 0xFF140A04 : ch == 'f' ? col : ch == 'h' ? hi : ch == 'p' ? lo : 0;
                if (k != 0) g.m_280509_(x + c, y + r, x + c + 1, y + r + 1, k);
            }
        }
    }

    private static int mixc(int base, int target, float f) {
        // This is a per-channel linear blend. The base alpha is dropped and the result is always
        // opaque.
        int r = (int) (((base >> 16) & 0xFF) * (1 - f) + ((target >> 16) & 0xFF) * f);
        int gc = (int) (((base >> 8) & 0xFF) * (1 - f) + ((target >> 8) & 0xFF) * f);
        int b = (int) ((base & 0xFF) * (1 - f) + (target & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (gc << 8) | b;
    }

    /** Clips a label to a pixel width with an ellipsis so it never overflows the panel. */
    private static String fit(Minecraft mc, String s, int max) {
        if (s == null) return "";
        if (mc.f_91062_.m_92895_(s) <= max) return s;
        StringBuilder sb = new StringBuilder();
        // Characters are added while the next one plus the ellipsis still fits. If even the
        // ellipsis is too wide, only the ellipsis is returned.
        for (int i = 0; i < s.length() && mc.f_91062_.m_92895_(sb.toString() + s.charAt(i) + "\u2026") <= max; i++) {
            sb.append(s.charAt(i));
        }
        return sb + "\u2026";
    }

    /** Colour for a relation: green ally, pale neutral, reds for enemy and war. */
    private static int relationColor(com.alvidor.factions.FactionManager.RelationTier tier) {
        return switch (tier) {
            case WAR -> 0xFFE06A52;
            case ENEMY -> Tok.MAP_ENEMY;
            case ALLY -> Tok.MAP_ALLY;
            default -> C_TEXT;
        };
    }

    /** Localized relation word (Enemy / Ally / Neutral / War) for the map panel. */
    private static String relationKey(com.alvidor.factions.FactionManager.RelationTier tier) {
        return switch (tier) {
            case WAR -> "alvidor.hud.relation.war";
            case ENEMY -> "alvidor.hud.relation.enemy";
            case ALLY -> "alvidor.hud.relation.ally";
            default -> "alvidor.hud.relation.neutral";
        };
    }

    public static void setInfo(String c, String outpostFac, String z, String f, boolean siege) {
        setInfo(c, outpostFac, z, f, FactionId.NONE, siege);
    }
    public static void setInfo(String c, String outpostFac, String z, String f,
            FactionId fid, boolean siege) {
        // Population -1 means unknown. Claim -1, with cutOff and ownLand false, are the defaults
        // for the shorter forms.
        setInfo(c, outpostFac, z, f, fid, siege, -1, 0, -1, 0);
    }
    public static void setInfo(String c, String outpostFac, String z, String f,
            FactionId fid, boolean siege, int guards, int guardPool,
            int civilians, int civPool) {
        setInfo(c, outpostFac, z, f, fid, siege, guards, guardPool, civilians, civPool,
                -1, 0, false, false);
    }
    private static int claimState = -1;
    private static int claimTicks = 0;
    private static boolean cutOff = false;
    private static boolean ownLand = false;

    public static void setInfo(String c, String outpostFac, String z, String f,
            FactionId fid, boolean siege, int guards, int guardPool,
            int civilians, int civPool, int claim, int claimRemain,
            boolean cut, boolean own) {
        claimState = claim;
        claimTicks = claimRemain;
        cutOff = cut;
        ownLand = own;
        // The claim HUD gets the raw city key, not the display name.
        CityClaimHud.set(claim, claimRemain, c);
        popGuards = guards;
        popGuardPool = guardPool;
        popCivil = civilians;
        popCivPool = civPool;
        // The raw key is compared with the previous raw key before either is replaced. A reset
        // sets zoneKey to null, so the next zone is announced again.
        if (z != null && !z.equals(zoneKey)) BiomeTitleHud.show(z); // announce the new zone
        zoneKey = z;
        // This must run before underSiege is overwritten below, so the siege title shows only on
        // the false-to-true change.
        if (siege && !underSiege)
            BiomeTitleHud.show(net.minecraft.client.resources.language.I18n
                    .m_118938_("alvidor.hud.city_siege")); // announce the siege once
        city = com.alvidor.client.ui.Names.of(c);
        outpostFaction = com.alvidor.client.ui.Names.of(outpostFac);
        zone = com.alvidor.client.ui.Names.of(z);
        faction = com.alvidor.client.ui.Names.of(f);
        factionId = fid; underSiege = siege;
    }
    /** Last reported controlling faction (live key). */
    public static FactionId currentFaction() { return factionId; }
    private static String zoneKey;

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each press is counted once per tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        // Map zoom on dedicated keys; drain every queued press.
        while (com.alvidor.client.input.KenshiKeyBindings.MINIMAP_ZOOM_IN.m_90859_()) {
            zoomIdx = Math.max(0, zoomIdx - 1);
            zoomShownAt = System.currentTimeMillis(); // show the readout on change
        }
        while (com.alvidor.client.input.KenshiKeyBindings.MINIMAP_ZOOM_OUT.m_90859_()) {
            zoomIdx = Math.min(ZOOM.length - 1, zoomIdx + 1);
            zoomShownAt = System.currentTimeMillis();
        }
    }

    /** True in the overworld, unless the player stands over the Dark Waters. */
    public static boolean inMappedWorld(Minecraft mc) {
        // A null player still counts as mapped when the level is the overworld.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(Level.f_46428_)) return false;
        return mc.f_91074_ == null || !DarkWaters.inside(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
    }

    /** Shown where there is no map: animated scan lines and a blinking no-signal message. */
    private static void drawNoSignal(GuiGraphics g, Minecraft mc, int mapX, int mapY) {
        // t advances every 90 ms. Shifting (i + t) mod 6 makes the 3-on, 3-off bands of the 2 px
        // stripes scroll.
        long t = System.currentTimeMillis() / 90;
        for (int i = 0; i < MAP_S; i += 2) {
            int shade = ((i + t) % 6 < 3) ? 0x14FFFFFF : 0x0AFFFFFF;
            g.m_280509_(mapX, mapY + i, mapX + MAP_S, mapY + i + 1, shade);
        }
        // Flicker between two reds.
        String msg = net.minecraft.client.resources.language.I18n
                .m_118938_("alvidor.hud.map_no_signal");
        // The message is one red for 800 ms and the other for 400 ms of each 1200 ms cycle.
        boolean blink = (System.currentTimeMillis() % 1200) < 800;
        Ui.textLit(g, msg, mapX + MAP_S / 2 - mc.f_91062_.m_92895_(msg) / 2,
                mapY + MAP_S / 2 - 4, blink ? 0xFFE06A52 : 0xFFE8745C);
    }

    public static void render(net.minecraftforge.client.gui.overlay.ForgeGui gui, GuiGraphics g,
            float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92063_) return;
        int px = sw - MARGIN - PANEL_W;
        int top = top(sh);

        // The rect is reported before the no-signal branch, so it is registered even without a
        // map.
        HudPos.reportRect("mini_map_hud", px, top, PANEL_W, PANEL_H);
        int mapX = px + 1, mapY = top + 1;

        // Where there's no map to chart, say so instead of drawing one.
        if (!inMappedWorld(mc)) {
            drawNoSignal(g, mc, mapX, mapY);
            return;
        }

        // A texture without an exact projection cannot be aligned with the markers, so it is
        // treated as missing.
        ResourceLocation tex = MapClientCache.texture(0);
        // Without an exact projection the texture can't be aligned; treat it as not loaded.
        if (tex != null && !MapProjection.exact()) tex = null;
        if (tex == null) { // no map yet: show the loading note
            Ui.textLit(g, net.minecraft.client.resources.language.I18n.m_118938_("alvidor.hud.map_loading"),
                    mapX + MAP_S / 2 - mc.f_91062_.m_92895_(net.minecraft.client.resources.language.I18n.m_118938_("alvidor.hud.map_loading")) / 2, mapY + MAP_S / 2 - 4, C_DIM);
        } else {
            // The map turns with the player's heading, so forward is always up.
            int ox = MapProjection.originX(), oz = MapProjection.originZ(),
                    span = MapProjection.spanBlocks();
            // A non-positive width from the cache falls back to 4096. The texture is treated as
            // square, with texW used for both axes.
            int texW = MapClientCache.texW(0); if (texW <= 0) texW = TEXW;
            float yaw = mc.f_91074_.m_146908_();

            int zoom = ZOOM[zoomIdx];
            // At the default step (192) this is 104 / 384, about 0.27 px per block, so the 150 px
            // draw covers about 277 blocks each way.
            float scale = MAP_S / (float) (2 * zoom); // screen px per world block
            // Draw the map larger than the frame so the rotated quad still
            // covers the whole frame at 45°.
            int draw = 150;
            float worldHalf = draw / (2f * scale);    // world blocks the draw covers
            // This converts world blocks to texels on a square texture of texW. With span equal to
            // texW, one texel is one block.
            float uHalf = worldHalf / span * texW;
            float uC = (float) ((mc.f_91074_.m_20185_() - ox) / span * texW);
            float vC = (float) ((mc.f_91074_.m_20189_() - oz) / span * texW);

            // Clip the map texture to the frame.
            HudScale.scissor(g, mapX, mapY, mapX + MAP_S, mapY + MAP_S);
            PoseStack ps = g.m_280168_();
            ps.m_85836_();
            ps.m_252880_(mapX + MAP_S / 2f, mapY + MAP_S / 2f, 0);
            // At yaw 0 the map turns 180 degrees, so world +Z (v grows downward) points up. At yaw
            // 180 it does not turn, and -Z points up.
            ps.m_252781_(Axis.f_252403_.m_252977_(-(yaw + 180f)));
            g.m_280411_(tex, -draw / 2, -draw / 2, draw, draw,
                    uC - uHalf, vC - uHalf, (int) (uHalf * 2), (int) (uHalf * 2), texW, texW);
            ps.m_85849_();
            g.m_280618_();

            // Loading note over the map while it is still streaming.
            if (!MapClientCache.isReady()) {
                String wait = net.minecraft.client.resources.language.I18n.m_118938_("alvidor.hud.map.loading");
                int ww = mc.f_91062_.m_92895_(wait), bx = mapX + MAP_S / 2 - ww / 2, by = mapY + MAP_S / 2 - 4;
                Ui.hudPlate(g, bx - 3, by - 2, ww + 6, 12); // dark backing for legibility
                g.m_280056_(mc.f_91062_, wait, bx, by, C_DIM, false);
            }

            // Place markers are only drawn once the map is ready.
            boolean ready = MapClientCache.isReady();
            // Rotate world directions into screen space with the same angle the map
            // quad used, so every marker sits on the art above it.
            double ma = Math.toRadians(-(yaw + 180f));
            double mcos = Math.cos(ma), msin = Math.sin(ma);
            // edge is 49. Markers are culled to a circle 3 px inside the half-size (52), not to
            // the square frame.
            int cx0 = mapX + MAP_S / 2, cy0 = mapY + MAP_S / 2, edge = MAP_S / 2 - 3;
            // Two passes: kind 1 places first, then kind 0 places with their
            // labels, so those labels land above the earlier dots.
            HudScale.scissor(g, mapX, mapY, mapX + MAP_S, mapY + MAP_S);
            // Pass 0 draws kind 1 icons. Pass 1 draws kind 0 icons and their labels, which are
            // painted after every kind 1 dot.
            for (int pass = 0; pass < 2; pass++) {
            for (MapViewPacket.Place m : MapViewState.places()) {
                // When the map is not ready, no place in either pass is drawn.
                if (!ready) break;
                if (m.kind() != (pass == 0 ? (byte) 1 : (byte) 0)) continue;
                double dx = m.x() - mc.f_91074_.m_20185_();
                double dz = m.z() - mc.f_91074_.m_20189_();
                double sx = (dx * mcos - dz * msin) * scale;
                double sy = (dx * msin + dz * mcos) * scale;
                if (sx * sx + sy * sy > edge * edge) continue;
                int px2 = cx0 + (int) sx, py2 = cy0 + (int) sy;
                com.alvidor.client.gui.MapViewState.Look look =
                        com.alvidor.client.gui.MapViewState.look(m);
                int liveColor = look.color();
                com.alvidor.factions.FactionManager.RelationTier tier = look.tier();
                com.alvidor.client.gui.MapIcons.place(g,
                        pass == 1 ? (byte) 0 : (byte) 1, px2, py2,
                        com.alvidor.client.gui.MapMarkerRender.mapDisplayColor(liveColor),
                        com.alvidor.client.gui.MapMarkerRender.outlineFor(tier));
                // Label the place (glitched when seized), only if it fits inside the map.
                if (pass == 1) {
                boolean seized = SteelRingClient.seized(m.name());
                String shown = com.alvidor.client.ui.Names.of(m.name());
                int lw = mc.f_91062_.m_92895_(shown) / 2;
                // A label is drawn only when it lies entirely inside the frame horizontally and
                // its top, 11 px above the icon, is still below the frame top.
                if (px2 - lw >= mapX + 1 && px2 + lw <= mapX + MAP_S - 1
                        && py2 - 11 >= mapY + 1) {
                    // The width is measured on the string actually drawn (glitched or plain) so it
                    // stays centered.
                    Ui.textLit(g, seized ? SteelRingClient.glitch(shown) : shown,
                            px2 - mc.f_91062_.m_92895_(seized ? SteelRingClient.glitch(shown) : shown) / 2,
                            py2 - 11, seized ? 0xFFE3122B
                            : com.alvidor.client.gui.MapMarkerRender.labelColorFor(tier, C_TEXT));
                }
                } // end label pass
            }
            } // end two passes

            // Kind 2 places: icon only, no label.
            for (MapViewPacket.Place m : MapViewState.places()) {
                if (!ready || m.kind() != 2) continue;
                double dx = m.x() - mc.f_91074_.m_20185_();
                double dz = m.z() - mc.f_91074_.m_20189_();
                double sx = (dx * mcos - dz * msin) * scale;
                double sy = (dx * msin + dz * mcos) * scale;
                if (sx * sx + sy * sy > edge * edge) continue;
                com.alvidor.client.gui.MapIcons.place(g, (byte) 2,
                        cx0 + (int) sx, cy0 + (int) sy, m.color(), 0);
            }

            // Mystery location: a '?' when it falls inside the circle.
            int[] myst = ready ? MapViewState.mystery() : null;
            if (myst != null) {
                double dx = myst[0] - mc.f_91074_.m_20185_();
                double dz = myst[1] - mc.f_91074_.m_20189_();
                double sx = (dx * mcos - dz * msin) * scale;
                double sy = (dx * msin + dz * mcos) * scale;
                if (sx * sx + sy * sy <= edge * edge) {
                    Ui.textLit(g, "?", cx0 + (int) sx - mc.f_91062_.m_92895_("?") / 2,
                            cy0 + (int) sy - 4, 0xFFD8B040);
                }
            }
            // Siege rings, then tracked things: a raid ring, a capture ring
            // (wider) and an attention ring, all pulsing, under the track icon.
            int pulse = 2 + (int) Math.round(Math.sin(System.currentTimeMillis() / 200.0) * 1.0);
            for (int[] s : MapViewState.sieges()) {
                double dx = s[0] - mc.f_91074_.m_20185_();
                double dz = s[1] - mc.f_91074_.m_20189_();
                double sxs = (dx * mcos - dz * msin) * scale;
                double sys = (dx * msin + dz * mcos) * scale;
                if (sxs * sxs + sys * sys > edge * edge) continue;
                miniRing(g, cx0 + (int) sxs, cy0 + (int) sys, 3 + pulse, 0xFFE06A52);
            }
            for (MapViewPacket.Track r : MapViewState.tracks()) {
                double dx = r.x() - mc.f_91074_.m_20185_();
                double dz = r.z() - mc.f_91074_.m_20189_();
                double sxr = (dx * mcos - dz * msin) * scale;
                double syr = (dx * msin + dz * mcos) * scale;
                if (sxr * sxr + syr * syr > edge * edge) continue;
                int px2 = cx0 + (int) sxr, py2 = cy0 + (int) syr;
                // The colour is forced to full alpha, since the packet colour is treated as RGB
                // only.
                int col = 0xFF000000 | r.color();
                boolean capture = r.has(2);
                // Flag 4 gives a raid ring, one px wider when flag 2 (capture) is also set. Flag 8
                // adds a red attention ring. Both are drawn before the icon so the icon sits on
                // top.
                if (r.has(4))
                    miniRing(g, px2, py2, capture ? 4 + pulse : 3 + pulse, col);
                if (r.has(8))
                    miniRing(g, px2, py2, 4 + pulse, 0xFFE06A52);
                com.alvidor.client.gui.MapIcons.track(g, r.kind(), px2, py2, col);
            }

            // Beacons (kind 3) above the tracks, labelled when the label fits.
            for (MapViewPacket.Place m : MapViewState.places()) {
                if (m.kind() != 3) continue;
                double dx = m.x() - mc.f_91074_.m_20185_();
                double dz = m.z() - mc.f_91074_.m_20189_();
                double sx = (dx * mcos - dz * msin) * scale;
                double sy = (dx * msin + dz * mcos) * scale;
                if (sx * sx + sy * sy > edge * edge) continue;
                int px2 = cx0 + (int) sx, py2 = cy0 + (int) sy;
                com.alvidor.client.gui.MapIcons.place(g, (byte) 3,
                        px2, py2, m.color(), 0);
                String bn = com.alvidor.client.gui.MapMarkerRender.beaconLabel(m);
                int lw = mc.f_91062_.m_92895_(bn) / 2;
                if (px2 - lw >= mapX + 1 && px2 + lw <= mapX + MAP_S - 1
                        && py2 - 11 >= mapY + 1) {
                    Ui.textLit(g, bn, px2 - mc.f_91062_.m_92895_(bn) / 2, py2 - 11,
                            com.alvidor.client.gui.MapMarkerRender.beaconLabelColor(m));
                }
            }

            // Waypoint pin, clamped to the rim when it is out of view.
            if (com.alvidor.client.gui.WaypointMarker.isSet()) {
                // The pin is clamped 7 px inside edge (radius 42). A pin at 100 px is scaled by
                // 0.42 onto that rim so the direction stays true.
                double wpEdge = edge - 7; // the pin never pokes past the frame
                double dx = com.alvidor.client.gui.WaypointMarker.x() - mc.f_91074_.m_20185_();
                double dz = com.alvidor.client.gui.WaypointMarker.z() - mc.f_91074_.m_20189_();
                double sxw = (dx * mcos - dz * msin) * scale;
                double syw = (dx * msin + dz * mcos) * scale;
                if (Math.hypot(sxw, syw) > wpEdge) {
                    double k = wpEdge / Math.hypot(sxw, syw);
                    sxw *= k;
                    syw *= k;
                }
                com.alvidor.client.gui.MapMarkerRender.waypointPin(g,
                        cx0 + (int) sxw, cy0 + (int) syw, 0xFFFF3C9E);
            }
            // The player's own raid, as a small square.
            MapViewPacket.MyRaid raid = MapViewState.myRaid();
            if (raid != null) {
                double dx = raid.x() - mc.f_91074_.m_20185_();
                double dz = raid.z() - mc.f_91074_.m_20189_();
                double sx = (dx * mcos - dz * msin) * scale;
                double sy = (dx * msin + dz * mcos) * scale;
                // If it's off the drawn area, pin it to the circle rim so it
                // still shows the direction.
                if (Math.hypot(sx, sy) > edge) {
                    double k = edge / Math.hypot(sx, sy);
                    sx *= k; sy *= k;
                }
                int px2 = cx0 + (int) sx, py2 = cy0 + (int) sy;
                g.m_280509_(px2 - 2, py2 - 2, px2 + 2, py2 + 2, 0xFFD8B040);
            }

            // Marker clipping ends here, so the arrow, N mark and zoom readout are not cut by it.
            g.m_280618_();

            // — player arrow at the center ————
            if (KenshiClientConfig.mapShowPlayer)
                MapMarkerRender.playerArrowSmall(g, mapX + MAP_S / 2, mapY + MAP_S / 2,
                        180f, 0xFF8DCDFF);

            // — N indicator on the rim, turned with the map so it sits at north —
            double a = Math.toRadians(-(yaw + 180f));
            // At yaw 180 the angle is 0, and N sits 44 px straight above the center.
            int r = MAP_S / 2 - 8;
            int nx = mapX + MAP_S / 2 + (int) (r * Math.sin(a));
            int ny = mapY + MAP_S / 2 - (int) (r * Math.cos(a));
            Ui.textLit(g, "N", nx - mc.f_91062_.m_92895_("N") / 2, ny - 4, 0xFFE06A52);

            // — zoom readout, shown on each step then vanishing —————————————
            long sinceZoom = System.currentTimeMillis() - zoomShownAt;
            // The readout lasts 1500 ms after the most recent zoom key.
            if (sinceZoom < ZOOM_LABEL_MS) {
                java.util.List<com.alvidor.client.ui.KeyHint.Pair> zoomLine = java.util.List.of(
                        com.alvidor.client.ui.KeyHint.p(
                                com.alvidor.client.ui.KeyHint.of(
                                        com.alvidor.client.input.KenshiKeyBindings.MINIMAP_ZOOM_IN),
                                net.minecraft.network.chat.Component.m_237113_("")),
                        com.alvidor.client.ui.KeyHint.p(
                                com.alvidor.client.ui.KeyHint.of(
                                        com.alvidor.client.input.KenshiKeyBindings.MINIMAP_ZOOM_OUT),
                                net.minecraft.network.chat.Component.m_237110_(
                                        "alvidor.hud.minimap.zoom", zoom)));
                com.alvidor.client.ui.KeyHint.drawCentered(g, mapX + MAP_S / 2,
                        mapY + MAP_S - 20, zoomLine, C_TEXT, true);
            }
        }

        frame(g, mapX, mapY);
    }

    /** Minimal dark frame around the map. */
    private static void frame(GuiGraphics g, int mapX, int mapY) {
        int ink = 0xFF3E240C;
        // The top and bottom bars span the corners. The side bars stop short, so the two never
        // overlap.
        g.m_280509_(mapX - 1, mapY - 1, mapX + MAP_S + 1, mapY, ink);
        g.m_280509_(mapX - 1, mapY + MAP_S, mapX + MAP_S + 1, mapY + MAP_S + 1, ink);
        g.m_280509_(mapX - 1, mapY, mapX, mapY + MAP_S, ink);
        g.m_280509_(mapX + MAP_S, mapY, mapX + MAP_S + 1, mapY + MAP_S, ink);
    }

    // — accessors for the other HUD parts ———————————————————
    static String city() { return city; }
    /** Faction of the outpost the player is inside ("" when not in an outpost). */
    static String outpostFaction() { return outpostFaction; }
    static String zone() { return zone; }
    static String faction() { return faction; }
    static boolean underSiege() { return underSiege; }
    static boolean cutOff() { return cutOff; }
    static boolean ownLand() { return ownLand; }
    static com.alvidor.factions.FactionId factionId() { return factionId; }
    static int popGuards() { return popGuards; }
    static int popGuardPool() { return popGuardPool; }
    static int popCivil() { return popCivil; }
    static int popCivPool() { return popCivPool; }
    static int relationColorOf(com.alvidor.factions.FactionManager.RelationTier t) { return relationColor(t); }
    /** Faction line in its relation colour, right-aligned; the relation word when no faction is named. */
    static void factionLine(GuiGraphics g, Minecraft mc, int right, int y, int maxW) {
        com.alvidor.factions.FactionManager.RelationTier tier =
                ownLand() ? com.alvidor.factions.FactionManager.RelationTier.ALLY
                        : com.alvidor.client.MapClientCache.relationTierFor(factionId());
        // On your own land the word is "own" and the colour is the ally colour.
        String rel = net.minecraft.client.resources.language.I18n.m_118938_(
                ownLand() ? "alvidor.hud.relation.own" : relationKeyOf(tier));
        // With no faction name, the relation word is shown instead.
        String fl = clipTo(mc, faction().isEmpty() ? rel : faction(), maxW);
        HudArt.text(g, fl,
                right - mc.f_91062_.m_92895_(fl) - 1, y, relationColor(tier));
    }
    static String relationKeyOf(com.alvidor.factions.FactionManager.RelationTier t) {
        return relationKey(t);
    }
    static String clipTo(Minecraft mc, String s, int w) { return clip(mc, s, w); }
    static void poolOf(GuiGraphics g, Minecraft mc, int x, int y, int w, boolean guard,
            int alive, int total, int col) { pool(g, mc, x, y, w, guard, alive, total, col); }

    private static String clip(Minecraft mc, String s, int w) {
        // This clips with "..", unlike fit, which uses a single ellipsis character.
        return mc.f_91062_.m_92895_(s) <= w ? s
                : mc.f_91062_.m_92834_(s, w - mc.f_91062_.m_92895_("..")) + "..";
    }

    /** A 1px ring drawn point by point around (cx, cy). */
    private static void miniRing(GuiGraphics g, int cx, int cy, int r, int col) {
        // At least 10 points per ring. A radius of 5 gives 15 points.
        final int steps = Math.max(10, r * 3);
        for (int i = 0; i < steps; i++) {
            double a = i * 2 * Math.PI / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    /** Clear the location state so the HUD never shows stale data. */
    public static void reset() {
        city = "";
        outpostFaction = "";
        zone = "";
        // Clearing the key makes the next zone report announce itself again.
        zoneKey = null;
        faction = "";
        ownLand = false;
        factionId = com.alvidor.factions.FactionId.NONE;
        underSiege = false;
        BiomeTitleHud.reset();
    }
}
