package com.alvidor.client.gui;

import com.alvidor.client.PvpClientState;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The wilderness companion to {@link CityInfoHud}: under the minimap it shows the current area
 * name (or "wasteland" when there is none), the PvP tag when a choice exists, and the faction line.
 */
public final class AreaInfoHud {
    private AreaInfoHud() {}

    public static void render(@SuppressWarnings("unused") ForgeGui gui, GuiGraphics g,
                              @SuppressWarnings("unused") float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        // Needs a player. Outside the HUD editor preview it also stays hidden when either option
        // flag is set or the config turns it off.
        if (mc.f_91074_ == null || (!preview && (mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_
                || !KenshiClientConfig.hudAreaInfo))) return;
        String zone = MiniMapHud.zone();
        // The preview still draws with an empty zone and falls back to the wasteland label below.
        if (zone.isEmpty() && !preview) return;   // no client-side zone → nothing to say yet

        // The card's right edge sits 7 px inside the screen and spans exactly w columns; e.g.
        // sw=320 gives right=313 and x=208.
        final int w = 106, h = 22, right = sw - 6 - 1, x = right - w + 1, y = MiniMapHud.areaTop(sh);
        HudPos.reportRect("area_info", x, y, w, h);
        HudArt.scrim(g, x, y, w, h, true);

        final int labelX = x + 3;
        String z = MiniMapHud.clipTo(mc, zone.isEmpty()
                ? I18n.m_118938_("alvidor.hud.wasteland") : zone, w - 12);
        int ty = y + 2;
        // Right-aligns the zone one pixel inside the card edge; the diamond goes 6 px left of the
        // text.
        int zx = right - mc.f_91062_.m_92895_(z) - 1;
        diamond(g, zx - 6, ty + 3);
        HudArt.text(g, z, zx, ty, 0xFFD9CCB4);
        ty += 10;
        // PvP choice/status left-aligned on the second row; the faction line gets the remaining width.
        int tagW = 0;
        if (PvpClientState.choice()) {
            String tag = PvpClientState.hudLabel();
            HudArt.text(g, tag, labelX, ty, PvpClientState.pvp() ? 0xFFCB4D4E : 0xFFA8B774);
            // The tag width plus a 6 px gap is taken from what the faction line may use.
            tagW = mc.f_91062_.m_92895_(tag) + 6;
        }
        MiniMapHud.factionLine(g, mc, right, ty, w - 4 - tagW);
    }

    /** Tiny 5px diamond marker: tan fill over a dark drop shadow. */
    private static void diamond(GuiGraphics g, int cx, int cy) {
        // half runs 0,1,2,1,0, so the rows are 1,3,5,3,1 px wide. The shadow is offset one pixel
        // down-right and drawn first so the fill covers it.
        for (int r = -2; r <= 2; r++) {
            int half = 2 - Math.abs(r);
            g.m_280509_(cx - half + 1, cy + r + 1, cx + half + 2, cy + r + 2, 0xFF3E240C);
            g.m_280509_(cx - half, cy + r, cx + half + 1, cy + r + 1, 0xFFB8923E);
        }
    }
}
