/*
 * Computes one HUD scale factor from the configured hudScale and the current GUI scale, then
 * applies it to wrapped overlays and to clip rectangles. Overlays wrapped here get a scaled
 * transform and a shrunken width and height, so they lay out in scaled units. scissor turns those
 * units back into screen units using the same factor plus HudPos's current offset.
 */
package com.alvidor.client.gui;

import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class HudScale {

    private static final float REFERENCE_GUI_SCALE = 2.0f;

    private HudScale() {}

    // Configured HUD scale made independent of the vanilla GUI scale setting
    public static float totalScale() {
        // Example: hudScale 1.0 gives 1×2/2=1.0 at GUI scale 2 and 2/3≈0.667 at GUI scale 3. A
        // non-positive GUI scale is treated as 2.
        double vanilla = Minecraft.m_91087_().m_91268_().m_85449_();
        if (vanilla <= 0.0) vanilla = REFERENCE_GUI_SCALE;
        return (float) (KenshiClientConfig.hudScale * REFERENCE_GUI_SCALE / vanilla);
    }

    public static IGuiOverlay wrap(IGuiOverlay inner) {
        return (gui, g, partialTick, w, h) -> {
            float s = totalScale();
            // A factor within 0.001 of 1 renders without a transform.
            if (Math.abs(s - 1f) < 0.001f) {
                inner.render(gui, g, partialTick, w, h);
                return;
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_85841_(s, s, 1f);
            inner.render(gui, g, partialTick,
                    Math.round(w / s), Math.round(h / s));
            g.m_280168_().m_85849_();
        };
    }

    public static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        float s = totalScale();
        double[] off = HudPos.currentOffset();
        // Each corner is scaled and then offset, the same r*s+off mapping HudLayoutScreen uses for
        // outlines.
        g.m_280588_(
                (int) Math.round(x1 * s + off[0]), (int) Math.round(y1 * s + off[1]),
                (int) Math.round(x2 * s + off[0]), (int) Math.round(y2 * s + off[1]));
    }
}
