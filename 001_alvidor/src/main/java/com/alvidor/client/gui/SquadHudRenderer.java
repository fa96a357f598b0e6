/*
 * Draws a top-right panel listing the squads returned by SquadState.sortieSquads. It has a header
 * that depends on how many rows are selected, a separator line, and one numbered row per squad
 * with its name and member count. Every colour is scaled by SquadState.selectionAlpha(), so the
 * whole panel fades together. In HUD edit preview it draws at full alpha and falls back to two
 * sample squads when the list is empty.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Squad list in the top-right corner.
 * Shows the sortie squads, numbered 1–N.
 * Selected rows get a highlighted background, a gold accent and colored text.
 * Fades out via {@link SquadState#selectionAlpha()}.
 */
public final class SquadHudRenderer {

    private static final int PANEL_W = 168;
    private static final int ROW_H   = 14;
    private static final int PAD     = 4;
    private static final int MARGIN  = 5;

    private SquadHudRenderer() {}

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        if (!preview && mc.f_91066_.f_92063_) return;
        if (mc.f_91080_ instanceof SquadManagementScreen) return;

        List<SquadState.SquadEntry> sortie = SquadState.sortieSquads();
        if (sortie.isEmpty()) {
            if (!preview) return;
            sortie = previewSquads();
        }

        float alpha = preview ? 1.0f : SquadState.selectionAlpha();
        // Nothing is drawn once the fade has made the panel practically invisible.
        if (alpha <= 0.005f) return;

        Font font = mc.f_91062_;
        int rows     = sortie.size();
        int selCount = (int) sortie.stream().filter(e -> e.selected).count();
        // The header takes 20 px (padding, text line, padding, separator); e.g. 2 rows give a
        // panel height of 20 + 28 + 4 = 52.
        int headerH  = 4 + 11 + 4 + 1;
        int ph       = headerH + rows * ROW_H + PAD;
        int px       = sw - PANEL_W - MARGIN;
        int py       = MARGIN;
        HudPos.reportRect("squad_hud", px, py, PANEL_W, ph);

        // ── Background ────────────────────────────────────────────────────────
        TabStyle.drawBox(g, px, py, PANEL_W, ph,
                withAlpha(0xBE_100C06, alpha),
                withAlpha(0xFF_4A3820, alpha));  // dark gold border

        // ── Заголовок ─────────────────────────────────────────────────────────
        String header = (selCount == rows && rows > 1)
                ? I18n.m_118938_("alvidor.hud.squads.all")
                : (selCount > 1
                ? I18n.m_118938_("alvidor.hud.squads.n", selCount)
                : I18n.m_118938_("alvidor.hud.squads"));
        g.m_280137_(font, header,
                px + PANEL_W / 2, py + PAD,
                withAlpha(selCount > 1 ? 0xFFD4A840 : 0xFF6A5A3A, alpha));

        // Разделитель
        int sepY = py + PAD + 11 + PAD - 1;
        g.m_280509_(px + PAD, sepY, px + PANEL_W - PAD, sepY + 1,
                withAlpha(0xFF3D2A14, alpha));

        // ── Строки отрядов ────────────────────────────────────────────────────
        for (int i = 0; i < rows; i++) {
            SquadState.SquadEntry squad = sortie.get(i);
            int ry = py + headerH + i * ROW_H;

            boolean sel = squad.selected;

            // Selected row: highlighted background
            if (sel) {
                // The highlight spans the panel inset by 2 px, and a 3 px gold strip on the left
                // marks the selection.
                g.m_280509_(px + 2, ry, px + PANEL_W - 2, ry + ROW_H, withAlpha(0x88604020, alpha));
                g.m_280509_(px + 2, ry,     px + 5,           ry + ROW_H, withAlpha(0xFFD4A840, alpha)); // gold accent
            }

            // Number
            String num = (i + 1) + ".";
            g.m_280056_(font, num,
                    px + PAD + 4, ry + 2,
                    withAlpha(sel ? 0xFFD4A840 : 0xFF5A4A2A, alpha), false);

            // Name, truncated to 120 px
            String name = truncate(font, squad.name, 120);
            g.m_280056_(font, name,
                    px + PAD + 18, ry + 2,
                    withAlpha(sel ? 0xFFFFD070 : 0xFF8A7A5A, alpha), false);

            // Count right-aligned
            String cnt = "[" + squad.members.size() + "]";
            g.m_280056_(font, cnt,
                    px + PANEL_W - PAD - font.m_92895_(cnt), ry + 2,
                    withAlpha(sel ? 0xFFCC9A30 : 0xFF5A4A2A, alpha), false);
        }
    }

    /** Заглушка для режима редактирования HUD, когда отрядов нет. */
    private static List<SquadState.SquadEntry> previewSquads() {
        // Member strings are placeholders; only the list size is read, as the bracketed count.
        SquadState.SquadEntry a = new SquadState.SquadEntry();
        a.name = I18n.m_118938_("alvidor.hud.squads.preview1");
        a.members.add("1");
        a.members.add("2");
        a.members.add("3");
        a.selected = true;
        SquadState.SquadEntry b = new SquadState.SquadEntry();
        b.name = I18n.m_118938_("alvidor.hud.squads.preview2");
        b.members.add("1");
        b.members.add("2");
        return List.of(a, b);
    }

    private static int withAlpha(int argb, float factor) {
        // Signed shift is harmless here because the mask keeps only the alpha byte; the existing
        // alpha is scaled, e.g. 0xBE × 0.5 = 95.
        int a = (int)(((argb >> 24) & 0xFF) * factor);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Text that already fits is returned unchanged; otherwise characters are dropped from the end
     * until the text plus "…" fits. Because the loop stops at one character, a very narrow limit
     * can still return a string wider than maxPx.
     */
    private static String truncate(Font font, String text, int maxPx) {
        if (font.m_92895_(text) <= maxPx) return text;
        while (text.length() > 1 && font.m_92895_(text + "…") > maxPx) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }
}
