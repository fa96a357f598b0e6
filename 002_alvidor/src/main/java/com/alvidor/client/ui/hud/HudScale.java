package com.alvidor.client.ui.hud;

import com.alvidor.client.gui.HudPos;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Échelle de rendu du HUD, appliquée à la pose de la GuiGraphics pendant le rendu d'un overlay.
 */
public final class HudScale {
    /** Facteur d'échelle appliqué aux overlays du HUD. */
    public static final float F = 1.0F;

    /**
     * Only the static helpers are used, so the class is never instantiated.
     */
    private HudScale() {
    }

    private static float scale = 1.0F;

    /** L'échelle active au moment du rendu courant, 1.0 partout hors passe HUD. */
    public static float f() {
        return scale;
    }

    /**
     * Enveloppe un overlay pour qu'il dessine à l'échelle du HUD: la pose est mise à l'échelle et
     * les dimensions d'écran transmises sont divisées d'autant.
     */
    public static IGuiOverlay scaled(IGuiOverlay delegate) {
        // Each call wraps one overlay. The pose push/pop stays balanced per render, so nested or
        // following overlays see an unchanged pose.
        return (gui, g, pt, w, h) -> {
            scale = 1.0F;
            // La pose est rétablie même si l'overlay lève une exception.
            g.m_280168_().m_85836_();
            // Depth is left at 1 so z ordering between HUD layers is not affected by the scale.
            g.m_280168_().m_85841_(F, F, 1.0F);
            try {
                // The overlay lays out in scaled units. With F at 2.0, a 640×360 screen would be
                // passed as 320×180.
                delegate.render(gui, g, pt, Math.round(w / F), Math.round(h / F));
            } finally {
                g.m_280168_().m_85849_();
                scale = 1.0F;
            }
        };
    }

    /**
     * Le scissor ne suit pas la pose: les coordonnées sont converties ici avec l'échelle active
     * et le décalage courant du HUD.
     */
    public static void scissor(GuiGraphics g, double x1, double y1, double x2, double y2) {
        // The scissor takes screen pixels, while the caller passes pose-space coordinates.
        double[] off = HudPos.currentOffset();
        // Start corners are floored and end corners ceiled, so a partly covered pixel is kept. For
        // example, x1 10.4 → 10 and x2 20.2 → 21.
        g.m_280588_(
                (int) Math.floor(x1 * scale + off[0]), (int) Math.floor(y1 * scale + off[1]),
                (int) Math.ceil(x2 * scale + off[0]), (int) Math.ceil(y2 * scale + off[1]));
    }
}
