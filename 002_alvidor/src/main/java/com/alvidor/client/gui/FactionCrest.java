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
 * Faction crests, cropped out of the {@link SteelRingLook} cloak textures.
 */
@OnlyIn(Dist.CLIENT)
public final class FactionCrest {
    private FactionCrest() {}

    /** Where the crest sits in the source art and the texture's full size (UV divisors). */
    public static final int SRC_X = 1, SRC_Y = 1, SRC_W = 10, SRC_H = 16, TEX_W = 64, TEX_H = 32;

    public static String texturePath(FactionId f) {
        return SteelRingLook.cloakPath(f);
    }

    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /**
     * A null faction draws the NONE crest. Each texture path gets one cached ResourceLocation for
     * the life of the class, so repeated draws reuse it.
     */
    private static ResourceLocation texture(FactionId f) {
        return CACHE.computeIfAbsent(texturePath(f == null ? FactionId.NONE : f),
                path -> new ResourceLocation("alvidor", path));
    }

    /** Tall (1.6) panel height for this width. */
    public static int heightFor(int w) { return Math.max(1, Math.round(w * SRC_H / (float) SRC_W)); }
    /** The width whose crest is this tall. */
    public static int widthFor(int h) { return Math.max(1, Math.round(h * SRC_W / (float) SRC_H)); }

    /** Draws the crest stretched into {@code w}×{@code h} (top-left at the given pixel). */
    public static void draw(GuiGraphics g, FactionId f, int x, int y, int w, int h) {
        // Samples the 10×16 region at (1,1) of the 64×32 texture and stretches it into w×h. The
        // aspect ratio only holds when h comes from heightFor or w comes from widthFor.
        g.m_280411_(texture(f), x, y, w, h, SRC_X, SRC_Y,
                SRC_W, SRC_H, TEX_W, TEX_H);
    }

    /** The crest inset by 2 px in a framed box with corner accents. */
    public static void drawFramed(GuiGraphics g, FactionId f, int x, int y, int w) {
        // Example: w = 24 gives cw = 20, crest height round(20·16/10) = 32 and box height 36. This
        // must stay in step with framedHeight.
        int cw = w - 4, ch = heightFor(cw) + 4;
        TabStyle.drawBox(g, x, y, w, ch, 0xFF0E0904, 0xFF3A2A14);
        draw(g, f, x + 2, y + 2, cw, heightFor(cw));
        TabStyle.corners(g, x, y, w, ch, 0xFF7A6448, 0xFF0E0904);
    }

    /**
     * Must equal the box height drawFramed uses, so layout reserves exactly what is drawn.
     */
    public static int framedHeight(int w) { return heightFor(w - 4) + 4; }
}
