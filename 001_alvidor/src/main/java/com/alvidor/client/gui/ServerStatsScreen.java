/*
 * Shows a server snapshot held in ServerStatsState in one of two views: factions next to their
 * city holdings, or threats next to pacts and campaigns. Both setup and m_86600_ call ask(), which
 * sends a ServerStatsRequestPacket at most once every 3 seconds; drawing always reads whatever the
 * shared state holds at that moment. Each draw rebuilds the filtered and sorted lists, clamps both
 * scroll offsets against them, then paints the header, the two columns and the buttons. Click and
 * wheel handlers recompute the same lists and the same Area geometry, so their hit tests match
 * what was drawn. The two scroll fields serve both views and are zeroed whenever the view
 * switches.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.KenshiTabbedScreen;
import com.alvidor.client.gui.tabs.TabDesign;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.ServerStatsPacket;
import com.alvidor.network.ServerStatsRequestPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Статистика сервера: фракции и городские владения, во вкладке «война» — угрозы, пакты и кампании.
 * Две колонки: на широком окне рядом, на узком — друг под другом.
 * Данные — {@link ServerStatsState}; пока экран открыт, снимок запрашивается заново раз в 3 с.
 */
public class ServerStatsScreen extends Screen implements TabDesign {
    /**
     * ROW is the faction row height; HOLD_ROW is used for holding, threat and war rows; TITLE is
     * the strip above each column body. The row pitch is ROW + GAP = 44 px for factions and
     * HOLD_ROW + GAP = 34 px for the rest.
     */
    private static final int ROW = 40, GAP = 4, HOLD_ROW = 30, TITLE = 14;

    private int panelX, panelY, panelW, panelH;
    /**
     * Pixel offsets into each column body. The left column uses scrollFactions in both views
     * (factions or threats), and the right column uses scrollHoldings (holdings or war rows).
     */
    private int scrollFactions, scrollHoldings;
    private EditBox searchBox;
    /**
     * Filter text held outside the EditBox, so it survives when setup builds a new box and is read
     * by every list builder.
     */
    private String search = "";
    private boolean onlineOnly;
    /**
     * true ranks factions by city count, false by online members; in both cases the order is
     * descending.
     */
    private boolean byCities = true;
    private boolean warView;
    private static final int VIEW_TAB_W = 70, VIEW_TAB_H = 14;
    /** лидер, владения которого видны справа; null — все владения. */
    private UUID selected;
    /** Время последнего запроса снимка, для дросселирования. */
    private long lastAskedMs;

    /**
     * Hit test is half-open: a point on x + w or y + h is outside, so neighbouring areas never
     * both claim a pixel.
     */
    private record Area(int x, int y, int w, int h) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
        /**
         * Never below 1, even when h is at most TITLE, so the body keeps a positive height for
         * clamp and scrollbar.
         */
        int bodyHeight() { return Math.max(1, h - TITLE); }
    }

    public ServerStatsScreen() {
        super(Component.m_237115_("alvidor.gui.server.title"));
    }

    @Override public int designHeight() { return 340; }
    @Override public boolean m_7043_() { return false; }

    /**
     * Sizes the panel from the window, rebuilds the search box and asks for a snapshot; columns
     * and buttons are derived from these four panel fields on every call.
     */
    @Override
    protected void m_7856_() {
        panelW = UiLayout.panelW(f_96543_, 700);
        panelH = UiLayout.panelH(f_96544_, 30, 8);
        panelX = UiLayout.panelX(f_96543_, panelW);
        panelY = 30;

        searchBox = new EditBox(f_96547_, panelX + 12, panelY + 42, panelW - 24, 12,
                Component.m_237115_("alvidor.gui.server.search_hint"));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        searchBox.m_94202_(0xFFE8DFC8);
        searchBox.m_257771_(Component.m_237115_("alvidor.gui.server.search_hint"));
        // Restores the previous query into the fresh box before the responder is attached, so
        // rebuilding does not lose the filter.
        searchBox.m_94144_(search);
        // Each text change stores the query and puts both lists back at the top.
        searchBox.m_94151_(value -> { search = value; scrollFactions = 0; scrollHoldings = 0; });
        m_142416_(searchBox);
        ask();
    }

    /**
     * Keeps the search box updated and retries the throttled snapshot request; the 3 s gate in
     * ask() keeps this from flooding the channel.
     */
    @Override
    public void m_86600_() {
        searchBox.m_94120_();
        ask();
    }

    /** Дросселированный запрос свежего снимка (раз в 3 с), пока окно открыто. */
    private void ask() {
        long now = System.currentTimeMillis();
        // lastAskedMs starts at 0, so the first call always sends. A call at t sends, a call at
        // t+2000 returns early, and a call at t+3000 sends again.
        if (now - lastAskedMs < 3_000L) return;
        lastAskedMs = now;
        KenshiPackets.CHANNEL.sendToServer(new ServerStatsRequestPacket());
    }

    /**
     * Builds the left list from the current snapshot: optional online-only filter, then a search
     * over name plus leader name, then ranking.
     */
    private List<ServerStatsPacket.Faction> factions() {
        Comparator<ServerStatsPacket.Faction> rank = byCities
                ? Comparator.<ServerStatsPacket.Faction>comparingInt(ServerStatsPacket.Faction::cities).reversed()
                : Comparator.<ServerStatsPacket.Faction>comparingInt(ServerStatsPacket.Faction::membersOnline).reversed();
        return ServerStatsState.factions.stream()
                .filter(f -> !onlineOnly || f.membersOnline() > 0)
                .filter(f -> UiSearch.matches(f.name() + " " + f.leaderName(), search))
                .sorted(rank.thenComparing(ServerStatsPacket.Faction::name).thenComparing(ServerStatsPacket.Faction::leader))
                .toList();
    }

    /**
     * With no selected leader every holding is listed; otherwise only that leader's holdings, and
     * the search still applies. Results are sorted by city name.
     */
    private List<ServerStatsPacket.Holding> holdings() {
        return ServerStatsState.holdings.stream()
                .filter(h -> selected == null || selected.equals(h.leader()))
                .filter(h -> UiSearch.matches(h.city() + " " + h.owner(), search))
                .sorted(Comparator.comparing(ServerStatsPacket.Holding::city))
                .toList();
    }

    /** Область колонки (внутри карточки, под заголовок которой отдано TITLE пикселей). */
    private Area area(boolean right) {
        int top = panelY + 84, x = panelX + 10;
        int w = panelW - 20, h = Math.max(60, panelH - 116);
        // Example: panelW 700 gives w = 680 ≥ 444, so cw = 336. The left column starts at x, and
        // the right starts at x + 344 with width 680 − 336 − 8 = 336; the right column absorbs any
        // odd pixel.
        if (w >= 444) {
            int cw = (w - GAP * 2) / 2; // две колонки бок о бок
            return new Area(right ? x + cw + GAP * 2 : x, top, right ? w - cw - GAP * 2 : cw, h);
        }
        // Example: w 400 and h 200 give ch = 96. The left column sits at top, and the right starts
        // at top + 104 with the same width.
        int ch = (h - GAP * 2) / 2; // узкое окно — колонки одна над другой
        return new Area(x, right ? top + ch + GAP * 2 : top, w, ch);
    }

    /**
     * The largest offset is count·row − GAP − body height, because the last row has no trailing
     * gap. Example: 10 factions at 44 px in a 200 px body give a maximum of 236, so 300 becomes
     * 236 and −10 becomes 0; a list that fits gives 0.
     */
    private static int clamp(int want, int count, int row, Area area) {
        return Math.max(0, Math.min(want, Math.max(0, count * row - GAP - area.bodyHeight())));
    }

    /**
     * Three equal slots in panelW − 28, which covers 10 px margins and two GAPs. Panel 700 gives
     * 224 px buttons at offsets 10, 238 and 466, ending at 690.
     */
    private int buttonWidth() { return (panelW - 28) / 3; }

    private void button(GuiGraphics g, int mx, int my, int index, int y, String key) {
        int x = panelX + 10 + index * (buttonWidth() + GAP);
        TabStyle.button(g, f_96547_, x, y, buttonWidth(), 18,
                UiLayout.truncate(I18n.m_118938_(key), buttonWidth() - 8, f_96547_::m_92895_),
                TabStyle.in(mx, my, x, y, buttonWidth(), 18) ? 1f : 0f, true);
    }

    /**
     * Uses the same slot geometry as button(); returns −1 when the point misses all three slots,
     * including the gaps between them.
     */
    private int buttonAt(double mx, double my, int y) {
        for (int i = 0; i < 3; i++) {
            if (TabStyle.in((int) mx, (int) my, panelX + 10 + i * (buttonWidth() + GAP), y, buttonWidth(), 18)) return i;
        }
        return -1;
    }

    /**
     * Draw order matters. The frame and header come first, then the view's columns, then the
     * bottom row, then super draws the widgets, and the tooltip comes last so it covers the search
     * box.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        m_280273_(g);
        TabStyle.card(g, panelX, panelY, panelW, panelH);
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.server.title"),
                panelX + panelW / 2, panelY + 7, 0xFFFFE0A0);

        // receivedAtMs == 0 means no snapshot has arrived yet, so the header shows only the
        // loading text and skips the load part.
        String head = ServerStatsState.receivedAtMs == 0L
                ? I18n.m_118938_("alvidor.gui.server.loading")
                : I18n.m_118938_("alvidor.gui.server.head",
                ServerStatsState.online, ServerStatsState.day,
                ServerStatsState.factions.size(), ServerStatsState.holdings.size());
        if (ServerStatsState.receivedAtMs != 0L) {
            float mspt = ServerStatsState.mspt;
            // mspt is floored at 50 before dividing and the result is capped at 20. mspt 80 gives
            // floor(12.5) = 12, and mspt 30 is treated as 50, giving 20.
            int tps = (int) Math.min(20, Math.floor(1000f / Math.max(50f, mspt)));
            head += " · " + I18n.m_118938_("alvidor.gui.server.load", tps, String.format(Locale.ROOT, "%.0f", mspt));
        }
        // Заголовок теснится слева от вкладок, иначе две строки наезжают друг на друга.
        int tabsX = panelX + panelW - 10 - VIEW_TAB_W * 2 - GAP;
        // The header width is limited to the space left of the tabs. Panel 700 puts tabsX at
        // panelX + 542, leaving 526 px; the text colour changes once mspt exceeds 50.
        g.m_280056_(f_96547_, UiLayout.truncate(head, tabsX - panelX - 16, f_96547_::m_92895_),
                panelX + 10, panelY + 24, ServerStatsState.mspt > 50f ? 0xFFE0A800 : 0xFFC8B478, false);
        // Each tab is marked active from warView; the click handler computes tabsX with the same
        // formula, so the two must stay in step.
        TabStyle.tab(g, f_96547_, tabsX, panelY + 21, VIEW_TAB_W, VIEW_TAB_H,
                I18n.m_118938_("alvidor.gui.server.view_factions"), !warView,
                TabStyle.in(mx, my, tabsX, panelY + 21, VIEW_TAB_W, VIEW_TAB_H) ? 1f : 0f);
        TabStyle.tab(g, f_96547_, tabsX + VIEW_TAB_W + GAP, panelY + 21, VIEW_TAB_W, VIEW_TAB_H,
                I18n.m_118938_("alvidor.gui.server.view_war"), warView,
                TabStyle.in(mx, my, tabsX + VIEW_TAB_W + GAP, panelY + 21, VIEW_TAB_W, VIEW_TAB_H) ? 1f : 0f);

        // The frame behind the search box changes border colour while the box is focused.
        TabStyle.drawBox(g, panelX + 8, panelY + 38, panelW - 16, 20, 0xFF0E0904, searchBox.m_93696_() ? 0xFFD4A840 : 0xFF3A2A14);

        // In the war view the toolbar is not drawn and selected is not checked. Offsets are
        // clamped against the threat and war lists before drawing, so a shrinking snapshot cannot
        // leave them past the end.
        if (warView) {
            text(g, I18n.m_118938_("alvidor.gui.server.war_hint"), panelX + 10, panelY + 67, panelW - 20, 0xFF8A7A58);
            List<ServerStatsPacket.ThreatRow> threats = threats();
            List<WarRow> war = warRows();
            scrollFactions = clamp(scrollFactions, threats.size(), HOLD_ROW + GAP, area(false));
            scrollHoldings = clamp(scrollHoldings, war.size(), HOLD_ROW + GAP, area(true));
            drawThreats(g, mx, my, threats);
            drawWarRows(g, mx, my, war);
        } else {
            button(g, mx, my, 0, panelY + 62, onlineOnly ? "alvidor.gui.server.online_only" : "alvidor.gui.server.all_players");
            button(g, mx, my, 1, panelY + 62, byCities ? "alvidor.gui.server.sort_cities" : "alvidor.gui.server.sort_online");
            button(g, mx, my, 2, panelY + 62, "alvidor.gui.server.reset");
            // The check runs before factions() and holdings() are built. Otherwise a leader gone
            // from the snapshot would leave the holdings column empty with no faction row to click
            // off.
            if (selected != null && ServerStatsState.factions.stream().noneMatch(f -> selected.equals(f.leader()))) {
                selected = null; // выбранной фракции больше нет в снимке
            }

            List<ServerStatsPacket.Faction> fs = factions();
            List<ServerStatsPacket.Holding> hs = holdings();
            // Faction rows use the 44 px pitch and holdings the 34 px pitch; each pitch must match
            // the one the draw and wheel code use for the same list.
            scrollFactions = clamp(scrollFactions, fs.size(), ROW + GAP, area(false));
            scrollHoldings = clamp(scrollHoldings, hs.size(), HOLD_ROW + GAP, area(true));
            drawFactions(g, mx, my, fs);
            drawHoldings(g, mx, my, hs);
        }

        // The bottom row puts two navigation buttons in slots 0 and 1, and the status text in slot
        // 2's position.
        int bottom = panelY + panelH - 24;
        button(g, mx, my, 0, bottom, "alvidor.gui.tab.diplomacy");
        button(g, mx, my, 1, bottom, "alvidor.gui.tab.events");
        // Shows whole seconds since the snapshot arrived, e.g. 4900 ms gives 4. max(0) keeps the
        // value from going negative if the clock reads earlier than receivedAtMs.
        String status = ServerStatsState.receivedAtMs == 0L
                ? I18n.m_118938_("alvidor.gui.server.loading")
                : I18n.m_118938_("alvidor.gui.server.updated", Math.max(0L, (System.currentTimeMillis() - ServerStatsState.receivedAtMs) / 1000L));
        g.m_280056_(f_96547_, UiLayout.truncate(status, buttonWidth() - GAP, f_96547_::m_92895_),
                panelX + 10 + 2 * (buttonWidth() + GAP), bottom + 5, 0xFF8A7A58, false);

        super.m_88315_(g, mx, my, pt); // виджеты поверх: поле поиска

        // Tooltip hit test: offset is pixels into the scrolled body and i the row index. With
        // scroll 0, a point 60 px below the body top gives i = 1 with remainder 16 < 40, so row
        // two; at 42 px the remainder is 42, which falls in the gap and shows nothing.
        Area left = area(false);
        if (!warView && left.contains(mx, my) && my >= left.y + TITLE) {
            int offset = (int) my - left.y - TITLE + scrollFactions, i = offset / (ROW + GAP);
            List<ServerStatsPacket.Faction> fs = factions();
            if (i < fs.size() && offset % (ROW + GAP) < ROW) {
                ServerStatsPacket.Faction f = fs.get(i);
                g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(
                                f.name() + "\n"
                                        + I18n.m_118938_("alvidor.gui.server.leader", f.leaderName()) + "\n"
                                        + I18n.m_118938_("alvidor.gui.server.faction_line", f.cities(), f.captures(),
                                        I18n.m_118938_(f.beacon() ? "alvidor.gui.server.beacon_yes" : "alvidor.gui.server.beacon_no"))),
                        260), mx, my);
            }
        }
    }

    /**
     * Truncates to the given width, floored at 1 so narrow columns never pass a non-positive
     * width.
     */
    private void text(GuiGraphics g, String s, int x, int y, int width, int color) {
        g.m_280056_(f_96547_, UiLayout.truncate(s, Math.max(1, width), f_96547_::m_92895_), x, y, color, false);
    }

    /**
     * Rows are placed at top − scroll in 44 px steps and clipped to the body below the title, so
     * rows scrolled partway show only their visible part.
     */
    private void drawFactions(GuiGraphics g, int mx, int my, List<ServerStatsPacket.Faction> fs) {
        Area area = area(false);
        text(g, I18n.m_118938_("alvidor.gui.server.factions") + " · " + fs.size(), area.x, area.y, area.w, 0xFFC8B478);
        int top = area.y + TITLE;
        UiScale.scissor(g, area.x, top, area.x + area.w, area.y + area.h);
        int y = top - scrollFactions;
        for (ServerStatsPacket.Faction f : fs) {
            // Rows entirely above or below the body are skipped, but y still advances so later
            // rows keep their positions.
            if (y + ROW > top && y < area.y + area.h) {
                // Requiring my ≥ top stops a row scrolled under the title strip from highlighting.
                boolean hot = area.contains(mx, my) && my >= top && TabStyle.in(mx, my, area.x, y, area.w, ROW);
                TabStyle.drawBox(g, area.x, y, area.w - GAP, ROW, hot ? 0xFF2A1C08 : 0xFF140E06,
                        f.leader().equals(selected) ? 0xFFD4A840 : 0xFF3A2A14);
                g.m_280509_(area.x + 1, y + 1, area.x + 4, y + ROW - 1, TabStyle.crest(f.color()));
                String online = f.membersOnline() + "/" + f.members();
                // The name gets the row width minus the online count's width and padding, so it
                // never runs into the right-aligned "online/members" text.
                text(g, f.name(), area.x + 8, y + 4, area.w - f_96547_.m_92895_(online) - 24, 0xFFE8DFC8);
                g.m_280056_(f_96547_, online, area.x + area.w - f_96547_.m_92895_(online) - 9, y + 4,
                        f.membersOnline() > 0 ? 0xFF3DB85A : 0xFF8A7A58, false);
                text(g, I18n.m_118938_("alvidor.gui.server.leader", f.leaderName()), area.x + 8, y + 15, area.w - 20, 0xFF8A7A58);
                text(g, I18n.m_118938_("alvidor.gui.server.faction_line", f.cities(), f.captures(),
                        I18n.m_118938_(f.beacon() ? "alvidor.gui.server.beacon_yes" : "alvidor.gui.server.beacon_no")), area.x + 8, y + 26, area.w - 20, 0xFFC8B478);
            }
            y += ROW + GAP;
        }
        if (fs.isEmpty()) text(g, I18n.m_118938_("alvidor.gui.server.no_results"), area.x + 4, top + 4, area.w - 8, 0xFF8A7A58);
        g.m_280618_();
        // The total is count·44 − GAP, the same extent clamp uses, so the thumb reaches the bottom
        // exactly at the maximum offset.
        scrollbar(g, area, fs.size() * (ROW + GAP) - GAP, scrollFactions);
    }

    private void drawHoldings(GuiGraphics g, int mx, int my, List<ServerStatsPacket.Holding> hs) {
        Area area = area(true);
        // Finds the selected leader's faction name for the title; with nothing selected, or no
        // match, it is empty and the title has no suffix.
        String owner = ServerStatsState.factions.stream().filter(f -> f.leader().equals(selected))
                .map(ServerStatsPacket.Faction::name).findFirst().orElse("");
        text(g, I18n.m_118938_("alvidor.gui.server.holdings") + (owner.isEmpty() ? "" : ": " + owner), area.x, area.y, area.w, 0xFFC8B478);
        int top = area.y + TITLE;
        UiScale.scissor(g, area.x, top, area.x + area.w, area.y + area.h);
        int y = top - scrollHoldings;
        for (ServerStatsPacket.Holding h : hs) {
            if (y + HOLD_ROW > top && y < area.y + area.h) {
                boolean hot = area.contains(mx, my) && my >= top && TabStyle.in(mx, my, area.x, y, area.w, HOLD_ROW);
                TabStyle.drawBox(g, area.x, y, area.w - GAP, HOLD_ROW, hot ? 0xFF2A1C08 : 0xFF140E06, 0xFF3A2A14);
                g.m_280509_(area.x + 1, y + 1, area.x + 4, y + HOLD_ROW - 1, TabStyle.crest(h.ownerColor()));
                // The garrison label is right-aligned and the city name is truncated to the space
                // left of it, as the faction online count is.
                String guard = I18n.m_118938_("alvidor.gui.server.garrison", h.garrison());
                text(g, h.city(), area.x + 8, y + 4, area.w - f_96547_.m_92895_(guard) - 24, 0xFFE8DFC8);
                g.m_280056_(f_96547_, guard, area.x + area.w - f_96547_.m_92895_(guard) - 9, y + 4, 0xFF8A7A58, false);
                text(g, h.owner(), area.x + 8, y + 16, area.w - 20, 0xFF8A7A58);
            }
            y += HOLD_ROW + GAP;
        }
        if (hs.isEmpty()) text(g, I18n.m_118938_("alvidor.gui.server.no_results"), area.x + 4, top + 4, area.w - 8, 0xFF8A7A58);
        g.m_280618_();
        scrollbar(g, area, hs.size() * (HOLD_ROW + GAP) - GAP, scrollHoldings);
    }

    /** Угрозы для левой колонки режима «война», отфильтрованные поиском. */
    private List<ServerStatsPacket.ThreatRow> threats() {
        // Keeps the snapshot's threat order and filters on name only.
        return ServerStatsState.threats.stream()
                .filter(t -> UiSearch.matches(t.name(), search)).toList();
    }

    /** Строка правой колонки — пакт или кампания, уже готовая к отрисовке. */
    private record WarRow(String title, String sub, int color, int accent) {}

    /** Пакты и кампании склеиваются сюда для правой колонки режима «война». */
    private List<WarRow> warRows() {
        // Pacts come first, then campaigns, each in snapshot order with no sorting. Search matches
        // pact target plus members, or campaign attacker plus target.
        List<WarRow> rows = new ArrayList<>();
        for (ServerStatsPacket.PactRow p : ServerStatsState.pacts) {
            if (!UiSearch.matches(p.against() + " " + p.members(), search)) continue;
            // Days left are untilDay minus the snapshot day, floored at 0. untilDay 12 on day 10
            // gives 2, and a pact already past its day shows 0.
            rows.add(new WarRow(I18n.m_118938_("alvidor.gui.server.pact", p.against()),
                    I18n.m_118938_("alvidor.gui.server.pact_members", p.members(),
                            Math.max(0L, p.untilDay() - ServerStatsState.day)),
                    0xFFCC4444, 0xFFCC4444));
        }
        for (ServerStatsPacket.Campaign c : ServerStatsState.campaigns) {
            if (!UiSearch.matches(c.attacker() + " " + c.target(), search)) continue;
            // capture picks between the two title keys; the subtitle is the campaign's own stage
            // key, translated as given.
            rows.add(new WarRow(
                    I18n.m_118938_(c.capture() ? "alvidor.gui.server.campaign_capture"
                            : "alvidor.gui.server.campaign_sack", c.attacker(), c.target()),
                    I18n.m_118938_(c.stageKey()),
                    c.color(), 0xFFE0A800));
        }
        return rows;
    }

    /**
     * Same row layout as holdings but read-only: there is no hover highlight, and clicks in this
     * column are not handled.
     */
    private void drawThreats(GuiGraphics g, int mx, int my, List<ServerStatsPacket.ThreatRow> rows) {
        Area area = area(false);
        text(g, I18n.m_118938_("alvidor.gui.server.threat_title") + " · " + rows.size(), area.x, area.y, area.w, 0xFFC8B478);
        int top = area.y + TITLE, y = top - scrollFactions;
        UiScale.scissor(g, area.x, top, area.x + area.w, area.y + area.h);
        for (ServerStatsPacket.ThreatRow t : rows) {
            if (y + HOLD_ROW > top && y < area.y + area.h) {
                // Level 2 and level 1 each get their own tag colour and any other level the muted
                // text colour; only level 2 also changes the row border.
                int lvl = t.level() == 2 ? 0xFFCC4444 : t.level() == 1 ? 0xFFE0A800 : 0xFF8A7A58;
                TabStyle.drawBox(g, area.x, y, area.w - GAP, HOLD_ROW, 0xFF140E06, t.level() == 2 ? 0xFFCC4444 : 0xFF3A2A14);
                g.m_280509_(area.x + 1, y + 1, area.x + 4, y + HOLD_ROW - 1, TabStyle.crest(t.color()));
                // The level is appended to the translation key, and threatPct is divided by 100
                // with two decimals, so 1250 is shown as "12.50".
                String tag = I18n.m_118938_("alvidor.gui.server.threat_level." + t.level(),
                        String.format(Locale.ROOT, "%.2f", t.threatPct() / 100.0));
                text(g, t.name(), area.x + 8, y + 4, area.w - f_96547_.m_92895_(tag) - 24, 0xFFE8DFC8);
                g.m_280056_(f_96547_, tag, area.x + area.w - f_96547_.m_92895_(tag) - 9, y + 4, lvl, false);
                // A negative garrison is shown as "∞" instead of a number.
                text(g, I18n.m_118938_("alvidor.gui.server.threat_line", t.settlements(),
                                t.garrison() < 0 ? "∞" : String.valueOf(t.garrison())),
                        area.x + 8, y + 16, area.w - 20, 0xFF8A7A58);
            }
            y += HOLD_ROW + GAP;
        }
        if (rows.isEmpty()) text(g, I18n.m_118938_("alvidor.gui.server.no_results"), area.x + 4, top + 4, area.w - 8, 0xFF8A7A58);
        g.m_280618_();
        scrollbar(g, area, rows.size() * (HOLD_ROW + GAP) - GAP, scrollFactions);
    }

    private void drawWarRows(GuiGraphics g, int mx, int my, List<WarRow> rows) {
        Area area = area(true);
        text(g, I18n.m_118938_("alvidor.gui.server.war_title") + " · " + rows.size(), area.x, area.y, area.w, 0xFFC8B478);
        int top = area.y + TITLE, y = top - scrollHoldings;
        UiScale.scissor(g, area.x, top, area.x + area.w, area.y + area.h);
        for (WarRow r : rows) {
            if (y + HOLD_ROW > top && y < area.y + area.h) {
                TabStyle.drawBox(g, area.x, y, area.w - GAP, HOLD_ROW, 0xFF140E06, 0xFF3A2A14);
                g.m_280509_(area.x + 1, y + 1, area.x + 4, y + HOLD_ROW - 1, TabStyle.crest(r.color()));
                text(g, r.title(), area.x + 8, y + 4, area.w - 20, 0xFFE8DFC8);
                text(g, r.sub(), area.x + 8, y + 16, area.w - 20, r.accent());
            }
            y += HOLD_ROW + GAP;
        }
        // The empty message uses its own key, separate from the no-results text of the other three
        // columns.
        if (rows.isEmpty()) text(g, I18n.m_118938_("alvidor.gui.server.war_quiet"), area.x + 4, top + 4, area.w - 8, 0xFF8A7A58);
        g.m_280618_();
        scrollbar(g, area, rows.size() * (HOLD_ROW + GAP) - GAP, scrollHoldings);
    }

    /**
     * The thumb is proportional to the share visible, with a 10 px minimum. View 200 and total 436
     * give a 91 px thumb; scroll 236 (the maximum) puts it 109 px down, flush with the bottom.
     */
    private void scrollbar(GuiGraphics g, Area area, int total, int scroll) {
        int view = area.bodyHeight();
        if (total <= view) return;
        int thumb = Math.max(10, view * view / total);
        int thumbY = area.y + TITLE + (view - thumb) * scroll / (total - view);
        g.m_280509_(area.x + area.w - 2, thumbY, area.x + area.w, thumbY + thumb, 0xFFE7A83C);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go straight to the default handling.
        if (button != 0) return super.m_6375_(mx, my, button);
        // Must match the tabsX formula in the draw method so clicks land on the drawn tabs.
        int tabsX = panelX + panelW - 10 - VIEW_TAB_W * 2 - GAP;
        if (TabStyle.in((int) mx, (int) my, tabsX, panelY + 21, VIEW_TAB_W, VIEW_TAB_H)) {
            // Switching views zeroes both offsets because each field is reused by a different list
            // in the other view.
            warView = false; scrollFactions = 0; scrollHoldings = 0; UiFx.click(); return true;
        }
        if (TabStyle.in((int) mx, (int) my, tabsX + VIEW_TAB_W + GAP, panelY + 21, VIEW_TAB_W, VIEW_TAB_H)) {
            warView = true; scrollFactions = 0; scrollHoldings = 0; UiFx.click(); return true;
        }

        // In the war view the toolbar is neither drawn nor clickable, so its row is treated as a
        // miss.
        var toolbar = warView ? -1 : buttonAt(mx, my, panelY + 62);
        if (toolbar >= 0) {
            if (toolbar == 0) onlineOnly = !onlineOnly;
            if (toolbar == 1) byCities = !byCities;
            // Reset clears the selection, the online filter and the search text but leaves the
            // sort order as it is.
            if (toolbar == 2) { selected = null; onlineOnly = false; searchBox.m_94144_(""); }
            scrollFactions = 0; scrollHoldings = 0; UiFx.click();
            return true;
        }
        // Only slots 0 and 1 navigate; slot 2 holds the status text, so a click there falls
        // through.
        int tab = buttonAt(mx, my, panelY + panelH - 24);
        if (tab == 0 || tab == 1) {
            f_96541_.m_91152_(new KenshiTabbedScreen(
                    tab == 0 ? KenshiTabbedScreen.Tab.DIPLOMACY : KenshiTabbedScreen.Tab.EVENTS));
            UiFx.click();
            return true;
        }

        // Клик по строке фракции включает/выключает показ её владений.
        Area area = area(false);
        // Uses the same offset and remainder arithmetic as the tooltip, so a click in a gap
        // between rows selects nothing.
        if (!warView && area.contains(mx, my) && my >= area.y + TITLE) {
            int offset = (int) my - area.y - TITLE + scrollFactions, i = offset / (ROW + GAP);
            List<ServerStatsPacket.Faction> fs = factions();
            if (i < fs.size() && offset % (ROW + GAP) < ROW) {
                UUID pick = fs.get(i).leader();
                // Clicking the selected faction again clears the selection and the holdings column
                // goes back to listing every holding.
                selected = pick.equals(selected) ? null : pick;
                scrollHoldings = 0;
                UiFx.click();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        Area left = area(false), right = area(true);
        // Each wheel notch moves 22 px opposite to delta: delta 1 gives −22, scrolling toward the
        // top, and clamp stops it at 0.
        int shift = (int) (-delta * 22.0);
        if (warView) {
            // In the war view the left column scrolls threats and the right scrolls war rows, both
            // at the 34 px pitch used when drawing.
            if (left.contains(mx, my)) scrollFactions = clamp(scrollFactions + shift, threats().size(), HOLD_ROW + GAP, left);
            else if (right.contains(mx, my)) scrollHoldings = clamp(scrollHoldings + shift, warRows().size(), HOLD_ROW + GAP, right);
            else return super.m_6050_(mx, my, delta);
            return true;
        }
        // In the faction view the pitch differs by column: 44 px for factions and 34 px for
        // holdings; wheel input outside both columns goes to the default handler.
        if (left.contains(mx, my)) scrollFactions = clamp(scrollFactions + shift, factions().size(), ROW + GAP, left);
        else if (right.contains(mx, my)) scrollHoldings = clamp(scrollHoldings + shift, holdings().size(), HOLD_ROW + GAP, right);
        else return super.m_6050_(mx, my, delta);
        return true;
    }
}
