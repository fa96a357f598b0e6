/*
 * Moves wrapped overlays by per-id offsets from HudLayoutConfig and keeps a registry of the
 * rectangles that overlays report, which HudLayoutScreen reads. While a wrapped overlay renders,
 * its offset sits in curOffX/curOffY so HudScale.scissor can shift clip rectangles by the same
 * amount. The previous values are restored afterwards, so nested wraps unwind correctly.
 */
package com.alvidor.client.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class HudPos {
    private HudPos() {}

    public static IGuiOverlay wrap(String id, IGuiOverlay inner) {
        return (gui, g, partialTick, w, h) -> {
            double[] off = HudLayoutConfig.offset(id);
            double prevX = curOffX, prevY = curOffY;
            curOffX = off[0];
            curOffY = off[1];
            try {
                // A zero offset renders directly and skips the calls on g's stack.
                if (off[0] == 0 && off[1] == 0) {
                    inner.render(gui, g, partialTick, w, h);
                    return;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(off[0], off[1], 0);
                inner.render(gui, g, partialTick, w, h);
                g.m_280168_().m_85849_();
            } finally {
                // Restores the outer offset even when the inner render throws.
                curOffX = prevX;
                curOffY = prevY;
            }
        };
    }

    // Offset of the overlay currently being rendered, used to place scissor rectangles
    private static double curOffX = 0, curOffY = 0;

    static double[] currentOffset() {
        // Returns a new array each call, so callers never write to the statics.
        return new double[]{curOffX, curOffY};
    }

    /**
     * Keyed by id, and each report replaces the last one. HudLayoutScreen multiplies these by
     * totalScale, so they are in coordinates before HUD scaling.
     */
    private static final Map<String, int[]> RECTS = new ConcurrentHashMap<>();

    public static void reportRect(String id, int x, int y, int w, int h) {
        RECTS.put(id, new int[]{x, y, w, h});
    }

    public static int[] lastRect(String id) {
        // Returns null for an id that has never reported, which callers skip.
        return RECTS.get(id);
    }
}
