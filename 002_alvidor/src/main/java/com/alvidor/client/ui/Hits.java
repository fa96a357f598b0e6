package com.alvidor.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Click regions recorded while drawing.
 *
 * Whatever is drawn writes down its rectangle here, and clicks walk
 * {@link #zones} instead of recomputing the layout, so only what was
 * actually drawn can be hit.
 */
public final class Hits {

    /** Restored to "nothing clipped". */
    private int cx0 = -1 << 30, cy0 = -1 << 30, cx1 = (1 << 30) - 1, cy1 = (1 << 30) - 1;

    private record Zone(int x, int y, int w, int h, boolean off, Runnable act) {}

    private final List<Zone> zones = new ArrayList<>();

    /** Call before drawing, or the last frame's regions still take clicks. */
    public void clear() { zones.clear(); unclip(); }

    /** Regions outside the viewport do not take clicks, just as they do not draw. */
    public void clip(int x, int y, int w, int h) { cx0 = x; cy0 = y; cx1 = x + w; cy1 = y + h; }
    public void unclip() { cx0 = cy0 = -(1 << 30); cx1 = cy1 = (1 << 30) - 1; }

    public void add(int x, int y, int w, int h, Runnable act) { put(x, y, w, h, false, act); }

    private void put(int x, int y, int w, int h, boolean off, Runnable act) {
        // Only the visible part is stored, and a region clipped to nothing is dropped.
        int x0 = Math.max(x, cx0), y0 = Math.max(y, cy0);
        int x1 = Math.min(x + w, cx1), y1 = Math.min(y + h, cy1);
        if (x1 > x0 && y1 > y0) zones.add(new Zone(x0, y0, x1 - x0, y1 - y0, off, act));
    }

    /**
     * Draw a bordered button and record it at once, so the rectangle and the
     * click come from one call.
     */
    public void button(GuiGraphics g, int x, int y, int w, Ui.Kind kind,
                       Component label, int mx, int my, boolean off, Runnable act) {
        boolean hov = !off && Ui.in(mx, my, x, y, w, 14);
        Ui.button(g, x, y, w, 14, kind, hov, false, off);
        Ui.buttonLabel(g, x, y, w, 14, Ui.fit(label, w - 6), false, off);
        // Disabled buttons are still recorded, so a click on them plays the deny sound instead of
        // reaching whatever lies beneath.
        put(x, y, w, 14, off, act);
    }

    public void button(GuiGraphics g, int x, int y, int w, Ui.Kind kind, Component label,
                       int mx, int my, Runnable act) {
        button(g, x, y, w, kind, label, mx, my, false, act);
    }

    /** Last in, first: a region drawn on top of another is the one meant to be hit. */
    public boolean click(double mx, double my) {
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (Ui.in(mx, my, z.x, z.y, z.w, z.h)) {
                if (z.off) Sounds.deny();
                else { Sounds.click(); z.act.run(); }
                // Any hit consumes the click, disabled or not, so lower regions never see it.
                return true;
            }
        }
        return false;
    }
}
