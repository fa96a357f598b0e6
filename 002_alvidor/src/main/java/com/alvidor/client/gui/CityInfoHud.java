package com.alvidor.client.gui;

import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * City / outpost card under the minimap: the name (with a siege tag), a short divider, the
 * faction line and the guard / civilian counts. 도시 · 장소 정보
 */
public final class CityInfoHud {
    private CityInfoHud() {}

    public static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        if (mc.f_91074_ == null || (!preview && (mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_
                || !KenshiClientConfig.hudCityInfo))) return;
        String city = MiniMapHud.city();
        String outpost = MiniMapHud.outpostFaction();
        // Either a city name or an outpost faction is enough to show the card.
        boolean here = !city.isEmpty() || !outpost.isEmpty();
        if (!here && !preview) return;   // not in a city or outpost

        final int w = 106, h = 34, right = sw - 6 - 1, x = right - w + 1, y = MiniMapHud.cityTop(sh);
        HudPos.reportRect("city_info", x, y, w, h);
        HudArt.scrim(g, x, y, w, h, true);

        // The outpost name takes precedence over the city; the placeholder only appears in the
        // preview.
        String name = !outpost.isEmpty()
                ? I18n.m_118938_("alvidor.hud.outpost", outpost)
                : (city.isEmpty() ? I18n.m_118938_("alvidor.hud.city_preview") : city);
        boolean siege = MiniMapHud.underSiege();
        if (siege) name += " · " + I18n.m_118938_("alvidor.hud.city_siege");
        // Clipping happens after the siege tag is appended, so a long name can cut the tag off.
        name = MiniMapHud.clipTo(mc, name, w - 4);
        int ty = y + 2;
        // right-aligned to the card, red while under siege
        HudArt.text(g, name, right - mc.f_91062_.m_92895_(name) - 1, ty, siege ? 0xFFE06A52 : 0xFFF0E4D4);
        ty += 10;

        // short divider with a drop shadow, right-aligned to the card
        g.m_280509_(right - 30, ty, right, ty + 1, 0xFF3E240C);
        g.m_280509_(right - 31, ty - 1, right - 1, ty, 0xFFB8923E);
        ty += 3;

        MiniMapHud.factionLine(g, mc, right, ty, w - 4);
        ty += 10;

        // Guard and civilian counts, shown once either is known (negative = unknown).
        if (MiniMapHud.popGuards() >= 0 || MiniMapHud.popCivil() >= 0) {
            final int half = 40;
            // Two 40 px columns from the card's right edge. The guard column starts 84 px left of
            // it and is 36 px wide, leaving a 4 px gap.
            MiniMapHud.poolOf(g, mc, right - half * 2 - 4, ty, half - 4, true,
                    MiniMapHud.popGuards(), MiniMapHud.popGuardPool(), 0xFFF0E4D4);
            MiniMapHud.poolOf(g, mc, right - half, ty, half, false,
                    MiniMapHud.popCivil(), MiniMapHud.popCivPool(), 0xFFF0E4D4);
        }
    }
}
