/*
 * Shows every held city as a scrollable card built from BeaconSession.data, the shared beacon
 * snapshot, and makes tab 3 the session's current tab. build adds a single faction-wide collect
 * button. content redraws all cards every frame and registers their click areas in hits again, and
 * each action sends a CityHoldingPacket or TradePacket carrying the city key. Scroll is clamped in
 * content against the content height measured on the previous frame.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.CityHoldingPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.trade.TradePacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The holdings tab: every held city's garrison and ruin, yield, stock,
 * treasury and recruit pool, rendered from the
 * {@link BeaconScreenOpenPacket.MyCity} entries of the beacon data, with
 * buttons to bring goods home and to summon recruits.
 */
public class HoldingsScreen extends KWindow implements BeaconSession.BeaconWindow {

    private static final int W = 600, H = 300;
    private static final int CARD = 52;

    private final Hits hits = new Hits();
    /**
     * scroll is a pixel offset into the card list. total is the height of the card stack from the
     * last frame, and it sets the scroll limit.
     */
    private int scroll, total;

    public HoldingsScreen() {
        super(Component.m_237115_("alvidor.group.holdings"),
                W, H, BeaconSession.tabs(), 3);
        BeaconSession.tab = 3;
        // Total treasury of all held cities, shown in the title.
        List<BeaconScreenOpenPacket.MyCity> cities = BeaconSession.data.myCities;
        int treasury = 0;
        // The title total adds every city's treasury. With no cities, the title's right side is
        // cleared to null.
        for (BeaconScreenOpenPacket.MyCity c : cities) treasury += c.treasury();
        titleRight(cities.isEmpty() ? null : Component.m_237110_(
                "alvidor.holdings.head", cities.size(), treasury));
    }

    @Override protected void build() {
        BeaconScreenOpenPacket data = BeaconSession.data;
        // Collecting the faction-wide treasury; disabled with the reason
        // spelled out when there is no right to it or nothing to collect.
        KButton collect = KButton.small(left + w - 130, top + 20, 119,
                Component.m_237115_("alvidor.holdings.faction_collect"),
                btn -> KenshiPackets.CHANNEL.sendToServer(
                        new CityHoldingPacket("", 4)));
        // The right is checked before the balance, so a player without it sees the no-right reason
        // even when the treasury holds funds.
        if (!data.canWithdrawTreasury) {
            collect.disable(Component.m_237115_("alvidor.holdings.faction_no_right"));
        } else if (data.factionTreasury <= 0) {
            collect.disable(Component.m_237115_("alvidor.msg.city.nothing_yet"));
        }
        m_142416_(collect);
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        List<BeaconScreenOpenPacket.MyCity> cities = BeaconSession.data.myCities;

        // Faction-wide treasury balance.
        Ui.textLit(g, Component.m_237110_("alvidor.holdings.faction_balance",
                Fmt.kats(BeaconSession.data.factionTreasury)),
                left + 12, top + 23, 0xFFF2E8CC);

        int x0 = left + 7, y0 = top + 39, cw = w - 14, ch = h - 46;
        Ui.dark(g, x0, y0, cw, ch);

        if (cities.isEmpty()) {
            Ui.para(g, Component.m_237115_("alvidor.gui.beacon.holdings_empty"),
                    x0 + 6, y0 + 6, cw - 12, 0xFFB0A088, false);
            return;
        }

        // Clamps scroll to the range from 0 to total minus the visible height. On the first frame
        // total is 0, so scroll clamps to 0. With total 400 and a visible height of 252, the
        // maximum is 148.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (ch - 2))));
        // The scissor keeps cards inside the panel, and hits.clip limits clicks to the same area.
        // Both are undone after the loop by unclip and m_280618_.
        g.m_280588_(x0 + 1, y0 + 1, x0 + cw - 1, y0 + ch - 1);
        hits.clip(x0 + 1, y0 + 1, cw - 2, ch - 2);
        int y = y0 + 3 - scroll, rw = cw - 8 - 6;
        int bw = 100;
        for (BeaconScreenOpenPacket.MyCity c : cities) {
            int x = x0 + 3;
            boolean hov = Ui.in(mx, my, x, y, rw, CARD);
            Ui.row(g, x, y, rw, CARD, hov, false);
            // Text is cut short to leave a 100 pixel button strip and a 16 pixel margin on the
            // right.
            int tw = rw - bw - 16;
            Ui.textLit(g, Ui.fit(Component.m_237113_(Names.of(c.name())), tw),
                    x + 5, y + 4, 0xFFE6DCC3);

            // Garrison and ruin on one line, coloured by ruin.
            int ruinC = c.ruin() >= 50 ? 0xFFE06A52
                    : c.ruin() >= 20 ? 0xFFBEB840 : 0xFFB0A088;
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.gui.beacon.holdings_state",
                    c.garrison(), c.guardMax(), c.ruin()), tw),
                    x + 5, y + 15, ruinC);

            // Resource yield per day, stock against its cap, and treasury.
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.gui.beacon.holdings_yield",
                    Component.m_237115_(c.resourceKey()), c.perDay(),
                    c.stock(), c.stockCap(), c.treasury()), tw),
                    x + 5, y + 26, 0xFFE6DCC3);

            // Recruit pool against its cap, and the hire price.
            Ui.textLit(g, Ui.fit(Component.m_237110_(
                    "alvidor.gui.beacon.holdings_hire_line",
                    c.recruits(), CityHoldingPacket.poolCap(), c.hirePrice()), tw),
                    x + 5, y + 37, c.recruits() > 0 ? 0xFFE6DCC3 : 0xFFB0A088);

            String key = c.key();
            // The whole card is a click area sending action 2 for this city. The key is captured
            // per card so each lambda keeps its own city.
            hits.add(x, y, rw, CARD, () -> KenshiPackets.CHANNEL.sendToServer(
                    new CityHoldingPacket(key, 2)));

            // Buttons sit in the right-hand strip the text above was cut short of.
            int bx = x + rw - bw - 5;
            // Bringing goods home is disabled only when both the treasury and the stock are empty.
            hits.button(g, bx, y + 8, bw, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.trade.home"), mx, my,
                    c.treasury() <= 0 && c.stock() <= 0,
                    () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request
                            .city(TradePacket.Action.HOME_OPEN, key)));
            hits.button(g, bx, y + 28, bw, Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.gui.beacon.holdings_summon"), mx, my,
                    c.recruits() <= 0,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            new CityHoldingPacket(key, 1)));
            // Each card takes 52 pixels plus a 3 pixel gap, so 55 per city.
            y += CARD + 3;
        }
        // Content height is measured from the first card's top regardless of scroll, so three
        // cities give 165.
        total = y + scroll - (y0 + 3);
        hits.unclip();
        g.m_280618_();
        // The scrollbar is drawn only on overflow. Its position is scroll over the overflow, and
        // its thumb size is the visible part over total. Math.max avoids dividing by zero.
        if (total > ch - 2) {
            Ui.scrollbar(g, x0 + cw - 1 - 6, y0 + 1, ch - 2,
                    (float) scroll / Math.max(1, total - ch + 2), (float) (ch - 2) / total);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Every wheel step moves 18 pixels whatever its size. The value is not clamped here; the
        // next frame's content clamps it.
        scroll -= (int) Math.signum(delta) * 18;
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (super.m_6375_(mx, my, button)) return true;
        // Only the left button reaches the card and button hit areas, and only after the widgets
        // have declined the click.
        return button == 0 && hits.click(mx, my);
    }
}
