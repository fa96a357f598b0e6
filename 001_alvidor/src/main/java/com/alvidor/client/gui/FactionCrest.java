package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.factions.FactionId;
import com.alvidor.steelring.SteelRingLook;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Faction emblem drawn from the faction's cloak texture.
 *
 * <p>The cloak textures are 64×32 atlases; only the front panel is shown here, at
 * {@code UV=(1,1) 10×16}, keeping the cloak's proportions (10×16, 0.625).
 */
@OnlyIn(Dist.CLIENT)
public final class FactionCrest {
    private FactionCrest() {}

    /** Cloak-atlas front-panel region and the atlas size. */
    public static final int SRC_X = 1, SRC_Y = 1, SRC_W = 10, SRC_H = 16, TEX_W = 64, TEX_H = 32;

    /** The faction's crest texture resource path (for raw {@code blit} call sites). */
    public static String texturePath(FactionId f) {
        return SteelRingLook.cloakPath(f);
    }

    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /**
     * A null faction uses FactionId.NONE's cloak. Each path gets one ResourceLocation, which is
     * reused on later calls.
     */
    private static ResourceLocation texture(FactionId f) {
        return CACHE.computeIfAbsent(texturePath(f == null ? FactionId.NONE : f),
                p -> new ResourceLocation("alvidor", p));
    }

    /** Height for a crest of the given width — the cloak aspect (16/10 = 1.6). */
    public static int heightFor(int w) {
        // For example, width 10 gives 16 and width 25 gives 40. The result is never below 1 px,
        // even for width 0.
        return Math.max(1, Math.round(w * (SRC_H / (float) SRC_W)));
    }

    public static int widthFor(int h) {
        // The inverse of heightFor: height 16 gives width 10.
        return Math.max(1, Math.round(h * (SRC_W / (float) SRC_H)));
    }

    /** Draw the faction's emblem, scaled to {@code w×h} (use {@link #heightFor} for the real aspect). */
    public static void draw(GuiGraphics g, FactionId f, int x, int y, int w, int h) {
        // Samples only the 10×16 front panel of the 64×32 atlas and stretches it to w×h.
        g.m_280411_(texture(f), x, y, w, h, SRC_X, SRC_Y, SRC_W, SRC_H, TEX_W, TEX_H);
    }

    /**
     * A bordered dark panel containing the emblem, sized to the crest's own cloak
     * aspect ({@link #heightFor}).
     */
    public static void drawFramed(GuiGraphics g, FactionId f, int x, int y, int w) {
        // A 2 px pad on each side. For example, w=24 gives inner 20×32 and a box height of 36.
        int pad = 2;
        int innerW = w - pad * 2;
        int innerH = heightFor(innerW);
        int boxH = innerH + pad * 2;
        TabStyle.drawBox(g, x, y, w, boxH, 0xFF0E0904, 0xFF3A2A14);
        draw(g, f, x + pad, y + pad, innerW, innerH);
        // Drawn after the emblem so the corner marks sit on top of it.
        TabStyle.corners(g, x, y, w, boxH, 0xFFE7A83C, 0xFF0E0904);
    }

    /** Box height {@link #drawFramed} would use at width {@code w} (for layout without drawing). */
    public static int framedHeight(int w) {
        // The 4 is the 2 px pad from drawFramed on both sides, so the two must change together.
        return heightFor(w - 4) + 4;
    }
}
