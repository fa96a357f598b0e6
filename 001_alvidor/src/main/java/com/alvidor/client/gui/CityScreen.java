/*
 * Shows one city's figures, taken entirely from the CityScreenOpenPacket it was opened with, in a
 * centred card. The card has a city block (garrison bar, supply, capture count, ruin, a wrapped
 * note) and below it a rule block (tolerance bar with its per-term breakdown, income, treasury,
 * and a tax button and a hire button). renderContent stacks the two blocks by passing a running y
 * down, and records the y of both buttons in fields. onClick then hit-tests against those fields,
 * so clicks only line up with the buttons after a frame has been drawn. Clicks send a
 * CityRulePacket naming the city, and the screen itself only reads data.
 */
package com.alvidor.client.gui;

import com.alvidor.city.GarrisonPrice;
import com.alvidor.city.Rule;
import com.alvidor.client.gui.tabs.TabStyle;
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
 * The city dossier: garrison, supply, capture limit and ruin, then the rule
 * side - tolerance with its per-term breakdown, income, treasury, and the tax
 * and guard-hire controls.
 */
@OnlyIn(Dist.CLIENT)
public final class CityScreen extends ScaledScreen {

    private static final int PAD = 6;

    private static final int COL_GAP = 10;
    private static final int BLOCK_GAP = 8;

    private static final int ROW_H = 20;
    private static final int ROW_GAP = 4;

    /**
     * Upper bound on panel width handed to TabStyle.panelW.
     */
    private static final int MAX_W = 470;

    /**
     * Snapshot of the city as received; every row and both button states are read from it.
     */
    private final CityScreenOpenPacket data;

    private int panelX, panelY, panelW, panelH;

    // clickable control rows, recorded while rendering so the click handler
    // uses the same positions
    private int hireY;
    /**
     * The y of the tax button and the hire button from the last render, used by clickCity.
     */
    private int ruleActionsY;

    /**
     * Private: screens are created through open, which hands the new instance to the client.
     */
    private CityScreen(CityScreenOpenPacket data) {
        super(Component.m_237113_(data.cityName));
        this.data = data;
    }

    public static void open(CityScreenOpenPacket pkt) {
        Minecraft.m_91087_().m_91152_(new CityScreen(pkt));
    }

    @Override
    protected void layout() {
        panelW = TabStyle.panelW(f_96543_, MAX_W);
        // Height is capped at 300 and at 20 less than f_96544_. panelY centres vertically but
        // never goes above PAD; with f_96544_ 240, panelH is 220 and panelY is 10.
        panelH = Math.min(f_96544_ - 20, 300);
        panelX = TabStyle.panelX(f_96543_, panelW);
        panelY = Math.max(PAD, (f_96544_ - panelH) / 2);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float partialTick) {
        m_280273_(g);
        UiFx.frame();

        TabStyle.card(g, panelX, panelY, panelW, panelH);

        // header: city name and ownership tag
        g.m_280056_(this.f_96547_, UiLayout.truncate(data.cityName, panelW - 120, f_96547_::m_92895_), panelX + PAD, panelY + 5, -8032, false);
        // Right-aligned: its x is the inner right edge minus the text width.
        String mine = I18n.m_118938_("alvidor.gui.city.yours");
        g.m_280056_(this.f_96547_, mine,
                panelX + panelW - PAD - f_96547_.m_92895_(mine), panelY + 5,
                -12176, false);

        // The body starts 18 pixels below the card top, and w is the inner width between the
        // paddings.
        int y = panelY + 18;
        int w = panelW - PAD * 2;

        int cx = panelX + PAD;
        // renderCity returns the y below its last note line, and the rule block starts BLOCK_GAP
        // below that.
        y = renderCity(g, cx, y, w);
        renderRule(g, mx, my, cx, y + BLOCK_GAP, w);
    }

    // ---------------------------------------------------------------- the city

    private int renderCity(GuiGraphics g, int x, int y, int w) {
        TabStyle.section(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.garrison"), null);
        y += 13 + ROW_GAP;

        // garrison, and the cap that bounds every hire
        float frac = data.guardMax <= 0 ? 0f
                : (float) data.garrison / data.guardMax;
        // A non-positive cap gives an empty bar instead of dividing by zero. With garrison 3 and
        // guardMax 8 the bar is 0.375 full.
        int tier = UiLayout.fracTier(data.garrison, data.guardMax);
        int col = TabStyle.tierColor(tier);
        TabStyle.bar(g, x, y, w, 6, frac, col);
        y += 6 + 4;
        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.garrison"),
                data.garrison + "/" + data.guardMax, col);
        // The stat rows advance 12 pixels each, tighter than ROW_H.
        y += ROW_H - 8;

        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.supply"),
                I18n.m_118938_(data.cutOff
                        ? "alvidor.gui.city.supply.cut"
                        : "alvidor.gui.city.supply.ok"),
                data.cutOff ? -2054144 : -12732326);
        y += ROW_H - 8;

        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.can_take"),
                String.valueOf(data.available),
                data.available > 0 ? -1515576 : -10858432);
        y += ROW_H - 8;

        // the ruin percentage
        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.ruin"),
                data.ruin + "%",
                data.ruin >= 60 ? -3390396
                        : data.ruin > 0 ? -2054144 : -12732326);
        y += ROW_H;

        // levyOut takes precedence over cutOff, and the floor note is the fallback. Each wrapped
        // line moves y down 10 pixels.
        String note = data.levyOut ? "alvidor.gui.city.note.out"
                : data.cutOff ? "alvidor.gui.city.note.cut"
                : "alvidor.gui.city.note.floor";
        for (String line : UiLayout.wrapWords(I18n.m_118938_(note), w, f_96547_::m_92895_)) {
            g.m_280056_(this.f_96547_, line, x, y, -10858432, false);
            y += 10;
        }
        return y;
    }

    // ------------------------------------------------------------------ the rule

    private void renderRule(GuiGraphics g, int mx, int my, int x, int y, int w) {
        TabStyle.section(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.rule"), null);
        y += 13 + ROW_GAP;

        // Tolerance 60 and up is tier 0, 30 to 59 tier 1, below 30 tier 2. A tolerance of 45 gives
        // tier 1 and a 0.45 bar.
        int tier = data.tolerance >= 60 ? 0
                : data.tolerance >= 30 ? 1 : 2;
        int col = TabStyle.tierColor(tier);
        TabStyle.bar(g, x, y, w, 5, data.tolerance / 100f, col);
        y += 5 + 4;
        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.tolerance"),
                data.tolerance + "/100", col);
        y += ROW_H - 8;

        // per-term breakdown of the tolerance
        for (int i = 0; i < data.termKeys.size(); i++) {
            // termDeltas is read at the same index as termKeys. Positive deltas get a plus sign,
            // so 5 shows "+5" and -3 shows "-3", and zero takes the negative colour.
            int d = data.termDeltas.get(i);
            TabStyle.row(g, f_96547_, x + 4, y, w - 4,
                    I18n.m_118938_(data.termKeys.get(i)),
                    (d > 0 ? "+" : "") + d,
                    d > 0 ? -12732326 : -3390396);
            y += ROW_H - 10;
        }
        y += 4;

        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.income"),
                "+" + data.income, -1515576);
        // Income and treasury rows step 16 pixels.
        y += ROW_H - 4;
        TabStyle.row(g, f_96547_, x, y, w,
                I18n.m_118938_("alvidor.gui.city.treasury"),
                String.valueOf(data.treasury), -1515576);
        y += ROW_H - 4;

        // the two controls: tax, and hiring a guard
        TabStyle.button(g, f_96547_, x, y, w, ROW_H,
                I18n.m_118938_("alvidor.gui.city.tax") + ": "
                        + I18n.m_118938_(taxKey()),
                UiFx.hover("city:tax", UiLayout.in(mx, my, x, y, w, ROW_H)), true);
        // Recorded right after drawing so clickCity tests the exact rectangle just rendered.
        ruleActionsY = y;
        y += ROW_H + 4;

        int price = GarrisonPrice.of(data.nativeRace);
        // Hiring needs a positive price and a garrison below its cap. The result is passed as the
        // button's last argument.
        boolean canHire = price > 0 && data.garrison < data.guardMax;
        TabStyle.button(g, f_96547_, x, y, w, ROW_H,
                I18n.m_118938_("alvidor.gui.city.hire_guard", price),
                UiFx.hover("city:hire", UiLayout.in(mx, my, x, y, w, ROW_H)), canHire);
        hireY = y;
    }

    private String taxKey() {
        try {
            // data.tax is matched to a Rule.Tax constant by name. An unknown name shows the
            // MODERATE label instead of throwing.
            return Rule.Tax.valueOf(data.tax).key();
        } catch (IllegalArgumentException e) {
            return Rule.Tax.MODERATE.key();
        }
    }

    // ---------------------------------------------------------------- input

    @Override
    protected boolean onClick(double mxD, double myD, int btn) {
        // Only the left button acts here; anything else reports the click as unhandled.
        if (btn != 0) return false;
        return clickCity((int) mxD, (int) myD);
    }

    private boolean clickCity(int mx, int my) {
        // Same x and width as renderContent, so the hit areas match the drawn buttons.
        int cx = panelX + PAD;
        int w = panelW - PAD * 2;

        // A tax click asks the server to cycle the tax. The shown tax label stays as received,
        // since data is never changed here.
        if (UiLayout.in(mx, my, cx, ruleActionsY, w, ROW_H)) {
            UiFx.click();
            KenshiPackets.CHANNEL.sendToServer(new CityRulePacket(
                    data.cityName, CityRulePacket.Action.CYCLE_TAX));
            return true;
        }
        if (UiLayout.in(mx, my, cx, hireY, w, ROW_H)) {
            int price = GarrisonPrice.of(data.nativeRace);
            // Repeats the render-time check. A click on a disabled hire button plays the deny
            // effect but still returns true, so the click is consumed.
            if (price > 0 && data.garrison < data.guardMax) {
                UiFx.click();
                KenshiPackets.CHANNEL.sendToServer(new CityRulePacket(
                        data.cityName, CityRulePacket.Action.BUY_GUARD));
                return true;
            }
            UiFx.deny();
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- misc

    @Override
    public void m_7861_() {
        // Clears UiFx state before handing over to the superclass.
        UiFx.clearAll();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
