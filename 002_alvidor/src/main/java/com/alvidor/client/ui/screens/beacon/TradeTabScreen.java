/*
 * Renders the trade tab of the beacon window from the CompoundTag snapshot that
 * TradeTabClient.data() returns. Each frame, content() clears the hit list, paints the header
 * buttons, then stacks six sections (rank, routes, events, cities, ships, mine) in a clipped
 * panel. Each section takes the current y and returns the y below it. Buttons register their click
 * callbacks in hits while painting, so a click can only reach buttons drawn in the latest frame,
 * and each callback sends one TradePacket.Request. The scroll offset is static and is clamped
 * against the content height measured in the previous frame.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.trade.Shipment;
import com.alvidor.trade.TradePacket;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Trade tab of the beacon window. Renders the snapshot held by TradeTabClient
 * and sends one request per button.
 */
public class TradeTabScreen extends KWindow implements BeaconSession.BeaconWindow {

    /**
     * W and H are the window size given to super; ROW is the height of one list row, and every
     * list advances by ROW + 2 so rows keep a 2 px gap.
     */
    private static final int W = 600, H = 300, ROW = 26;
    /**
     * Static, so the offset is shared by every instance of this screen and outlives a single
     * window.
     */
    private static int scroll;
    private final Hits hits = new Hits();
    /**
     * Content height measured at the end of the last full paint; it is 0 until then, and it drives
     * both the scroll clamp and the scrollbar.
     */
    private int total;

    public TradeTabScreen() {
        super(Component.m_237115_("alvidor.trade.title"), W, H,
              BeaconSession.tabs(), 5);
        // Keeps the shared tab index equal to the 5 passed to super as this window's tab.
        BeaconSession.tab = 5;
        // Every construction sends an OPEN request; the panel shows whatever snapshot data() holds
        // when each frame is painted.
        KenshiPackets.CHANNEL.sendToServer(new TradePacket.Request(TradePacket.Action.OPEN));
    }

    void refresh() { m_232761_(); }

    private CompoundTag data() { return TradeTabClient.data(); }

    /**
     * Nothing is built as widgets; content() repaints everything, and clicks reach the callbacks
     * that hits records.
     */
    @Override protected void build() { /* painted in content(); clicks via hits */ }

    /**
     * The three header buttons are right-aligned: with w = 600, x = left + 346, and buttons at x,
     * x+82 and x+164 (78 wide, 4 px gaps) end at left + 588, which is w − 12.
     */
    private void head(GuiGraphics g, int mx, int my) {
        CompoundTag d = data();
        Ui.textLit(g, Component.m_237110_("alvidor.trade.head",
                Fmt.kats(d.m_128454_("treasury")), Fmt.kats(d.m_128454_("pocket"))),
                left + 12, top + 23, 0xFFF2E8CC);

        // Both amounts are read at paint time and captured by the lambdas, so "deposit all" sends
        // the pocket value shown in that frame.
        long pocket = d.m_128454_("pocket"), treasury = d.m_128454_("treasury");
        // Without "may", all three buttons are disabled; each is also disabled when its source
        // balance is zero or negative.
        boolean may = d.m_128471_("may");
        int y = top + 18, x = left + w - 12 - 78 * 3 - 8;
        hits.button(g, x, y, 78, Ui.Kind.NORMAL,
                Component.m_237115_("alvidor.trade.deposit_all"), mx, my, !may || pocket <= 0,
                () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.money(TradePacket.Action.DEPOSIT, pocket)));
        hits.button(g, x + 82, y, 78, Ui.Kind.NORMAL,
                Component.m_237115_("alvidor.trade.deposit_100"), mx, my, !may || pocket <= 0,
                () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.money(TradePacket.Action.DEPOSIT, 100L)));
        hits.button(g, x + 164, y, 78, Ui.Kind.NORMAL,
                Component.m_237115_("alvidor.trade.withdraw_all"), mx, my, !may || treasury <= 0,
                () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.money(TradePacket.Action.WITHDRAW, treasury)));
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Must run before any button is painted, otherwise callbacks from earlier frames would
        // still answer clicks.
        hits.clear();
        head(g, mx, my);

        CompoundTag d = data();
        // The panel is inset 7 px on each side, starts 36 px below the top and leaves a 7 px
        // bottom margin (h − 43).
        int x0 = left + 7, y0 = top + 36, cw = w - 14, ch = h - 43;
        Ui.dark(g, x0, y0, cw, ch);
        // Without "ok" only a message is drawn: no sections, no clip, and total keeps its previous
        // value.
        if (!d.m_128471_("ok")) {
            Ui.para(g, Component.m_237115_("alvidor.trade.no_beacon"), x0 + 6, y0 + 6, cw - 12, 0xFFB0A088, false);
            return;
        }
        // Limits scroll to [0, total − (ch − 2)]; for example, total 500 and ch 257 give an inner
        // height of 255 and a maximum of 245. Because total comes from the previous frame, the
        // limit lags one frame after lists change.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (ch - 2))));
        // The scissor covers the panel minus its 1 px border, and the same rectangle is passed to
        // hits.
        g.m_280588_(x0 + 1, y0 + 1, x0 + cw - 1, y0 + ch - 1);
        hits.clip(x0 + 1, y0 + 1, cw - 2, ch - 2);

        // Sections start 4 px inside the panel, shifted up by the scroll offset.
        int y = y0 + 4 - scroll;
        y = rank(g, d, x0, y, cw);
        y = routes(g, d, x0, y, cw, mx, my);
        y = events(g, d, x0, y, cw);
        y = cities(g, d, x0, y, cw, mx, my);
        y = ships(g, d, x0, y, cw, mx, my);
        y = mine(g, d, x0, y, cw, mx, my);
        // Adding scroll back and subtracting the start gives the unscrolled height of all
        // sections.
        total = y + scroll - (y0 + 4);
        hits.unclip();
        g.m_280618_();
        // Shown only on overflow. The position fraction divides by the same maximum as the clamp,
        // and the thumb fraction is visible/total: total 500 and scroll 245 give 1.0 and about
        // 0.51.
        if (total > ch - 2)
            Ui.scrollbar(g, x0 + cw - 1 - 6, y0 + 1, ch - 2,
                         (float) scroll / Math.max(1, total - ch + 2), (float) (ch - 2) / total);
    }

    // ---------------------------------------------------------------- cities

    private int cities(GuiGraphics g, CompoundTag d, int x0, int y, int cw, int mx, int my) {
        int rw = cw - 12 - 6;
        // The tradeChest flag picks which how-to paragraph is shown.
        boolean fromChest = d.m_128471_("tradeChest");
        // The value returned by Ui.para plus 6 px is added to y, so the heading lands below the
        // paragraph.
        y += Ui.para(g, Component.m_237115_(fromChest
                ? "alvidor.trade.howto_chest" : "alvidor.trade.howto"),
                x0 + 6, y, cw - 16, 0xFFB0A088, false) + 6;

        Ui.textLit(g, Component.m_237115_("alvidor.trade.cities_head"), x0 + 6, y, 0xFFF2E8CC);
        y += 13;
        ListTag list = d.m_128437_("cities", 10);
        if (list.isEmpty())
            y += Ui.para(g, Component.m_237115_("alvidor.trade.no_cities"), x0 + 6, y,
                         cw - 14, 0xFFB0A088, false) + 4;

        for (Tag t : list) {
            CompoundTag c = (CompoundTag) t;
            boolean hov = Ui.in(mx, my, x0 + 4, y, rw, ROW);
            Ui.row(g, x0 + 4, y, rw, ROW, hov, false);
            Ui.textLit(g, Component.m_237113_(Names.of(c.m_128461_("name"))), x0 + 9, y + 3, 0xFFE6DCC3);
            Ui.textLit(g, Component.m_237115_("alvidor.trade.spec." + c.m_128461_("spec")),
                    x0 + 200, y + 3, 0xFFA8B774);
            // Prosperity is coloured in three bands: 60 and above, 40 to 59, and below 40.
            int prosp = c.m_128451_("prosp");
            Ui.textLit(g, Component.m_237110_("alvidor.trade.prosperity", prosp), x0 + 330, y + 3,
                    prosp >= 60 ? 0xFFA8B774
                            : prosp >= 40 ? 0xFFE6DCC3 : 0xFFBEB840);
            Ui.textLit(g, Component.m_237110_("alvidor.trade.city_b",
                    c.m_128451_("eta"), c.m_128451_("cash")), x0 + 9, y + 14, 0xFFB0A088);

            // Captured per row, so each deal button opens its own city.
            String key = c.m_128461_("key");
            // Read from data() rather than d; both come from the same TradeTabClient source.
            boolean off = !data().m_128471_("mayTrade");
            // Right-aligned: 100 px wide, ending 4 px before the row's right edge.
            hits.button(g, x0 + 4 + rw - 104, y + 3, 100, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.trade.open_deal"), mx, my, off,
                    () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.city(TradePacket.Action.DEAL_OPEN, key)));
            y += ROW + 2;
        }
        return y + 4;
    }

    // ----------------------------------------------------------------- rank

    private int rank(GuiGraphics g, CompoundTag d, int x0, int y, int cw) {
        int r = d.m_128451_("rank");
        // Ranks below 5 have their own translation keys; 5 and above share the "more" key with the
        // number filled in.
        Component name = r < 5 ? Component.m_237115_("alvidor.trade.rank." + r)
                : Component.m_237110_("alvidor.trade.rank.more", r);
        Ui.textLit(g, Component.m_237110_("alvidor.trade.rank_line", name,
                d.m_128454_("turnover"), d.m_128454_("nextAt"),
                d.m_128451_("maxActive"), d.m_128451_("routesMax")), x0 + 6, y, 0xFFA8B774);
        // The law income line is added only when today or yesterday is positive, which pushes the
        // section down 11 px.
        if (d.m_128454_("lawToday") > 0 || d.m_128454_("lawYesterday") > 0) {
            y += 11;
            Ui.textLit(g, Component.m_237110_("alvidor.trade.law_income",
                    Fmt.kats(d.m_128454_("lawToday")), Fmt.kats(d.m_128454_("lawYesterday"))), x0 + 6, y, 0xFFB0A088);
        }
        return y + 14;
    }

    // --------------------------------------------------------------- routes

    private int routes(GuiGraphics g, CompoundTag d, int x0, int y, int cw, int mx, int my) {
        ListTag list = d.m_128437_("routes", 10);
        // With no routes the whole section, heading included, is skipped and y is returned
        // unchanged.
        if (list.isEmpty()) return y;
        int rw = cw - 12 - 6;

        Ui.textLit(g, Component.m_237110_("alvidor.trade.routes_head",
                list.size(), d.m_128451_("routesMax")), x0 + 6, y, 0xFFF2E8CC);
        y += 13;

        for (Tag t : list) {
            CompoundTag e = (CompoundTag) t;
            Ui.row(g, x0 + 4, y, rw, ROW, Ui.in(mx, my, x0 + 4, y, rw, ROW), false);
            // Text is fitted to rw − 190 so it stays clear of the two 88 px buttons placed at rw −
            // 184 and rw − 92.
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.trade.route_a",
                    Names.of(e.m_128461_("city")), e.m_128451_("sells"), e.m_128451_("buys")),
                    rw - 100 - 90), x0 + 9, y + 3, 0xFFE6DCC3);
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.trade.route_b",
                    Component.m_237115_("alvidor.trade.route.status." + e.m_128461_("status")),
                    e.m_128451_("runs")),
                    rw - 100 - 90), x0 + 9, y + 14, e.m_128471_("on") ? 0xFFB0A088 : 0xFFBEB840);

            UUID id = e.m_128342_("id");
            // The toggle's label and style flip on "on"; the request is a money request with
            // amount 0, tagged with the route id.
            hits.button(g, x0 + 4 + rw - 92 * 2, y + 3, 88,
                    e.m_128471_("on") ? Ui.Kind.NORMAL : Ui.Kind.PRIMARY,
                    Component.m_237115_(e.m_128471_("on")
                            ? "alvidor.trade.route_stop" : "alvidor.trade.route_go"),
                    mx, my, false,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            TradePacket.Request.money(TradePacket.Action.ROUTE_TOGGLE, 0L).withId(id)));
            hits.button(g, x0 + 4 + rw - 92, y + 3, 88, Ui.Kind.DANGER,
                    Component.m_237115_("alvidor.trade.route_del"), mx, my, false,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            TradePacket.Request.money(TradePacket.Action.ROUTE_DELETE, 0L).withId(id)));
            y += ROW + 2;
        }
        return y + 6;
    }

    // --------------------------------------------------------------- events

    private int events(GuiGraphics g, CompoundTag d, int x0, int y, int cw) {
        ListTag list = d.m_128437_("events", 10);
        if (list.isEmpty()) return y;
        Ui.textLit(g, Component.m_237115_("alvidor.trade.events_head"), x0 + 6, y, 0xFFF2E8CC);
        y += 13;
        for (Tag t : list) {
            CompoundTag e = (CompoundTag) t;
            boolean rumor = e.m_128471_("rumor");
            // The translation key prefix depends on the rumor flag, and both forms get the city
            // name and "min" as arguments.
            Component line = Component.m_237110_(
                    (rumor ? "alvidor.trade.rumor." : "alvidor.trade.event.") + e.m_128461_("kind"),
                    Names.of(e.m_128461_("city")), e.m_128451_("min"));
            Ui.textLit(g, Ui.fit(line, cw - 24), x0 + 9, y, rumor ? 0xFFB0A088 : 0xFFA8B774);
            y += 11;
        }
        return y + 6;
    }

    // ---------------------------------------------------------------- ships

    private int ships(GuiGraphics g, CompoundTag d, int x0, int y, int cw, int mx, int my) {
        int rw = cw - 12 - 6;
        ListTag list = d.m_128437_("ships", 10);
        int afoot = 0;
        // Only entries without "ago" count as afoot; past shipments are listed below but are not
        // counted against maxActive.
        for (Tag t : list) if (!((CompoundTag) t).m_128441_("ago")) afoot++;

        Ui.textLit(g, Component.m_237110_("alvidor.trade.ships_head",
                afoot, d.m_128451_("maxActive")), x0 + 6, y, 0xFFF2E8CC);
        y += 13;
        if (list.isEmpty())
            y += Ui.para(g, Component.m_237115_("alvidor.trade.ships_empty"), x0 + 6, y,
                         cw - 14, 0xFFB0A088, false) + 4;

        for (Tag t : list) {
            CompoundTag s = (CompoundTag) t;
            // "state" must be the name of a Shipment.State constant; otherwise valueOf throws
            // IllegalArgumentException during painting.
            Shipment.State st = Shipment.State.valueOf(s.m_128461_("state"));
            boolean past = s.m_128441_("ago");
            Ui.row(g, x0 + 4, y, rw, ROW, Ui.in(mx, my, x0 + 4, y, rw, ROW), false);

            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.trade.ship_a",
                    Component.m_237115_("alvidor.trade.kind." + s.m_128461_("kind")),
                    Names.of(s.m_128461_("to")),
                    Component.m_237115_("alvidor.trade.state."
                            + (s.m_128471_("home") && !past ? "HOME" : st.name()))),
                    rw - 120), x0 + 9, y + 3, st == Shipment.State.LOST ? 0xFFE06A52 : 0xFFE6DCC3);

            // Past shipments show earned, spent and age; live ones show people, items, kats and
            // eta.
            Component b = past
                    ? Component.m_237110_("alvidor.trade.ship_past",
                            s.m_128451_("earned"), s.m_128451_("spent"), s.m_128451_("ago"))
                    : Component.m_237110_("alvidor.trade.ship_live",
                            s.m_128451_("people"), s.m_128451_("items"), s.m_128451_("kats"), s.m_128451_("eta"));
            Ui.textLit(g, Ui.fit(b, rw - 120), x0 + 9, y + 14, 0xFFB0A088);

            // Outcome note; empty and "legacy" notes are not shown.
            if (!s.m_128461_("note").isEmpty() && !"legacy".equals(s.m_128461_("note")))
                Ui.textLit(g, Ui.fit(Component.m_237115_("alvidor.trade.note." + s.m_128461_("note")), 150),
                        x0 + 4 + rw - 270, y + 14, 0xFFBEB840);

            UUID id = s.m_128342_("id");
            // The recall button appears only when canRecall is set, and is disabled without
            // mayTrade.
            if (s.m_128471_("canRecall"))
                hits.button(g, x0 + 4 + rw - 100, y + 3, 96, Ui.Kind.DANGER,
                        Component.m_237115_("alvidor.trade.recall"), mx, my,
                        !data().m_128471_("mayTrade"),
                        () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.recall(id)));
            y += ROW + 2;
        }
        return y + 4;
    }

    // ---------------------------------------------------------------- mine

    private int mine(GuiGraphics g, CompoundTag d, int x0, int y, int cw, int mx, int my) {
        ListTag list = d.m_128437_("mine", 10);
        if (list.isEmpty()) return y;
        int rw = cw - 12 - 6;
        Ui.textLit(g, Component.m_237115_("alvidor.trade.mine_head"), x0 + 6, y, 0xFFF2E8CC);
        y += 13;
        for (Tag t : list) {
            CompoundTag c = (CompoundTag) t;
            Ui.row(g, x0 + 4, y, rw, ROW, Ui.in(mx, my, x0 + 4, y, rw, ROW), false);
            Ui.textLit(g, Ui.fit(Component.m_237113_(Names.of(c.m_128461_("name"))), rw - 120),
                    x0 + 9, y + 3, 0xFFE6DCC3);
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.trade.mine_b",
                    c.m_128451_("cash"), c.m_128451_("goods"), c.m_128451_("eta")), rw - 120),
                    x0 + 9, y + 14, 0xFFB0A088);
            String key = c.m_128461_("key");
            // Bringing goods home is disabled when both cash and goods are zero or less, or when
            // trading is not allowed.
            boolean empty = c.m_128451_("cash") <= 0 && c.m_128451_("goods") <= 0;
            hits.button(g, x0 + 4 + rw - 100, y + 3, 96, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.trade.home"), mx, my, empty || !data().m_128471_("mayTrade"),
                    () -> KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.city(TradePacket.Action.HOME_OPEN, key)));
            y += ROW + 2;
        }
        // The home note follows the list with a 2 px gap and is drawn only when the section is
        // shown.
        y += Ui.para(g, Component.m_237115_("alvidor.trade.home_note"), x0 + 6, y + 2,
                     cw - 14, 0xFFB0A088, false) + 6;
        return y;
    }

    // --------------------------------------------------------------- input

    @Override public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel event moves 18 px no matter how large delta is; positive delta lowers scroll,
        // moving toward the top. The value is clamped only on the next paint.
        scroll -= (int) Math.signum(delta) * 18;
        return true;
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // Window chrome such as tabs gets the click first; only left clicks (button 0) that it
        // leaves unhandled reach the painted buttons.
        if (super.m_6375_(mx, my, button)) return true;
        return button == 0 && hits.click(mx, my);
    }
}
