/*
 * Shows one city's state from a single server snapshot in one centred card. The city-name title
 * and a right-aligned "yours" label sit at the top. Below them the city pane draws the garrison
 * bar, rows and a wrapped note, and the rule pane starts under wherever that note ends. layout
 * sets the panel geometry, which both render and click read. renderRule records the hire button's
 * y, and clickCity hit-tests against it, so clicks rely on a prior render. A valid click only
 * sends a BUY_GUARD request; the shown numbers stay as received.
 */
package com.alvidor.client.gui;

import com.alvidor.city.GarrisonPrice;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Tok;
import com.alvidor.network.CityRulePacket;
import com.alvidor.network.CityScreenOpenPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The city screen, two panes:
 *
 * 1) CITY — garrison bar, supply, can-take count, ruin, and one quiet note.
 * 2) RULE — income, treasury and the hire-guard button.
 */
@OnlyIn(Dist.CLIENT)
public final class CityScreen extends ScaledScreen {

    /**
     * ROW_H is the hire button's height in both drawing and hit-testing, so changing it keeps the
     * two in step.
     */
    private static final int PAD = 6, COL_GAP = 10, BLOCK_GAP = 8,
            ROW_H = 20, ROW_GAP = 4, MAX_W = 470;

    /**
     * Read-only snapshot; nothing here writes back to it, so garrison and price checks use the
     * values from when the screen opened.
     */
    private final CityScreenOpenPacket data;

    /**
     * Set by layout and read by both rendering and click handling.
     */
    private int panelX, panelY, panelW, panelH;
    /** hit rect for the hire-guard button, captured at render. */
    private int hireY;

    /**
     * Private; screens are made through open, which also displays them.
     */
    private CityScreen(CityScreenOpenPacket data) {
        super(Component.m_237113_(Names.of(data.cityName)));
        this.data = data;
    }

    public static void open(CityScreenOpenPacket pkt) {
        Minecraft.m_91087_().m_91152_(new CityScreen(pkt));
    }

    @Override
    protected void layout() {
        panelW = TabStyle.panelW(this.f_96543_, MAX_W);
        // Height is capped at 300 and leaves 20 px of margin; e.g. screen height 240 gives panelH
        // 220 and panelY max(6, 10) = 10, while 400 gives 300 and 50.
        panelH = Math.min(this.f_96544_ - 20, 300);
        panelX = TabStyle.panelX(this.f_96543_, panelW);
        panelY = Math.max(PAD, (this.f_96544_ - panelH) / 2);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        UiFx.frame();
        TabStyle.card(g, panelX, panelY, panelW, panelH);
        // The name is truncated 120 px short of the panel width, leaving room for the
        // right-aligned label.
        g.m_280056_(this.f_96547_,
                UiLayout.truncate(Names.of(data.cityName), panelW - 120, this.f_96547_::m_92895_),
                panelX + PAD, panelY + 5, Tok.TEXT, false);

        String mine = I18n.m_118938_("alvidor.gui.city.yours");
        // Right-aligns the label: x is the panel's right edge minus PAD minus the text's width.
        g.m_280056_(this.f_96547_, mine,
                panelX + panelW - PAD - this.f_96547_.m_92895_(mine), panelY + 5, Tok.TEXT, false);

        int by = panelY + 18;
        int bw = panelW - PAD * 2;
        int bottom = renderCity(g, panelX + PAD, by, bw);
        // The rule pane starts 8 px below where the city pane stopped, so its position moves with
        // the number of wrapped note lines.
        renderRule(g, mouseX, mouseY, panelX + PAD, bottom + 8, bw);
    }

    /** City pane; returns the y it left off at. */
    private int renderCity(GuiGraphics g, int x, int y, int w) {
        TabStyle.section(g, this.f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.garrison"), null);
        y += 17;
        // A guardMax of 0 or less yields an empty bar instead of dividing by zero; e.g. garrison 3
        // of 12 fills 0.25 of the bar.
        float frac = data.guardMax <= 0 ? 0f : (float) data.garrison / data.guardMax;
        int tier = UiLayout.fracTier(data.garrison, data.guardMax);
        int col = TabStyle.tierColor(tier);
        TabStyle.bar(g, x, y, w, 6, frac, col);
        y += 10;
        TabStyle.row(g, this.f_96547_, x, y, w, I18n.m_118938_("alvidor.gui.city.garrison"),
                data.garrison + "/" + data.guardMax, col);
        y += 12;
        TabStyle.row(g, this.f_96547_, x, y, w, I18n.m_118938_("alvidor.gui.city.supply"),
                I18n.m_118938_(data.cutOff ? "alvidor.gui.city.supply.cut"
                        : "alvidor.gui.city.supply.ok"),
                data.cutOff ? Tok.WARN : Tok.GOOD);
        y += 12;
        TabStyle.row(g, this.f_96547_, x, y, w, I18n.m_118938_("alvidor.gui.city.can_take"),
                String.valueOf(data.available),
                data.available > 0 ? Tok.TEXT_LIGHT : Tok.TEXT_OFF);
        y += 12;
        TabStyle.row(g, this.f_96547_, x, y, w, I18n.m_118938_("alvidor.gui.city.ruin"),
                data.ruin + "%",
                data.ruin >= 60 ? Tok.BAD
                        : data.ruin > 0 ? Tok.WARN : Tok.GOOD);
        y += 20;

        // One quiet note: levy out, supply cut, or the standing floor.
        String note = data.levyOut
                ? "alvidor.gui.city.note.out"
                : data.cutOff ? "alvidor.gui.city.note.cut"
                : "alvidor.gui.city.note.floor";
        // Each wrapped line adds 10 px, and the final y is returned for the rule pane's placement.
        for (String line : UiLayout.wrapWords(I18n.m_118938_(note), w, this.f_96547_::m_92895_)) {
            g.m_280056_(this.f_96547_, line, x, y, Tok.TEXT_OFF, false);
            y += 10;
        }
        return y;
    }

    /** Rule pane: income, treasury, and hire-guard. */
    private void renderRule(GuiGraphics g, int mouseX, int mouseY,
                            int x, int y, int w) {
        TabStyle.section(g, this.f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.rule"), null);
        y += 17;

        TabStyle.row(g, this.f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.income"), "+" + data.income, Tok.TEXT_LIGHT);
        y += 16;
        TabStyle.row(g, this.f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.treasury"), String.valueOf(data.treasury), Tok.TEXT_LIGHT);
        y += 16;

        // Hire guard: priced by the city's native race; greyed when unpriced or full.
        int price = GarrisonPrice.of(data.nativeRace);
        // Greyed when the price isn't positive or the garrison is already at guardMax; clickCity
        // repeats this exact test.
        boolean canHire = price > 0 && data.garrison < data.guardMax;
        TabStyle.button(g, this.f_96547_, x, y, w, ROW_H,
                I18n.m_118938_("alvidor.gui.city.hire_guard", price),
                UiFx.hover("city:hire", UiLayout.in(mouseX, mouseY, x, y, w, ROW_H)), canHire);
        // Stored after drawing so clicks test the row where the button last appeared; x and width
        // are recomputed from the panel in clickCity.
        hireY = y;
    }

    @Override
    protected boolean onClick(double mouseX, double mouseY, int button) {
        // Only the primary button is handled; others return false.
        if (button != 0) return false;
        return clickCity((int) mouseX, (int) mouseY);
    }

    private boolean clickCity(int mouseX, int mouseY) {
        int x = panelX + PAD, w = panelW - PAD * 2;
        if (UiLayout.in(mouseX, mouseY, x, hireY, w, ROW_H)) {
            int price = GarrisonPrice.of(data.nativeRace);
            // A click on a greyed button is still consumed, but it plays the deny effect and sends
            // nothing.
            if (price > 0 && data.garrison < data.guardMax) {
                UiFx.click();
                // Only requests the purchase; data isn't updated locally, so the displayed
                // garrison does not change here.
                KenshiPackets.CHANNEL.sendToServer(new CityRulePacket(
                        data.cityName, CityRulePacket.Action.BUY_GUARD));
                return true;
            }
            UiFx.deny();
            return true;
        }
        return false;
    }

    @Override
    public void m_7861_() {
        UiFx.clearAll();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
