package com.alvidor.client.gui;

import com.alvidor.client.ui.Names;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.MapViewPacket;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/**
 * Shared marker drawing for the world map: labels, label colours, arrows, pins and
 * diamonds.
 *
 * <p>Everything here is stateless {@link GuiGraphics} drawing: callers do the
 * transform (world → screen under their pan/zoom) and pass screen coordinates.
 */
public final class MapMarkerRender {
    private MapMarkerRender() {}

    /** 深色描边 ARGB — 底图上保证可辨的矢量元素轮廓。 */
    private static final int OUTLINE = 0xFF0A0A0A;

    /** Label text of a place: ash countdown, abandoned beacon, or its name (crossed swords when PvP). */
    public static String beaconLabel(MapViewPacket.Place p) {
        // Ash countdown wins over every other flag: any positive ashMin shows the countdown, even
        // for abandoned or PvP places.
        if (p.ashMin() > 0) return I18n.m_118938_("alvidor.gui.map.ash", p.ashMin());
        if (p.abandoned()) return I18n.m_118938_("alvidor.gui.map.abandoned_beacon");
        String n = Names.of(p.name());
        return p.pvp() ? "\u2694 " + n : n;
    }

    public static int beaconLabelColor(MapViewPacket.Place p) {
        if (p.ashMin() > 0) return 0xFFB0A088;
        // Same order as beaconLabel: ash first, then abandoned and PvP share one colour, and only
        // a live non-PvP place gets the other.
        return !p.abandoned() && !p.pvp() ? 0xFF8DCDFF : 0xFFE65139;
    }

    /**
     * Player-position arrow: a triangle pointing along {@code yawDeg}, with a thin
     * dark outline.
     */
    public static void playerArrow(GuiGraphics g, int cx, int cy, float yawDeg, int fillCol) {
        // Default size in pixels: nose 7 ahead of the centre, base 3 behind it, base half-width 3.
        playerArrow(g, cx, cy, yawDeg, fillCol, 7.0, 3.0, 3.0);
    }

    /** A smaller {@link #playerArrow}. */
    public static void playerArrowSmall(GuiGraphics g, int cx, int cy, float yawDeg, int fillCol) {
        playerArrow(g, cx, cy, yawDeg, fillCol, 5.0, 2.0, 2.0);
    }

    private static void playerArrow(GuiGraphics g, int cx, int cy, float yawDeg, int fillCol,
                                    double nose, double back, double half) {
        // Dark two-pass edge: stamp the same glyph a touch larger in OUTLINE, then the
        // fill on top.
        arrowShape(g, cx, cy, yawDeg, nose + 1.4, back + 1.4, half + 1.3, OUTLINE);
        arrowShape(g, cx, cy, yawDeg, nose, back, half, fillCol);
    }

    private static void arrowShape(GuiGraphics g, int cx, int cy, float yawDeg,
                                   double nose, double back, double half, int col) {
        double rad = Math.toRadians(yawDeg);
        // Player heading direction in map space (screen-x east, screen-y south).
        double dx = -Math.sin(rad);
        // At yaw 0 the heading is (0, 1), pointing down the screen; at yaw 90 it is (-1, 0),
        // pointing left.
        double dy = Math.cos(rad);
        // For yaw 0 this gives (1, 0), so the base corners sit at x ± half.
        double px = dy, py = -dx; // perpendicular (the base's half-extent axis)
        // Nose is the centre pushed along the heading; the two base corners are pulled back by
        // back and pushed out sideways by half.
        fillTriangleAA(g,
                cx + dx * nose,              cy + dy * nose,
                cx - dx * back + px * half,  cy - dy * back + py * half,
                cx - dx * back - px * half,  cy - dy * back - py * half, col);
    }

    public static final int WAYPOINT = 0xFFFF3C9E;
    public static final int WAYPOINT_REACH = 7;

    /**
     * Waypoint pin: an outlined dot at {@code (cx, cy)} with a stem rising from it
     * and a small flag to the right, all with a dark outline.
     */
    public static void waypointPin(GuiGraphics g, int cx, int cy, int col) {
        // Covers cx-1..cx+1 by cy-1..cy+1: a 3×3 dark square under the 1×1 dot of the next fill,
        // leaving a one-pixel ring.
        g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, OUTLINE);
        g.m_280509_(cx, cy, cx + 1, cy + 1, col);
        g.m_280509_(cx, cy - 6, cx + 1, cy, OUTLINE); // the pin's stem
        // One pixel larger than the body on every side; the body is drawn after it so only the rim
        // stays dark.
        fillTriangleAA(g, cx + 1, cy - 6, cx + 1, cy - 2, cx + 6, cy - 4, OUTLINE); // flag outline
        fillTriangleAA(g, cx + 1, cy - 5, cx + 1, cy - 3, cx + 5, cy - 4, col); // flag body
    }

    /** Outline colour per relation tier; neutral gets none. */
    public static int outlineFor(FactionManager.RelationTier tier) {
        // A switch expression over the enum must list every tier, so a new tier will not compile
        // until it is mapped here.
        return switch (tier) {
            case WAR -> 0xFFE0453C;
            case ENEMY -> 0xFFE09A3C;
            case ALLY -> 0xFF46D060;
            // Zero alpha: no outline.
            case NEUTRAL -> 0;
        };
    }

    public static int labelColorFor(FactionManager.RelationTier tier, int normalColor) {
        return switch (tier) {
            // Hostile tiers override the caller's colour; neutral and allied keep it.
            case WAR, ENEMY -> 0xFFFF5A4A;
            case NEUTRAL, ALLY -> normalColor;
        };
    }

    /** Solid diamond of radius {@code r} centred on {@code (cx, cy)}. */
    public static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        diamondPin(g, cx, cy, r, col);
    }

    private static void diamondPin(GuiGraphics g, int cx, int cy, int r, int col) {
        // One horizontal span per row, narrowing towards the top and bottom tips.
        for (int dy = -r; dy <= r; dy++) {
            // Row width is 2·hw+1, so r = 2 gives rows of 1, 3, 5, 3, 1 pixels; r = 0 is a single
            // pixel.
            int hw = r - Math.abs(dy);
            g.m_280509_(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }

    /**
     * Display-only colour for map fills: keeps the hue of the stored colour but
     * raises saturation and brightness to a minimum so it stays legible on terrain.
     */
    public static int mapDisplayColor(int rgb) {
        // Only the low 24 bits are read; any alpha in the input is ignored.
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        // The floors only raise: a colour already above 0.55 saturation or 0.62 brightness keeps
        // its value, and hue never changes.
        float s = Math.min(1f, Math.max(hsb[1], 0.55f));
        float b = Math.min(1f, Math.max(hsb[2], 0.62f));
        // HSBtoRGB sets alpha to 0xFF; the mask drops it so the caller supplies its own alpha.
        return Color.HSBtoRGB(hsb[0], s, b) & 0xFFFFFF;
    }

    /** Anti-aliased triangle fill: each pixel's alpha is scaled by its coverage from the three edges. */
    private static void fillTriangleAA(GuiGraphics g, double x0, double y0,
                                       double x1, double y1, double x2, double y2, int col) {
        double area2 = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
        // Swapping vertices 1 and 2 makes the winding positive, which keeps edgeCoverage's signed
        // distance positive inside the triangle.
        if (area2 < 0) { double t; t = x1; x1 = x2; x2 = t; t = y1; y1 = y2; y2 = t; area2 = -area2; }
        // Collinear or coincident vertices draw nothing.
        if (area2 < 1e-6) return;
        // floor/ceil widen the box so partly covered border pixels are still visited.
        int minX = (int) Math.floor(Math.min(x0, Math.min(x1, x2)));
        int maxX = (int) Math.ceil(Math.max(x0, Math.max(x1, x2)));
        int minY = (int) Math.floor(Math.min(y0, Math.min(y1, y2)));
        int maxY = (int) Math.ceil(Math.max(y0, Math.max(y1, y2)));
        int baseAlpha = (col >>> 24) & 0xFF;
        int rgb = col & 0xFFFFFF;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double px = x + 0.5, py = y + 0.5;
                // A pixel is only as covered as its worst edge; it reaches 1 once its centre is at
                // least 0.5px inside all three.
                double cov = Math.min(edgeCoverage(px, py, x0, y0, x1, y1),
                        Math.min(edgeCoverage(px, py, x1, y1, x2, y2),
                                edgeCoverage(px, py, x2, y2, x0, y0)));
                if (cov <= 0) continue;
                // Coverage 0.5 on alpha 0xFF gives 128.
                int alpha = (int) Math.round(baseAlpha * cov);
                if (alpha > 0) g.m_280509_(x, y, x + 1, y + 1, (alpha << 24) | rgb);
            }
        }
    }

    /** Signed distance of the pixel centre from edge a→b, mapped to a 0..1 coverage with a 0.5px soft edge. */
    private static double edgeCoverage(double px, double py, double xa, double ya, double xb, double yb) {
        double ex = xb - xa, ey = yb - ya;
        double len = Math.sqrt(ex * ex + ey * ey);
        // A zero-length edge clips nothing.
        if (len < 1e-6) return 1.0;
        double dist = (ex * (py - ya) - ey * (px - xa)) / len;
        // A centre exactly on the edge gives 0.5; 0.5px inside gives 1; 0.5px outside gives 0.
        return Math.max(0.0, Math.min(1.0, dist + 0.5));
    }
}
