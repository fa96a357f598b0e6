package com.alvidor.client.gui;

import com.alvidor.factions.FactionManager;
import com.alvidor.worldgen.faction.WorldFaction;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Canvas primitives shared by the map views that draw icons: outlined player
 * arrows, waypoint pins and settlement pins, plus helpers that pick colours
 * from the local player's standing with a faction.
 *
 * Shapes are built from anti-aliased triangles and filled rectangles, not textures.
 */
public final class MapMarkerRender {

    /** Near-black outline drawn around the markers. */
    private static final int OUTLINE = 0xFF0A0A0A;

    /** Cursor distance (px) that counts as "on" a marker/waypoint. */
    public static final int WAYPOINT_REACH = 7;

    private MapMarkerRender() {}

    /**
     * An arrowhead pointing with {@code yawDeg} around {@code (cx, cy)}: nose +7,
     * tail −3, half-width 3. Inner triangle is the fill, outer is the outline.
     */
    public static void playerArrow(GuiGraphics g, int cx, int cy, float yawDeg, int fillCol) {
        playerArrow(g, cx, cy, yawDeg, fillCol, 7, 3, 3);
    }

    /** Smaller arrow (nose +5, tail −2, half-width 2). */
    public static void playerArrowSmall(GuiGraphics g, int cx, int cy, float yawDeg, int fillCol) {
        playerArrow(g, cx, cy, yawDeg, fillCol, 5, 2, 2);
    }

    private static void playerArrow(GuiGraphics g, int cx, int cy, float yawDeg, int fillCol,
            double nose, double back, double half) {
        // The outline layer goes first and is larger (1.4 px more at nose and tail, 1.3 px more at
        // each side), so the fill drawn over it leaves a rim showing. For the default arrow the
        // outline is nose 8.4, tail 4.4, half-width 4.3.
        arrowShape(g, cx, cy, yawDeg, nose + 1.4, back + 1.4, half + 1.3, OUTLINE);
        arrowShape(g, cx, cy, yawDeg, nose, back, half, fillCol);
    }

    /**
     * One layer of the arrowhead: nose along the heading, tail behind, half-width
     * across. The forward vector is {@code (−sin, +cos)} of the yaw in map px and
     * the perpendicular is {@code (cos, sin)}.
     */
    private static void arrowShape(GuiGraphics g, int cx, int cy, float yawDeg,
            double nose, double back, double half, int col) {
        double a = Math.toRadians(yawDeg);
        // Yaw 0 points toward +y on the map and yaw 90 toward −x.
        double dx = -Math.sin(a), dy = Math.cos(a);   // forward
        // The tail corners sit symmetrically on either side of the heading, so the sign of this
        // perpendicular does not change the shape.
        double px = dy,           py = -dx;            // right (perp)
        fillTriangleAA(g, cx + dx * nose,  cy + dy * nose,
                           cx - dx * back + px * half, cy - dy * back + py * half,
                           cx - dx * back - px * half, cy - dy * back - py * half, col);
    }

    /**
     * A waypoint pin rooted at {@code (cx, cy)}: an outlined dot at the root, a
     * staff rising from it and a small outlined triangular flag on the staff's right.
     */
    public static void waypointPin(GuiGraphics g, int cx, int cy, int col) {
        // Each outline is drawn before its fill, which then covers all but a one-pixel rim.
        g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, OUTLINE); // outline around the root
        g.m_280509_(cx, cy, cx + 1, cy + 1, col);          // root pixel
        g.m_280509_(cx, cy - 6, cx + 1, cy, OUTLINE);       // staff
        // The flag fill is the outline triangle inset by one pixel at top, bottom and tip.
        fillTriangleAA(g, cx + 1, cy - 6, cx + 1, cy - 2, cx + 6, cy - 4, OUTLINE); // flag outline
        fillTriangleAA(g, cx + 1, cy - 5, cx + 1, cy - 3, cx + 5, cy - 4, col);     // flag fill
    }

    /**
     * A settlement pin: a small diamond whose rim wears the local player's
     * relation colour and whose core is the faction's {@link #mapDisplayColor},
     * plus a light centre dot on a city. {@code full} draws it at full size,
     * otherwise at half size.
     */
    public static void settlementPin(GuiGraphics g, int cx, int cy, int factionColor,
            boolean isCity, FactionManager.RelationTier tier, boolean full) {
        // Radii are full city 4/3, full village 2/1, half city 2/1 and half village 1/0. The rim
        // is therefore always one pixel, and a radius of 0 is a single-pixel core.
        int rOut = full ? (isCity ? 4 : 2) : (isCity ? 2 : 1);
        int rIn  = full ? (isCity ? 3 : 1) : (isCity ? 1 : 0);
        // This switch has no default, so adding a RelationTier constant makes it fail to compile
        // until the new tier gets a case here.
        int outline = switch (tier) {
            case WAR     -> 0xFFE0453C;
            case ENEMY   -> 0xFFE09A3C;
            case ALLY    -> 0xFF46D060;
            case NEUTRAL -> OUTLINE;
        };
        // mapDisplayColor returns RGB without alpha, so full opacity is put back here.
        int fill = 0xFF000000 | MapMarkerRender.mapDisplayColor(factionColor);
        diamondPin(g, cx, cy, rOut, outline);
        diamondPin(g, cx, cy, rIn,  fill);
        // The city dot is drawn last and is semi-transparent, so the core colour shows through it.
        if (isCity) g.m_280509_(cx, cy, cx + 1, cy + 1, 0xC0FFF4D8);
    }

    /** Colour for a settlement's name label: ally/neutral keep {@code normalColor};
     *  a war- or enemy-tier faction's name reads red. */
    public static int labelColorFor(FactionManager.RelationTier tier, int normalColor) {
        return switch (tier) {
            case WAR, ENEMY -> 0xFFFF5A4A;
            case ALLY, NEUTRAL -> normalColor;
        };
    }

    /** A filled diamond of half-width/height {@code r} (so {@code 2r+1} wide/tall),
     *  as filled rows. {@code r<=0} degenerates to a single pixel. */
    private static void diamondPin(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // For r = 2 the rows are 1, 3, 5, 3 and 1 pixels wide.
            int hw = r - Math.abs(dy);
            g.m_280509_(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }

    /**
     * A faction colour adjusted for the dark map: saturation raised to at least
     * 0.55 and brightness to at least 0.62, returned as RGB without alpha.
     */
    public static int mapDisplayColor(int argb) {
        // The input's alpha is ignored.
        float[] hsb = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF,
                argb & 0xFF, null);
        // Saturation and brightness are only ever raised, never lowered, and the hue is always
        // kept. A colour already at 0.8/0.9 comes back unchanged.
        float s = Math.min(1f, Math.max(hsb[1], 0.55f));
        float b = Math.min(1f, Math.max(hsb[2], 0.62f));
        // HSBtoRGB sets alpha to 0xFF, so it is masked off.
        return Color.HSBtoRGB(hsb[0], s, b) & 0xFF_FFFF;
    }

    /**
     * The faction whose current colour, or failing that whose default colour,
     * matches {@code argb} (alpha ignored); {@code null} when none does.
     */
    public static WorldFaction worldFactionForColor(int argb) {
        // All current colours are tried before any default colour, so a faction's current colour
        // beats another faction's matching default.
        for (var wf : WorldFaction.values()) {
            if ((wf.color & 0xFF_FFFF) == (argb & 0xFF_FFFF)) return wf;
        }
        for (var wf : WorldFaction.values()) {
            if ((wf.defaultColor & 0xFF_FFFF) == (argb & 0xFF_FFFF)) return wf;
        }
        return null;
    }

    /** Anti-aliased triangle fill: each pixel's alpha is scaled by how far its
     *  centre lies inside all three edges, so edges blend instead of stair-stepping. */
    private static void fillTriangleAA(GuiGraphics g,
            double x0, double y0, double x1, double y1, double x2, double y2, int col) {
        double area2 = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
        // Swapping vertices 1 and 2 makes the area positive. edgeCoverage measures the inside as
        // positive only under that orientation.
        if (area2 < 0) { // orient so the inside is positive
            double t; t = x1; x1 = x2; x2 = t; t = y1; y1 = y2; y2 = t; area2 = -area2;
        }
        // A zero-area triangle (collinear or repeated vertices) draws nothing.
        if (area2 < 1e-6) return;

        // The box is rounded outward so pixels in the half-pixel ramp outside an edge are still
        // visited.
        int minX = (int) Math.floor(Math.min(x0, Math.min(x1, x2)));
        int maxX = (int) Math.ceil(Math.max(x0, Math.max(x1, x2)));
        int minY = (int) Math.floor(Math.min(y0, Math.min(y1, y2)));
        int maxY = (int) Math.ceil(Math.max(y0, Math.max(y1, y2)));
        int baseAlpha = (col >>> 24) & 0xFF;
        int rgb = col & 0xFF_FFFF;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double px = x + 0.5, py = y + 0.5;
                // A pixel's coverage is its weakest edge, so corners fade along both edges.
                double cov = Math.min(edgeCoverage(px, py, x0, y0, x1, y1),
                        Math.min(edgeCoverage(px, py, x1, y1, x2, y2),
                                 edgeCoverage(px, py, x2, y2, x0, y0)));
                if (cov <= 0) continue;
                // Coverage scales only alpha, so a translucent colour gets proportionally fainter
                // edges.
                int a = (int) Math.round(baseAlpha * cov);
                if (a > 0) g.m_280509_(x, y, x + 1, y + 1, (a << 24) | rgb);
            }
        }
    }

    /** Coverage of pixel centre (px, py) by the oriented edge a→b: 1 inside,
     *  0 outside, a one-pixel linear ramp across the edge. */
    private static double edgeCoverage(double px, double py,
            double xa, double ya, double xb, double yb) {
        double ex = xb - xa, ey = yb - ya;
        double len = Math.sqrt(ex * ex + ey * ey);
        if (len < 1e-6) return 1; // degenerate edge must not erase the triangle
        // Signed distance of the pixel centre from the edge, positive inside. A centre exactly on
        // the edge gets 0.5; one half a pixel or more inside gets 1.
        double dist = (ex * (py - ya) - ey * (px - xa)) / len;
        return Math.max(0, Math.min(1, dist + 0.5));
    }
}
