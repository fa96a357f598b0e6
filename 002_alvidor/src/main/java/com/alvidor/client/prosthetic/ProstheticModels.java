/*
 * Draws a prosthetic arm or leg as a set of coloured boxes fitted to a limb model part, instead of
 * the part's own geometry. render reads the part's bounds, picks a box set and a four-colour
 * palette by the series' look, then draws the upper-segment boxes in the part's pose and the
 * lower-segment boxes after the part moves the pose to its lower piece. Each box is given as
 * fractions of a span around the part's first cube, mirrored on x for the left side, and scaled to
 * model units in draw. box and quad then write six lit faces per box to the vertex consumer.
 */
package com.alvidor.client.prosthetic;

import com.alvidor.client.anim.BendablePart;
import com.alvidor.combat.limb.ProstheticSeries;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Procedural look-geometry for prosthetics. */
public final class ProstheticModels {

    private ProstheticModels() {}

    /**
     * Bounds on the prosthetic's half width and half depth, in model pixels, taken from the core
     * cube's extent; a raw half of 2 lies between them.
     */
    private static final float MIN_HALF = 1.6f;
    private static final float MAX_HALF = 2.3f;

    /**
     * Segment tags: UPPER boxes are drawn between the span's top and the joint, LOWER boxes
     * between the joint and the span's bottom, after the pose moves to the lower piece.
     */
    private static final int UPPER = 0;
    private static final int LOWER = 1;

    /**
     * Tone tags index the four-entry arrays returned by palette, from darkest to brightest.
     */
    private static final int DARK = 0;
    private static final int MID = 1;
    private static final int LIGHT = 2;
    private static final int BRIGHT = 3;

    /**
     * One box in span fractions: x and z are fractions of the span's width and depth, y a fraction
     * of its segment's height. Values outside 0..1 stick out past the span, such as a foot at z
     * -0.35.
     */
    private record Part(int seg, float x0, float x1, float y0, float y1, float z0, float z1,
                        int tone) {}

    /**
     * Shorthand for an UPPER-segment box, keeping the tables short.
     */
    private static Part p(float x0, float x1, float y0, float y1, float z0, float z1, int tone) {
        return new Part(UPPER, x0, x1, y0, y1, z0, z1, tone);
    }

    /**
     * Shorthand for a LOWER-segment box.
     */
    private static Part l(float x0, float x1, float y0, float y1, float z0, float z1, int tone) {
        return new Part(LOWER, x0, x1, y0, y1, z0, z1, tone);
    }

    /**
     * Array order matters beyond grouping, since draw pads each box by its index here.
     */
    private static final Part[] ROBOT_ARM = {
        p(0.10f, 0.90f, 0.00f, 0.18f, 0.10f, 0.90f, LIGHT),
        p(0.38f, 0.62f, 0.18f, 1.00f, 0.38f, 0.62f, MID),
        p(0.60f, 0.72f, 0.20f, 0.85f, 0.44f, 0.56f, DARK),
        p(0.25f, 0.75f, 0.86f, 1.04f, 0.25f, 0.75f, LIGHT),
        l(0.40f, 0.60f, 0.00f, 0.72f, 0.40f, 0.60f, MID),
        l(0.30f, 0.42f, 0.05f, 0.70f, 0.44f, 0.56f, DARK),
        l(0.30f, 0.70f, 0.70f, 0.78f, 0.30f, 0.70f, LIGHT),
        l(0.20f, 0.80f, 0.78f, 1.00f, 0.25f, 0.75f, MID),
        l(0.20f, 0.80f, 0.92f, 1.00f, 0.20f, 0.30f, LIGHT)
    };

    /**
     * The last two lower boxes form a foot whose z range runs below 0, reaching past one face of
     * the span.
     */
    private static final Part[] ROBOT_LEG = {
        p(0.05f, 0.95f, 0.00f, 0.20f, 0.05f, 0.95f, LIGHT),
        p(0.38f, 0.62f, 0.20f, 1.00f, 0.38f, 0.62f, MID),
        p(0.60f, 0.72f, 0.25f, 0.90f, 0.32f, 0.44f, DARK),
        p(0.25f, 0.75f, 0.88f, 1.05f, 0.20f, 0.80f, LIGHT),
        l(0.40f, 0.60f, 0.00f, 0.80f, 0.40f, 0.60f, MID),
        l(0.30f, 0.42f, 0.10f, 0.70f, 0.55f, 0.66f, DARK),
        l(0.30f, 0.70f, 0.78f, 0.88f, 0.30f, 0.70f, LIGHT),
        l(0.15f, 0.85f, 0.88f, 1.00f, -0.35f, 0.55f, MID),
        l(0.40f, 0.60f, 0.86f, 1.00f, 0.60f, 0.95f, DARK)
    };

    private static final Part[] TOUGH_ARM = {
        p(0.00f, 1.00f, 0.00f, 0.15f, 0.00f, 1.00f, LIGHT),
        p(0.10f, 0.90f, 0.15f, 0.92f, 0.10f, 0.90f, MID),
        p(0.04f, 0.96f, 0.42f, 0.52f, 0.04f, 0.96f, BRIGHT),
        p(0.20f, 0.80f, 0.90f, 1.05f, 0.20f, 0.80f, DARK),
        l(0.14f, 0.38f, 0.00f, 0.76f, 0.30f, 0.70f, MID),
        l(0.62f, 0.86f, 0.00f, 0.76f, 0.30f, 0.70f, MID),
        l(0.10f, 0.90f, 0.30f, 0.38f, 0.25f, 0.75f, BRIGHT),
        l(0.25f, 0.75f, 0.72f, 0.80f, 0.25f, 0.75f, DARK),
        l(0.15f, 0.85f, 0.80f, 1.00f, 0.20f, 0.80f, MID),
        l(0.15f, 0.85f, 0.92f, 1.00f, 0.15f, 0.25f, BRIGHT)
    };

    private static final Part[] TOUGH_LEG = {
        p(0.00f, 1.00f, 0.00f, 0.15f, 0.00f, 1.00f, LIGHT),
        p(0.08f, 0.92f, 0.15f, 0.90f, 0.08f, 0.92f, MID),
        p(0.86f, 1.04f, 0.20f, 0.80f, 0.40f, 0.60f, DARK),
        p(0.20f, 0.80f, 0.85f, 1.08f, 0.10f, 0.75f, BRIGHT),
        l(0.20f, 0.80f, 0.00f, 0.82f, 0.30f, 0.75f, MID),
        l(0.15f, 0.85f, 0.05f, 0.60f, 0.18f, 0.30f, BRIGHT),
        l(0.30f, 0.70f, 0.80f, 0.88f, 0.30f, 0.70f, LIGHT),
        l(0.05f, 0.95f, 0.88f, 1.00f, -0.40f, 0.90f, DARK)
    };

    /**
     * The first box's x and z run from -0.05 to 1.05, a cuff a little wider than the span on every
     * side.
     */
    private static final Part[] ECONOMY_ARM = {
        p(-0.05f, 1.05f, 0.00f, 0.22f, -0.05f, 1.05f, BRIGHT),
        p(0.20f, 0.35f, 0.22f, 1.00f, 0.40f, 0.60f, DARK),
        p(0.65f, 0.80f, 0.22f, 1.00f, 0.40f, 0.60f, DARK),
        p(0.25f, 0.75f, 0.90f, 1.03f, 0.25f, 0.75f, LIGHT),
        l(0.20f, 0.35f, 0.00f, 0.78f, 0.40f, 0.60f, DARK),
        l(0.65f, 0.80f, 0.00f, 0.78f, 0.40f, 0.60f, DARK),
        l(0.25f, 0.75f, 0.76f, 0.86f, 0.25f, 0.75f, LIGHT),
        l(0.12f, 0.30f, 0.86f, 1.00f, 0.20f, 0.60f, MID),
        l(0.70f, 0.88f, 0.86f, 1.00f, 0.20f, 0.60f, MID)
    };

    private static final Part[] ECONOMY_LEG = {
        p(-0.05f, 1.05f, 0.00f, 0.25f, -0.05f, 1.05f, BRIGHT),
        p(0.20f, 0.35f, 0.25f, 1.00f, 0.40f, 0.60f, DARK),
        p(0.65f, 0.80f, 0.25f, 1.00f, 0.40f, 0.60f, DARK),
        p(0.25f, 0.75f, 0.90f, 1.04f, 0.25f, 0.75f, LIGHT),
        l(0.20f, 0.35f, 0.00f, 0.88f, 0.40f, 0.60f, DARK),
        l(0.65f, 0.80f, 0.00f, 0.88f, 0.40f, 0.60f, DARK),
        l(0.30f, 0.70f, 0.86f, 0.92f, 0.30f, 0.70f, LIGHT),
        l(0.30f, 0.70f, 0.92f, 1.00f, -0.15f, 0.70f, MID)
    };

    private static final Part[] MUSCULAR_ARM = {
        p(-0.10f, 1.10f, 0.00f, 0.30f, -0.10f, 1.10f, MID),
        p(0.05f, 0.95f, 0.30f, 0.90f, 0.05f, 0.95f, DARK),
        p(-0.02f, 1.02f, 0.55f, 0.62f, -0.02f, 1.02f, BRIGHT),
        p(0.10f, 0.90f, 0.88f, 1.05f, 0.10f, 0.90f, LIGHT),
        l(-0.10f, 0.15f, 0.00f, 0.76f, 0.20f, 0.80f, MID),
        l(0.85f, 1.10f, 0.00f, 0.76f, 0.20f, 0.80f, MID),
        l(0.30f, 0.70f, 0.05f, 0.72f, 0.30f, 0.70f, DARK),
        l(-0.10f, 1.10f, 0.20f, 0.28f, 0.15f, 0.85f, BRIGHT),
        l(-0.10f, 1.10f, 0.75f, 1.02f, -0.05f, 1.05f, MID),
        l(-0.10f, 1.10f, 0.95f, 1.08f, -0.12f, 0.30f, LIGHT)
    };

    private static final Part[] ATHLETIC_LEG = {
        p(0.00f, 1.00f, 0.00f, 0.18f, 0.00f, 1.00f, LIGHT),
        p(0.40f, 0.60f, 0.18f, 0.88f, 0.40f, 0.60f, DARK),
        p(0.15f, 0.85f, 0.20f, 0.40f, 0.15f, 0.85f, MID),
        p(0.15f, 0.85f, 0.43f, 0.63f, 0.15f, 0.85f, MID),
        p(0.15f, 0.85f, 0.66f, 0.86f, 0.15f, 0.85f, MID),
        p(0.25f, 0.75f, 0.86f, 1.04f, 0.20f, 0.75f, LIGHT),
        l(0.38f, 0.62f, 0.00f, 0.55f, 0.40f, 0.60f, MID),
        l(0.30f, 0.70f, 0.50f, 0.66f, 0.52f, 0.74f, DARK),
        l(0.30f, 0.70f, 0.64f, 0.80f, 0.62f, 0.86f, DARK),
        l(0.30f, 0.70f, 0.78f, 0.92f, 0.52f, 0.86f, DARK),
        l(0.28f, 0.72f, 0.90f, 1.00f, -0.30f, 0.70f, BRIGHT)
    };

    /**
     * part must implement BendablePart, or the cast throws ClassCastException. The bounds arrays
     * are read as x0, y0, z0, x1, y1, z1, since the midpoints pair indices 0/3, 1/4 and 2/5.
     */
    public static void render(PoseStack ps, VertexConsumer vc, ModelPart part,
                              ProstheticSeries series, boolean leg, boolean left,
                              int light, int overlay) {
        BendablePart bp = (BendablePart) part;
        float[] all = bp.alvidor$bounds();
        // Without bounds nothing is drawn and the pose stack is left untouched.
        if (all == null) {
            return;
        }
        float[] first = ((BendablePart) part).alvidor$firstCube();
        // Width, depth and joint height come from the first cube when there is one, and the full
        // height from all the bounds. For a first cube from x -1 to 3, cx is 1 and the raw half
        // width is 2.
        float[] core = (first != null) ? first : all;

        // The joint sits at the core cube's vertical midpoint and splits the upper and lower
        // segments.
        float jy = (core[1] + core[4]) / 2f;
        float cx = (core[0] + core[3]) / 2f;
        float cz = (core[2] + core[5]) / 2f;
        float hw = Mth.m_14036_((core[3] - core[0]) / 2f, MIN_HALF, MAX_HALF);
        float hd = Mth.m_14036_((core[5] - core[2]) / 2f, MIN_HALF, MAX_HALF);
        float lo = cx - hw;
        float hi = cx + hw;

        Part[] parts = design(series.look, leg);
        int[] pal = palette(series.look);
        // The span keeps the whole part's height but centres the chosen half width and depth on
        // the core. With cx 1 and hw 2, x runs from -1 to 3.
        float[] span = { lo, all[1], cz - hd, hi, all[4], cz + hd };

        // This call and the one after draw enclose both draws, so the part's transform and the
        // lower-piece move apply only to these boxes.
        ps.m_85836_();
        part.m_104299_(ps);
        draw(ps, vc, parts, UPPER, span, span[1], jy, left, pal, light, overlay);
        // The lower piece needs its own transform, so the upper boxes must be drawn first.
        bp.alvidor$toLowerPiece(ps);
        draw(ps, vc, parts, LOWER, span, jy, span[4], left, pal, light, overlay);
        ps.m_85849_();
    }

    /**
     * Maps each box of the given segment from span fractions to model coordinates between y0 and
     * y1, then emits it with its palette tone.
     */
    private static void draw(PoseStack ps, VertexConsumer vc, Part[] parts, int seg, float[] span,
                             float y0, float y1, boolean left, int[] pal, int light, int overlay) {
        float w = span[3] - span[0];
        float d = span[5] - span[2];
        float h = y1 - y0;
        // Both matrices are read once, because every box of this segment shares one pose.
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normals = ps.m_85850_().m_252943_();
        for (int i = 0; i < parts.length; i++) {
            Part part = parts[i];
            if (part.seg != seg) {
                continue;
            }
            // x may run outside 0..1, and the mirrored 1 - x1 then overhangs the other side.
            float x0 = part.x0;
            float x1 = part.x1;
            // The left side mirrors x by swapping and flipping the ends: a box at 0.60..0.72
            // becomes 0.28..0.40.
            float ax = left ? (1f - x1) : x0;
            float bx = left ? (1f - x0) : x1;
            // Inflation grows per box so coincident faces of overlapping boxes don't z-fight.
            float pad = 0.004f * (i + 1);
            // Dividing by 16 turns model pixels into the block units the pose matrix works in.
            box(pose, normals, vc,
                (span[0] + w * ax - pad) / 16f, (y0 + h * part.y0 - pad) / 16f,
                (span[2] + d * part.z0 - pad) / 16f,
                (span[0] + w * bx + pad) / 16f, (y0 + h * part.y1 + pad) / 16f,
                (span[2] + d * part.z1 + pad) / 16f,
                pal[part.tone], light, overlay);
        }
    }

    /** One lit box — the six faces with normals, and the wearer's light applied. */
    private static void box(Matrix4f m, Matrix3f n, VertexConsumer vc,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int rgb, int light, int overlay) {
        // rgb is a packed 0xRRGGBB value; the bits above 23 are ignored.
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;

        // Faces go bottom, top, then -z, +z, -x, +x. Each corner order is paired with the normal
        // that points outward on that side.
        quad(m, n, vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, r, g, b, light, overlay);
        quad(m, n, vc, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, r, g, b, light, overlay);
        quad(m, n, vc, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, 0, 0, -1, r, g, b, light, overlay);
        quad(m, n, vc, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, 0, 0, 1, r, g, b, light, overlay);
        quad(m, n, vc, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, -1, 0, 0, r, g, b, light, overlay);
        quad(m, n, vc, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, 1, 0, 0, r, g, b, light, overlay);
    }

    private static void quad(Matrix4f m, Matrix3f n, VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int r, int g, int b,
                             int light, int overlay) {
        // Every corner gets the same colour, alpha 255, overlay, light and normal. The extra pairs
        // run (0,1), (1,1), (1,0), (0,0) around the face in the order the corners are given.
        vc.m_252986_(m, ax, ay, az).m_6122_(r, g, b, 255).m_7421_(0f, 1f)
            .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, bx, by, bz).m_6122_(r, g, b, 255).m_7421_(1f, 1f)
            .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, cx, cy, cz).m_6122_(r, g, b, 255).m_7421_(1f, 0f)
            .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, dx, dy, dz).m_6122_(r, g, b, 255).m_7421_(0f, 0f)
            .m_86008_(overlay).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    /** Four tones per series, from dark to bright, indexed by a box's tone. */
    private static int[] palette(ProstheticSeries.Look look) {
        // The switch has one case per look and no default. A look added to the enum but not listed
        // here makes the switch fail to compile.
        return switch (look) {
            case ROBOT -> new int[] {0x3E3A36, 0x6A635C, 0x958C82, 0xB8AC98};
            case TOUGH -> new int[] {0x4A4034, 0x7E6C50, 0xA8926A, 0xD0A850};
            case ECONOMY -> new int[] {0x52463A, 0x7C6C58, 0x9E8C72, 0xB8A27C};
            case MUSCULAR -> new int[] {0x3A3838, 0x625F5C, 0x8E8A86, 0xD2A630};
            case ATHLETIC -> new int[] {0x323234, 0x67645F, 0x928E88, 0xB8743C};
        };
    }

    /** The assembly of boxes one part is drawn from, per series and limb. */
    private static Part[] design(ProstheticSeries.Look look, boolean leg) {
        // MUSCULAR legs reuse TOUGH_LEG and ATHLETIC arms reuse ROBOT_ARM, so those pairs share
        // geometry and differ only in palette.
        return switch (look) {
            case ROBOT -> leg ? ROBOT_LEG : ROBOT_ARM;
            case TOUGH -> leg ? TOUGH_LEG : TOUGH_ARM;
            case ECONOMY -> leg ? ECONOMY_LEG : ECONOMY_ARM;
            case MUSCULAR -> leg ? TOUGH_LEG : MUSCULAR_ARM;
            case ATHLETIC -> leg ? ATHLETIC_LEG : ROBOT_ARM;
        };
    }
}
