/*
 * Draws the wanted/jail box in the bottom-right corner. A positive jail time in WantedClientCache
 * wins and fills the box with a single countdown row. Otherwise it shows the cached wanted lines
 * whose authKey equals "f:" plus the name of the faction returned by MiniMapHud, up to four of
 * them, with a "+N" row for the rest. When neither applies it draws nothing, except in HUD edit
 * mode, where two translated sample rows are shown. The box height follows the row count, and the
 * box sits above SkillXpHud's panel; each drawn frame reports its rect to HudPos as "wanted_hud".
 */
package com.alvidor.client.gui;

import com.alvidor.client.WantedClientCache;
import com.alvidor.factions.FactionId;
import com.alvidor.network.WantedSyncPacket;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Wanted/jail indicator in the bottom-right corner: the jail countdown, or the
 * wanted entries for the faction whose territory the player is in.
 */
public final class WantedHud {
    private WantedHud() {}

    private static final int C_BG = 0xC8100C06;
    private static final int C_BORDER = 0xFF4A3820;
    private static final int C_RED = 0xFFE0453C;
    private static final int C_TEXT = 0xFFE8DFC8;

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick,
                              int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // No box is drawn while there is no local player or while this options flag is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92063_) return;

        boolean preview = HudEditContext.active();
        int jailSec = WantedClientCache.jailRemainSec();
        FactionId here = MiniMapHud.currentFaction();
        // FactionId.NONE yields a null key, so the list below stays empty; the "f:" prefix must
        // match the authKey format carried in the packet lines.
        String hereKey = here == FactionId.NONE ? null : "f:" + here.name();
        List<WantedSyncPacket.Line> lines = hereKey == null ? List.of()
                : WantedClientCache.lines().stream()
                        .filter(l -> hereKey.equals(l.authKey())).collect(Collectors.toList());
        List<String> previewRows = null;
        if (jailSec <= 0 && lines.isEmpty()) {
            if (!preview) return;
            // Edit-mode preview shows sample rows.
            previewRows = List.of(I18n.m_118938_("alvidor.hud.wanted.preview1"),
                    I18n.m_118938_("alvidor.hud.wanted.preview2"));
        }

        int w = 126;
        // Overflow applies only to real wanted lists longer than four; for example, 6 lines give 4
        // rows plus "+2".
        boolean overflow = jailSec <= 0 && previewRows == null && lines.size() > 4;
        int rowCount = previewRows != null ? previewRows.size() : Math.min(4, lines.size());
        // The extra row is the title. For example, 6 lines give rows 4+1+1=6 and h=4+60+2=66, and
        // the preview gives 3 rows and h=36.
        int rows = (jailSec > 0) ? 1 : (rowCount + 1 + (overflow ? 1 : 0));
        int h = 4 + rows * 10 + 2;
        int x = sw - 5 - w;
        // Stack above the skill panel so the wanted box never draws over it.
        int skillH = SkillXpHud.currentPanelHeight();
        // For example, sh=480, h=66 and skillH=40 give y=480-26-172-4-66-40-4=168; with no skill
        // panel the extra 4 px gap is dropped.
        int y = sh - 26 - 172 - 4 - h - skillH - (skillH > 0 ? 4 : 0);
        HudPos.reportRect("wanted_hud", x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, C_BG);
        g.m_280637_(x, y, w, h, C_BORDER);
        // Jail mode draws only the countdown and skips the wanted rows.
        if (jailSec > 0) {
            g.m_280056_(mc.f_91062_, I18n.m_118938_("alvidor.hud.jail", mmss(jailSec)),
                    x + 5, y + 4, C_RED, true);
            return;
        }
        g.m_280056_(mc.f_91062_, I18n.m_118938_("alvidor.hud.wanted"), x + 5, y + 4, C_RED, true);
        // Rows start below the title line, at 10 px per row.
        int ty = y + 14;
        if (previewRows != null) {
            for (String s : previewRows) {
                g.m_280056_(mc.f_91062_, s, x + 5, ty, C_TEXT, false);
                ty += 10;
            }
            return;
        }
        // Place name, crime and expiry on one row, clipped to the box width.
        for (int i = 0; i < lines.size() && i < 4; i++) {
            WantedSyncPacket.Line l = lines.get(i);
            // The clip width w-10 matches the 5 px inset on each side.
            String s = mc.f_91062_.m_92834_(I18n.m_118938_(l.placeName()) + ": "
                    + I18n.m_118938_(l.crimeTitle()) + " (" + formatExpiry(l.expireRemainTicks()) + ")", w - 10);
            g.m_280056_(mc.f_91062_, s, x + 5, ty, C_TEXT, false);
            ty += 10;
        }
        if (overflow) g.m_280056_(mc.f_91062_, "+" + (lines.size() - 4), x + 5, ty, C_TEXT, false);
    }

    /**
     * Formats minutes and zero-padded seconds; for example, 125 gives "2:05".
     */
    private static String mmss(int sec) {
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    /** Remaining ticks as in-game days and hours; negative means it never expires. */
    private static String formatExpiry(long ticks) {
        if (ticks < 0) return I18n.m_118938_("alvidor.gui.law.never_expires");
        // Uses 24000 ticks per day and 1000 per hour; for example, 50000 gives 2 days and 2 hours,
        // while 500 gives 0 hours, which is shown as 1.
        long days = ticks / 24000L;
        long hours = (ticks % 24000L) / 1000L;
        return days > 0
                ? I18n.m_118938_("alvidor.gui.law.expires_days", days, hours)
                : I18n.m_118938_("alvidor.gui.law.expires_hours", Math.max(1L, hours));
    }

}
