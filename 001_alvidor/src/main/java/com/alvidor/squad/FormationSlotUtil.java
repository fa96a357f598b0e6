package com.alvidor.squad;

import net.minecraft.world.phys.Vec3;

/**
 * Per-formation offset rings for the squad movement system. Returns a
 * relative offset {@code (dx, dz)} for a given member index, given the
 * squad's facing direction.
 *
 * Coordinate convention: facing=0 means "facing south" (+z). Forward is
 * the direction the formation moves toward; right is the perpendicular
 * {@code (cos, sin)} of the facing angle.
 *
 * Distance: base slot spacing is a small constant; multiply by
 * {@code distMul} (the order's distance multiplier) and {@code widthMul}.
 */
public final class FormationSlotUtil {

    private FormationSlotUtil() {}

    /**
     * Minimum radius (blocks) of a non-zero slot offset; closer slots are
     * pushed outward to this distance.
     */
    private static final double PLAYER_AVOID = 2.2;

    /**
     * Compute the desired formation offset for slot {@code index} of a
     * squad with {@code total} members facing {@code facingRad}.
     */
    public static Vec3 slotOffset(
            SquadOrder.Formation formation,
            double distMul, double widthMul,
            int index, int total, double facingRad) {

        // Both multipliers scale every distance alike; with mul = 1, spacing is 2.5 and depth 3.0.
        double mul     = distMul * widthMul;
        double spacing = 2.5 * mul;   // base spacing between adjacent slots
        double depth   = 3.0 * mul;   // base forward/back span (for columns/wedges)

        // Facing 0 gives forward (0, +1) and right (1, 0), so right is forward turned a quarter
        // turn.
        double fwdX = -Math.sin(facingRad);
        double fwdZ =  Math.cos(facingRad);
        double rtX  =  Math.cos(facingRad);
        double rtZ  =  Math.sin(facingRad);

        double ox = 0, oz = 0;

        switch (formation) {
            /*  LINE — perpendicular to facing, single row */
            case LINE -> {
                // Centers the row on the anchor: 4 members give spreads -1.5, -0.5, 0.5, 1.5.
                double spread = index - (total - 1) / 2.0;
                ox = rtX * spread * spacing - fwdX * depth;
                oz = rtZ * spread * spacing - fwdZ * depth;
            }
            /*  TIGHT — same as line but narrower spacing and shallower depth */
            case TIGHT -> {
                double spread = index - (total - 1) / 2.0;
                ox = rtX * spread * (spacing * 0.6) - fwdX * (depth * 0.5);
                oz = rtZ * spread * (spacing * 0.6) - fwdZ * (depth * 0.5);
            }
            /*  WIDE — line stretched even farther apart */
            case WIDE -> {
                double spread = index - (total - 1) / 2.0;
                ox = rtX * spread * (spacing * 1.8) - fwdX * depth;
                oz = rtZ * spread * (spacing * 1.8) - fwdZ * depth;
            }
            /*  COLUMN — single-file, behind facing direction */
            case COLUMN -> {
                // Index 0 stays on the anchor; each later member sits 2.25 × mul further back.
                ox = -fwdX * index * (spacing * 0.9);
                oz = -fwdZ * index * (spacing * 0.9);
            }
            /*  WEDGE — V shape opening backward, leader at front */
            case WEDGE -> {
                // Index 0 is the lone tip (wing 0). Odd indices go right and even ones go left, so
                // 1 and 2 together form wing 1.
                int wing = (index + 1) / 2;
                double side = (index % 2 == 0) ? -1.0 : 1.0;
                ox = rtX * side * wing * spacing - fwdX * wing * (depth * 0.7);
                oz = rtZ * side * wing * spacing - fwdZ * wing * (depth * 0.7);
            }
            /*  CIRCLE / GUARD — perimeter ring around centroid */
            case CIRCLE, GUARD -> {
                // The radius grows with size but never drops under one spacing: at mul 1, 3
                // members use 2.5 and 5 members use 3.5.
                double r = Math.max(spacing, total * 0.7 * mul);
                double a = total > 1 ? (Math.PI * 2 * index) / total : 0;
                ox = Math.cos(a) * r;
                oz = Math.sin(a) * r;
            }
            /*  TRIANGLE — pointed forward */
            case TRIANGLE -> {
                int row = 0, col = 0, cum = 0;
                int[] rowSizes = {1, 2, 3, 4, 5, 6};
                for (int r = 0; r < rowSizes.length; r++) {
                    // Rows hold 1 to 6 members, 21 slots in all; index 4 lands in row 2, column 1,
                    // the middle of a 3-wide row.
                    if (index < cum + rowSizes[r]) { row = r; col = index - cum; break; }
                    cum += rowSizes[r];
                }
                double rs = col - (rowSizes[Math.min(row, rowSizes.length - 1)] - 1) / 2.0;
                // Row 0 sits ahead of the anchor, row 1 level with it, and later rows further
                // back.
                ox = fwdX * (1 - row) * (depth * 0.8) + rtX * rs * spacing;
                oz = fwdZ * (1 - row) * (depth * 0.8) + rtZ * rs * spacing;
            }
            /*  DIAMOND — points N/E/S/W of centroid */
            case DIAMOND -> {
                double[] angles = {Math.PI / 2, 0, 3 * Math.PI / 2, Math.PI};
                // Every four members start a new, farther tier: index 5 gets angle 0 at tier 2.
                double a = angles[index % 4];
                int tier = (index / 4) + 1;
                ox = Math.cos(a) * spacing * tier;
                oz = Math.sin(a) * spacing * tier;
            }
            /*  ARBITRARY — pseudo-random ring position hashed from the index */
            case ARBITRARY -> {
                long seed = (long) index * 2654435761L + 987654321L;
                // The low 16 bits of the hash pick the angle; the next 8 bits set a radius between
                // one and two spacings.
                double a = ((seed & 0xFFFFL) / 65535.0) * Math.PI * 2;
                double r = spacing + ((seed >> 16) & 0xFFL) / 255.0 * spacing;
                ox = Math.cos(a) * r; oz = Math.sin(a) * r;
            }
            /*  RANDOM — scattered spiral derived from the index */
            case RANDOM -> {
                double a = (index * 137.508) % (Math.PI * 2);
                double r = spacing * 0.5 + ((index * 0.618) % 1.0) * spacing;
                ox = Math.cos(a) * r; oz = Math.sin(a) * r;
            }
        }

        /* Anti-overlap: push any slot closer than PLAYER_AVOID to the
           center outward along its own radial. */
        double dist = Math.sqrt(ox * ox + oz * oz);
        // Offsets within 0.01 of the anchor stay put, so the wedge tip and the column head keep
        // the center. A RANDOM index 0 at radius 1.25 (mul 1) is pushed out to 2.2.
        if (dist > 0.01 && dist < PLAYER_AVOID) {
            double scale = PLAYER_AVOID / dist;
            ox *= scale; oz *= scale;
        }
        return new Vec3(ox, 0, oz);
    }

    /**
     * Convenience: pull formation, distance and width from a full
     * {@link SquadOrder}; the caller passes the facing.
     */
    public static Vec3 slotOffset(SquadOrder order, int index, int total, double facingRad) {
        return slotOffset(order.getFormation(),
                          order.getDistance().multiplier(),
                          order.getFormationWidth(),
                          index, total, facingRad);
    }
}
