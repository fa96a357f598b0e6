/*
 * Builds and draws a two-pane diplomacy window and routes mouse input back to what it drew. build
 * asks the server for diplomacy, event and treaty data; content then redraws every frame from the
 * shared client state in DiplomacyState, TreatyState and EventLogState. The left pane lists world
 * factions and player polities, and the right pane shows the selected entry's tabs. Each frame
 * empties btns, and every clickable area drawn registers a Btn, so m_6375_ can only hit rectangles
 * from the latest frame. The selection is one string, sel, and the law tab loads its data
 * asynchronously: openLaw sends a request, and receiveLaw keeps only the reply whose key matches
 * lawKey.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.DiplomacyState;
import com.alvidor.client.gui.EventLogState;
import com.alvidor.client.gui.FactionCrest;
import com.alvidor.client.gui.FriendlyFactionsState;
import com.alvidor.client.gui.PlayerFactionNamesState;
import com.alvidor.client.gui.SteelRingClient;
import com.alvidor.client.gui.TreatyState;
import com.alvidor.client.gui.UiSearch;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.law.LawRead;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.law.Statute;
import com.alvidor.network.DiplomacyDataPacket;
import com.alvidor.network.DiplomacyRequestPacket;
import com.alvidor.network.EventsDataPacket;
import com.alvidor.network.EventsRequestPacket;
import com.alvidor.network.FactionInviteRespondPacket;
import com.alvidor.network.FactionLeavePacket;
import com.alvidor.network.FriendlyFactionPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.LawPacket;
import com.alvidor.network.StanceSetPacket;
import com.alvidor.network.TreatyActionPacket;
import com.alvidor.network.TreatyViewPacket;
import com.alvidor.network.TreatyViewRequestPacket;
import com.alvidor.polity.PlayerStances;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/** Diplomacy window: world factions and player polities on the left, the selected one's tabs on the right. */
public class DiplomacyScreen extends KWindow {
    /**
     * W and H are the window size handed to the superclass. LIST is the left pane width; it also
     * sizes the search box and list rows, and m_6050_ uses it as the x boundary that decides which
     * pane the wheel scrolls.
     */
    private static final int W = 620, H = 300, LIST = 190;

    /**
     * A clickable rectangle recorded while drawing, with its action. btns is rebuilt every frame,
     * so an area from another tab or an old scroll position can never be clicked.
     */
    private record Btn(int x, int y, int w, int h, Runnable act) {}
    private final List<Btn> btns = new ArrayList<>();

    /**
     * query outlives window rebuilds because build puts it back into the new search box. sel holds
     * either a world faction name or a "p:" player key.
     */
    private EditBox search;
    private String query = "", sel;
    /**
     * tab indexes TABS. listScroll and bodyScroll are pixel offsets floored at zero. lawIndex is
     * an absolute entry index, not a row on the page. lawMaxScroll is recomputed by law on every
     * frame.
     */
    private int tab, listScroll, bodyScroll, lawIndex, lawPage, lawMaxScroll;
    /**
     * Both constants must match positions in TABS. The world-faction switch in detail hard-codes
     * 0, 1 and 3, and sends everything else (index 4) to the cities tab.
     */
    private static final int LAW_TAB = 5;
    private static final int TREATY_TAB = 2;
    /**
     * lawKey is the book last requested. lawSnapshot is the server's reply and stays null while
     * waiting. lawReceivedAt is the world time when the reply arrived, used to advance the
     * snapshot's clock.
     */
    private String lawKey;
    private CompoundTag lawSnapshot;
    private long lawReceivedAt;

    /**
     * Replies for any key other than lawKey are dropped, so a late answer for a previously opened
     * book cannot replace the current one. The arrival time is 0 when no world is loaded.
     */
    public void receiveLaw(CompoundTag data) {
        if (data.m_128461_("key").equals(lawKey)) { lawSnapshot = data; lawReceivedAt = f_96541_.f_91073_ == null ? 0 : f_96541_.f_91073_.m_46467_(); }
    }
    private void openLaw(String key) {
        // Clearing the snapshot makes law show the waiting text until the reply arrives. Resetting
        // page, index and scroll keeps a position from another book from carrying over.
        tab = LAW_TAB; lawKey = key; lawSnapshot = null; bodyScroll = 0; lawPage = 0; lawIndex = 0;
        KenshiPackets.CHANNEL.sendToServer(new LawPacket.Request(LawPacket.Action.READ, key));
    }
    /**
     * The order here defines the tab indices: 0 overview, 1 relations, 2 treaties, 3 events, 4
     * cities (which gets the city count as an argument), 5 law.
     */
    private static final String[] TABS = {
        "alvidor.gui.diplomacy.tab.overview", "alvidor.gui.diplomacy.tab.relations",
        "alvidor.treaty.ui.tab",
        "alvidor.gui.diplomacy.tab.events", "alvidor.gui.diplomacy.tab.cities",
        "alvidor.law.book"};

    public DiplomacyScreen() { super(Component.m_237115_("alvidor.group.diplomacy"), W, H, Groups.world(), 1); }

    /**
     * Runs on every rebuild, so the three data requests are sent again each time. Typing resets
     * listScroll to 0, so a newly filtered list starts at its top.
     */
    @Override protected void build() {
        search = new EditBox(f_96547_, left + 10, top + 20, LIST - 6, 12, Component.m_237115_("alvidor.gui.diplomacy.search_hint"));
        search.m_257771_(Component.m_237115_("alvidor.gui.diplomacy.search_hint"));
        search.m_94144_(query);
        search.m_94151_(v -> { query = v; listScroll = 0; });
        m_142416_(search);
        KenshiPackets.CHANNEL.sendToServer(new DiplomacyRequestPacket());
        KenshiPackets.CHANNEL.sendToServer(new EventsRequestPacket());
        KenshiPackets.CHANNEL.sendToServer(new TreatyViewRequestPacket());
    }

    /**
     * Linear search by faction name. It returns null when sel is a "p:" key or when the faction
     * has gone from the state, and content then falls back to selectedPlayer.
     */
    private DiplomacyDataPacket.FactionDTO selected() {
        for (DiplomacyDataPacket.FactionDTO f : DiplomacyState.factions) if (f.factionName.equals(sel)) return f;
        return null;
    }

    /** World factions and player polities share one selection, told apart by the "p:" prefix. */
    private static String playerKey(UUID root) { return "p:" + root; }

    /**
     * Matches sel against each polity's "p:" key and returns null if none matches, for example
     * after the polity drops out of the data.
     */
    private DiplomacyDataPacket.PlayerFactionDTO selectedPlayer() {
        for (var p : DiplomacyState.players) if (playerKey(p.root()).equals(sel)) return p;
        return null;
    }

    @Override protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Cleared first so that only areas drawn in this frame can receive clicks.
        btns.clear();
        // ih is the inner height of both panes. The right pane starts at x + LIST + 6 and is w -
        // 14 - LIST - 6 wide; with w = 620 that is 410 px.
        int x = left + 7, y0 = top + 17, ih = h - 24;
        Ui.dark(g, x, y0, LIST, ih);
        Ui.dark(g, x + LIST + 6, y0, w - 14 - LIST - 6, ih);

        // With no factions received yet, only the loading line is drawn and no Btn is registered,
        // so not even the leave button is clickable.
        if (DiplomacyState.factions.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.loading"), x + 5, y0 + 22, Tok.TEXT_LIGHT_MUTED);
            return;
        }
        // Defaults to the first faction in state order, not the first row of the filtered, sorted
        // list.
        if (sel == null) sel = DiplomacyState.factions.get(0).factionName;

        list(g, x, y0 + 18, ih - 18, mx, my);

        DiplomacyDataPacket.FactionDTO f = selected();
        if (f != null) detail(g, f, x + LIST + 6, y0, w - 14 - LIST - 6, ih, mx, my);
        // A player polity is looked up only when sel matches no world faction, so at most one
        // detail pane is drawn.
        var pl = f == null ? selectedPlayer() : null;
        if (pl != null) playerDetail(g, pl, x + LIST + 6, y0, w - 14 - LIST - 6, mx, my);

        // Leaving only shows for members, and asks for confirmation first.
        if (PlayerFactionNamesState.isMember()) {
            // Pinned to the bottom-right of the window. Its Btn is added after the detail pane's,
            // and since clicks take the first match in btns order, a detail area drawn earlier on
            // the same spot would win. Because it goes through button(), the waiting note is shown
            // before the confirmation screen opens.
            int bw = 120;
            button(g, left + w - 7 - bw - 4, y0 + ih - 14 - 3, bw, Ui.Kind.DANGER,
                Component.m_237115_("alvidor.gui.faction.leave_btn"), mx, my, () ->
                f_96541_.m_91152_(new Confirm(this,
                    Component.m_237115_("alvidor.settlement.leave_q"), null,
                    List.of(Confirm.Line.loss(
                        Component.m_237115_("alvidor.settlement.leave_loss"))),
                    Component.m_237115_("alvidor.ui.no"),
                    Component.m_237115_("alvidor.gui.faction.leave_btn"),
                    Ui.Kind.DANGER, () -> KenshiPackets.CHANNEL.sendToServer(
                        new FactionLeavePacket()))));
        }
    }

    // ---- Faction list ------------------------------------------------------

    private void list(GuiGraphics g, int x, int y0, int lh, int mx, int my) {
        // Factions are filtered and sorted by display name, while selection still uses
        // factionName.
        List<DiplomacyDataPacket.FactionDTO> fs = UiSearch.filterSorted(DiplomacyState.factions, query, fd -> fd.displayName);

        // Pending invitations sit in a fixed block below the list.
        int invH = DiplomacyState.invites.isEmpty() ? 0 : 14 + DiplomacyState.invites.size() * 30;
        // invH reserves 14 px for the header plus 30 px per invite. With two invites, 74 px are
        // taken from the bottom, and the scrolling band ends at y0 + lh - 74.
        int y = y0 - listScroll;
        // Clip the scrolling rows above the invite block.
        g.m_280588_(x + 1, y0, x + LIST - 1, y0 + lh - invH);
        // Each world faction row is 16 px tall, laid out from the scrolled origin y.
        for (DiplomacyDataPacket.FactionDTO f : fs) {
            boolean s = f.factionName.equals(sel);
            // Rows under the invite block are neither hovered nor clickable.
            boolean hov = Ui.in(mx, my, x + 2, y, LIST - 4, 16) && my < y0 + lh - invH;
            Ui.row(g, x + 2, y, LIST - 4, 16, hov, s);
            // A 4×4 colour swatch; OR-ing 0xff000000 forces full opacity whatever alpha the
            // faction colour carries.
            g.m_280509_(x + 6, y + 6, x + 10, y + 10, 0xff000000 | f.color);
            // The width is capped at LIST - 54 to keep room for the right-aligned relation number.
            Component fname = Ui.fit(Component.m_237113_(Names.of(f.displayName)), LIST - 54);
            Ui.textLit(g, fname, x + 13, y + 4, Tok.TEXT_LIGHT);
            // Treaty tag inside the row, only when the name leaves room for it.
            String ttag = TreatyState.tag("f:" + factionIdOf(f.factionName).name());
            // With LIST = 190, the tag only shows when the fitted name is narrower than 107 px (13
            // + width + 30 < 150). Unknown faction names map to NONE, so their lookup key is
            // "f:NONE".
            if (!ttag.isEmpty() && 13 + f_96547_.m_92852_(fname) + 30 < LIST - 40)
                Ui.textLit(g, Component.m_237115_(ttag), x + LIST - 70, y + 4, Tok.GOOD);
            // The relation gets an explicit sign and is coloured by its tier.
            Ui.textRight(g, Component.m_237113_(signed(f.relationToPlayer)), x + LIST - 6, y + 4, relColor(f.relationToPlayer), true);
            String key = f.factionName;
            // A Btn is registered only when the whole row lies inside the visible band, so rows
            // cut off at either edge are drawn but cannot be clicked. Selecting a row resets the
            // tab and body scroll.
            if (y >= y0 && y + 16 <= y0 + lh - invH) btns.add(new Btn(x + 2, y, LIST - 4, 16, () -> { sel = key; tab = 0; bodyScroll = 0; }));
            y += 16;
        }

        // Player polities follow the world factions.
        List<DiplomacyDataPacket.PlayerFactionDTO> ps = UiSearch.filterSorted(DiplomacyState.players, query,
            DiplomacyDataPacket.PlayerFactionDTO::name);
        // The header takes 16 px and appears only when at least one polity survives the filter.
        if (!ps.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.players_header"), x + 5, y + 4, Tok.TEXT);
            y += 16;
        }
        for (DiplomacyDataPacket.PlayerFactionDTO p : ps) {
            String key = playerKey(p.root());
            boolean s = key.equals(sel);
            boolean hov = Ui.in(mx, my, x + 2, y, LIST - 4, 16) && my < y0 + lh - invH;
            Ui.row(g, x + 2, y, LIST - 4, 16, hov, s);
            g.m_280509_(x + 6, y + 6, x + 10, y + 10, 0xff000000 | p.color());
            // The name is capped narrower than for world factions because the right side holds a
            // word rather than a number.
            Ui.textLit(g, Ui.fit(Component.m_237113_(p.name()), LIST - 70), x + 13, y + 4, Tok.TEXT_LIGHT);
            // The treaty tag if there is one, otherwise our stance toward them.
            String ptag = TreatyState.tag(key);
            if (!ptag.isEmpty()) Ui.textRight(g, Component.m_237115_(ptag), x + LIST - 6, y + 4, Tok.GOOD, true);
            else Ui.textRight(g, stanceWord(p.ours()), x + LIST - 6, y + 4, stanceColor(p.ours()), true);
            // Uses the same fully-visible rule as the faction rows, and the same tab and scroll
            // reset on selection.
            if (y >= y0 && y + 16 <= y0 + lh - invH)
                btns.add(new Btn(x + 2, y, LIST - 4, 16, () -> { sel = key; tab = 0; bodyScroll = 0; }));
            y += 16;
        }
        // Drawn at the top of the list, independent of scrolling, when both filtered lists are
        // empty.
        if (fs.isEmpty() && ps.isEmpty()) Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.nothing_found"), x + 5, y0 + 4, Tok.TEXT_LIGHT_MUTED);

        // Clipping ends here so the invite block below is drawn in full.
        g.m_280618_();

        if (invH > 0) {
            // The invite block starts exactly where the scrolling band ends.
            int iy = y0 + lh - invH;
            Ui.sep(g, x + 3, iy, LIST - 6);
            Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.invites_header"), x + 5, iy + 3, Tok.TEXT);
            iy += 14;
            // Each invite takes 30 px: a text line, then two 70 px buttons at iy + 11. This
            // matches the 30 px per invite reserved in invH.
            for (var inv : DiplomacyState.invites) {
                Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.gui.diplomacy.invite_from",
                    inv.leaderName(), inv.factionName()), LIST - 10), x + 5, iy, Tok.TEXT_LIGHT);
                // Captured per iteration, so each button answers its own invite.
                UUID leader = inv.leader();
                button(g, x + 5, iy + 11, 70, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.gui.diplomacy.invite_accept"), mx, my, () -> respond(leader, true));
                button(g, x + 79, iy + 11, 70, Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.gui.diplomacy.invite_decline"), mx, my, () -> respond(leader, false));
                iy += 30;
            }
        }
    }

    /** Answers the invite and asks for fresh diplomacy data. */
    private void respond(UUID leader, boolean accept) {
        // The refresh request comes right after the answer; the invite list in DiplomacyState only
        // changes when that reply arrives.
        KenshiPackets.CHANNEL.sendToServer(new FactionInviteRespondPacket(leader, accept));
        KenshiPackets.CHANNEL.sendToServer(new DiplomacyRequestPacket());
    }

    // ---- Detail pane -------------------------------------------------------

    private void detail(GuiGraphics g, DiplomacyDataPacket.FactionDTO f, int x, int y0, int dw, int dh, int mx, int my) {
        // Name and headcount at the top; then tabs.
        FactionCrest.drawFramed(g, factionIdOf(f.factionName), x + 5, y0 + 4, 18);
        Ui.textLit(g, Component.m_237113_(Names.of(f.displayName)), x + 30, y0 + 4, Tok.TEXT);
        // Only towns of this faction, sorted by name. Their guard totals feed both the header
        // summary and the overview's army bar.
        List<DiplomacyDataPacket.SettlementDTO> cities = citiesOf(f.factionName);
        int guard = 0, guardMax = 0;
        for (DiplomacyDataPacket.SettlementDTO c : cities) { guard += c.guard; guardMax += c.guardMax; }
        Ui.textLit(g, Component.m_237110_("alvidor.diplomacy.summary", cities.size(),
            SteelRingClient.army(f.factionName, guard, guardMax)), x + 30, y0 + 14, Tok.TEXT_LIGHT_MUTED);

        // Friendly toggle, only for real world factions.
        FactionId fid = factionIdOf(f.factionName);
        // Unknown names (NONE) and the player faction get no friendly toggle.
        if (fid != FactionId.NONE && fid != FactionId.PLAYER) {
            boolean fr = FriendlyFactionsState.isFriendly(fid);
            button(g, x + dw - 85, y0 + 4, 80, fr ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL,
                Component.m_237115_(fr ? "alvidor.gui.diplomacy.friendly_on" : "alvidor.gui.diplomacy.friendly_off"),
                mx, my, () -> {
                    // The local state flips at once, so the button shows the new value on the next
                    // frame before the server confirms.
                    FriendlyFactionsState.setLocal(fid, !fr);
                    KenshiPackets.CHANNEL.sendToServer(FriendlyFactionPacket.toggle(fid, !fr));
                });
        }

        // Tab strip.
        int tx = x + 5, ty = y0 + 30;
        // Each tab is as wide as its text plus 12 px, and tabs are packed with 2 px gaps, so the
        // strip width depends on the language.
        for (int i = 0; i < TABS.length; i++) {
            // The cities tab carries the city count.
            Component t = i == 4 ? Component.m_237110_(TABS[i], cities.size())
                                 : Component.m_237115_(TABS[i]);
            int tw = f_96547_.m_92852_(t) + 12;
            int idx = i;
            // The active tab is not drawn as hovered, even when the pointer is over it.
            boolean on = i == tab, hov = Ui.in(mx, my, tx, ty, tw, 14);
            Ui.button(g, tx, ty, tw, 14, on ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, hov && !on, on, false);
            Ui.buttonLabel(g, tx, ty, tw, 14, t, on, false);
            // The law tab requests this faction's statutes from the server instead of just switching.
            btns.add(new Btn(tx, ty, tw, 14, () -> { if (idx == LAW_TAB) openLaw("f:" + fid.name()); else { tab = idx; bodyScroll = 0; } }));
            // Moves the next tab to the right of this one, after the 2 px gap.
            tx += tw + 2;
        }

        // by is the body top, 6 px below the 14 px tab strip; bh runs down to 3 px above the pane
        // bottom.
        int by = ty + 14 + 6, bh = y0 + dh - by - 3;
        // The law tab is drawn without the body clip and without the bodyScroll offset, because
        // law applies the scroll itself through LawRead.draw.
        if (tab == LAW_TAB) { law(g, x + 5, by, dw - 10, bh, mx, my); return; }

        // Tab content, scrolled.
        g.m_280588_(x + 1, by, x + dw - 1, by + bh);
        // Every other tab is drawn shifted up by bodyScroll inside the clip rectangle.
        switch (tab) {
            case 0 -> overview(g, f, x + 5, by - bodyScroll, dw - 10, cities, guard, guardMax, mx, my);
            case 1 -> relations(g, f, x + 5, by - bodyScroll, dw - 10);
            case TREATY_TAB -> treaties(g, "f:" + fid.name(), false, x + 5, by - bodyScroll, dw - 10, mx, my);
            case 3 -> events(g, f, x + 5, by - bodyScroll, dw - 10);
            default -> citiesTab(g, cities, x + 5, by - bodyScroll, dw - 10);
        }
        g.m_280618_();
    }

    private void overview(GuiGraphics g, DiplomacyDataPacket.FactionDTO f, int x, int y, int cw,
                          List<DiplomacyDataPacket.SettlementDTO> cities, int guard, int guardMax, int mx, int my) {
        // Two columns split the width with an 8 px gutter; for cw = 400, each column is 196 px and
        // the right one starts at x + 204.
        int half = (cw - 8) / 2, d = Tok.TEXT_LIGHT_MUTED, l = Tok.TEXT_LIGHT;

        // The realm.
        int ly = y;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.block.realm"), x, ly, Tok.TEXT); ly += 12;
        DiplomacyDataPacket.SettlementDTO cap = null;
        // When several settlements match the capital key, the last one wins. When none matches,
        // cap stays null, the name shows as unknown and the coordinates row is skipped.
        for (DiplomacyDataPacket.SettlementDTO s : DiplomacyState.settlements) if (s.key.equals(f.capitalKey)) cap = s;
        Ui.kv(g, x, ly, half, Component.m_237115_("alvidor.gui.diplomacy.label.capital"),
            Component.m_237113_(cap != null ? Names.of(cap.name) : I18n.m_118938_("alvidor.gui.diplomacy.capital_unknown")), d, l, true); ly += 10;
        if (cap != null) { Ui.kv(g, x, ly, half, Component.m_237115_("alvidor.gui.diplomacy.label.coords"), Component.m_237113_(cap.cx + ", " + cap.cz), d, d, true); ly += 10; }
        Ui.kv(g, x, ly, half, Component.m_237115_("alvidor.gui.diplomacy.label.cities"), Component.m_237113_(String.valueOf(cities.size())), d, l, true); ly += 10;
        Ui.kv(g, x, ly, half, Component.m_237115_("alvidor.gui.diplomacy.label.army"), Component.m_237113_(SteelRingClient.army(f.factionName, guard, guardMax)), d, l, true); ly += 10;
        // The fill is guard divided by guardMax, forced to 0 when guardMax is 0 so the bar never
        // receives NaN.
        Ui.bar(g, x, ly + 1, half, 5, guardMax > 0 ? guard / (float) guardMax : 0f, Tok.GOOD); ly += 12;
        Ui.kv(g, x, ly, half, Component.m_237115_("alvidor.gui.diplomacy.label.leader"),
            Component.m_237113_(f.leaderAlive ? f.leaderName : I18n.m_118938_("alvidor.gui.diplomacy.faction_leader_none")),
            d, f.leaderAlive ? l : d, true);

        // You.
        int rx = x + half + 8, ry = y;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.block.you"), rx, ry, Tok.TEXT); ry += 12;
        Ui.kv(g, rx, ry, half, Component.m_237115_("alvidor.gui.diplomacy.label.relation"),
            Component.m_237113_(relLabel(f.relationToPlayer) + " \u00b7 " + signed(f.relationToPlayer)), d, relColor(f.relationToPlayer), true); ry += 11;
        // Signed bar, relation scaled by 100.
        Ui.barSigned(g, rx, ry, half, 5, f.relationToPlayer / 100f); ry += 10;

        // Trust, where the relation is heading, and today's trust gain.
        Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.block.trust"), rx, ry, Tok.TEXT); ry += 12;
        // Trust is coloured by its sign, with zero in the neutral colour.
        Ui.kv(g, rx, ry, half, Component.m_237115_("alvidor.gui.diplomacy.label.trust"),
            Component.m_237113_(signed(f.trust)), d,
            f.trust > 0 ? Tok.GOOD : f.trust < 0 ? Tok.BAD : l, true); ry += 10;

        // The sign of gap picks the trend key and colour. With relation 10 and target 25, gap is
        // 15, so the "up" text shows +25 in the good colour.
        int gap = f.target - f.relationToPlayer;
        Component heading = gap == 0 ? Component.m_237110_("alvidor.gui.diplomacy.trend.steady", signed(f.target))
            : Component.m_237110_(gap > 0 ? "alvidor.gui.diplomacy.trend.up" : "alvidor.gui.diplomacy.trend.down", signed(f.target));
        Ui.kv(g, rx, ry, half, Component.m_237115_("alvidor.gui.diplomacy.label.trend"), heading, d,
            gap > 0 ? Tok.GOOD : gap < 0 ? Tok.BAD : l, true); ry += 10;

        // Trust at 50 or above always shows the top message. Below that, a positive trustRoom
        // shows today's gain with the remaining room, and otherwise the full message. The colour
        // depends only on trustRoom, so it turns to warning whenever trustRoom is 0 or less.
        Component today = f.trust >= 50 ? Component.m_237115_("alvidor.gui.diplomacy.trust_today.top")
            : f.trustRoom > 0
                ? Component.m_237110_("alvidor.gui.diplomacy.trust_today.room", signed(f.trustToday), f.trustRoom)
                : Component.m_237110_("alvidor.gui.diplomacy.trust_today.full", signed(f.trustToday));
        Ui.kv(g, rx, ry, half, Component.m_237115_("alvidor.gui.diplomacy.label.trust_today"), today, d,
            f.trustRoom > 0 ? l : Tok.WARN, true); ry += 12;
        Ui.para(g, Component.m_237115_("alvidor.gui.diplomacy.trust_hint"), rx, ry, half, d, true);
    }

    /** Law book tab: a paged article index on the left, the selected article on the right. */
    private void law(GuiGraphics g, int x, int y, int width, int height, int mx, int my) {
        // Reset first so the wheel cannot scroll the law pane while waiting or when the book is
        // empty.
        lawMaxScroll = 0;
        if (lawSnapshot == null) { Ui.text(g, Component.m_237115_("alvidor.ui.waiting"), x, y, Tok.TEXT_LIGHT_MUTED); return; }
        // Type 10 is the NBT compound tag type, so only compound entries are read.
        ListTag entries = lawSnapshot.m_128437_("entries", 10);
        if (entries.isEmpty()) { Ui.text(g, Component.m_237115_("alvidor.law.empty"), x, y, Tok.TEXT_LIGHT_MUTED); return; }

        // Each index row is 26 px, and 24 px are kept for the pager; there is always at least one
        // row. A height of 200 gives 176 / 26 = 6 rows per page.
        int indexWidth = 140, rows = Math.max(1, (height - 24) / 26);
        // Pulls the page back if the book shrank. With 13 entries and 6 rows, the last valid page
        // is 12 / 6 = 2.
        lawPage = Math.min(lawPage, (entries.size() - 1) / rows);
        // The snapshot's server time plus the ticks elapsed locally since it arrived, never
        // negative. This lets statuses count down without a new request.
        long now = lawSnapshot.m_128454_("now") + (f_96541_.f_91073_ == null ? 0
            : Math.max(0, f_96541_.f_91073_.m_46467_() - lawReceivedAt));
        // Iterates over the current page's slice of entries; i % rows turns the absolute index
        // into a row position.
        for (int i = lawPage * rows; i < Math.min(entries.size(), (lawPage + 1) * rows); i++) {
            int rowY = y + (i % rows) * 26; Statute article = Statute.load(entries.m_128728_(i));
            Ui.row(g, x, rowY, indexWidth, 26, Ui.in(mx, my, x, rowY, indexWidth, 26), i == lawIndex);
            Ui.text(g, Ui.fit(Component.m_237115_(article.name), indexWidth - 10), x + 5, rowY + 3, Tok.TEXT_LIGHT);
            // Articles in force show their headline in muted text; others show their status in the
            // status colour.
            Ui.text(g, Ui.fit(article.active(now) ? LawRead.headline(article) : LawRead.status(article, now), indexWidth - 10),
                x + 5, rowY + 14, article.active(now) ? Tok.TEXT_LIGHT_MUTED : LawRead.statusColor(article, now));
            // Stores the absolute index, so the selection stays valid when the page changes.
            int index = i; btns.add(new Btn(x, rowY, indexWidth, 26, () -> { lawIndex = index; bodyScroll = 0; }));
        }
        // Turning a page in either direction selects the first entry of the new page and resets
        // the article scroll.
        if (lawPage > 0) button(g, x, y + height - 17, 32, Ui.Kind.NORMAL, Component.m_237113_("\u2039"), mx, my,
            () -> { lawPage--; lawIndex = lawPage * rows; bodyScroll = 0; });
        if ((lawPage + 1) * rows < entries.size()) button(g, x + 38, y + height - 17, 32, Ui.Kind.NORMAL, Component.m_237113_("\u203a"), mx, my,
            () -> { lawPage++; lawIndex = lawPage * rows; bodyScroll = 0; });

        // Clamped so a stale index from a larger book picks the last entry instead of going out of
        // range.
        CompoundTag tag = entries.m_128728_(Math.min(lawIndex, entries.size() - 1));
        Statute article = Statute.load(tag);
        // An article not yet in force shows the text still in force, with the time until the change as its status.
        Statute prior = tag.m_128425_("effective", 10) && !article.active(now)
            ? Statute.load(tag.m_128469_("effective")) : article;
        // When the text in force differs from the article, the status shows the ticks left until
        // the article takes effect (activeFrom - now).
        Component status = prior == article ? LawRead.status(article, now)
            : Component.m_237110_("alvidor.law.read.previous", Fmt.ticks(article.activeFrom - now));
        // The displayed text is the one in force, but the status colour comes from the article
        // itself. The returned value is the article pane's scroll limit.
        lawMaxScroll = LawRead.draw(g, prior, x + indexWidth + 10, y, width - indexWidth - 10, height, bodyScroll, status,
            LawRead.statusColor(article, now), tag.m_128471_("matches"), lawSnapshot.m_128471_("pvpBlocked"));
        // Clamped after drawing, so from the next frame on bodyScroll stays within the limit.
        bodyScroll = Math.min(bodyScroll, lawMaxScroll);
    }

    // ---- Player polities ----------------------------------------------------
    //
    // Detail for a player polity: overview with stances, treaties and law only.

    private void playerDetail(GuiGraphics g, DiplomacyDataPacket.PlayerFactionDTO p, int x, int y0, int dw, int mx, int my) {
        // cw is the usable width inside the pane's 5 px margins.
        int d = Tok.TEXT_LIGHT_MUTED, l = Tok.TEXT_LIGHT, cw = dw - 10;
        int y = y0 + 4;
        // An 8×8 opaque colour swatch next to the polity name.
        g.m_280509_(x + 5, y + 1, x + 13, y + 9, 0xff000000 | p.color());
        Ui.textLit(g, Component.m_237113_(p.name()), x + 17, y, Tok.TEXT);
        Ui.textLit(g, Component.m_237110_("alvidor.gui.diplomacy.player_summary", p.members(), p.online()),
            x + 17, y + 10, d);

        // Only the overview, treaty and law tabs are offered here. Any other value left in tab
        // falls through to the stance overview below.
        button(g, x + 5, y0 + 25, 80, tab == 0 ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, Component.m_237115_(TABS[0]), mx, my, () -> { tab = 0; bodyScroll = 0; });
        button(g, x + 89, y0 + 25, 80, tab == TREATY_TAB ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, Component.m_237115_(TABS[TREATY_TAB]), mx, my, () -> { tab = TREATY_TAB; bodyScroll = 0; });
        // Goes through openLaw, so the law tab opens in its waiting state until the server sends
        // this polity's book.
        button(g, x + 173, y0 + 25, 80, tab == LAW_TAB ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, Component.m_237115_(TABS[LAW_TAB]), mx, my, () -> openLaw(playerKey(p.root())));
        // The law pane gets h - 92 px of height, starting below the tab buttons.
        if (tab == LAW_TAB) { law(g, x + 5, y0 + 46, dw - 10, h - 92, mx, my); return; }
        if (tab == TREATY_TAB) {
            // The treaty view is clipped to the band from y0 + 46 to y0 + h - 30 and is shifted by
            // bodyScroll.
            g.m_280588_(x + 1, y0 + 46, x + dw - 1, y0 + h - 30);
            treaties(g, playerKey(p.root()), true, x + 5, y0 + 46 - bodyScroll, dw - 10, mx, my);
            g.m_280618_();
            return;
        }
        // Moves from the header line (y0 + 4) to just under the tab buttons, at y0 + 49.
        y += 45;

        // How they see us, then one button per stance for how we see them.
        Ui.kv(g, x + 5, y, cw, Component.m_237115_("alvidor.gui.diplomacy.label.they_to_you"),
            stanceWord(p.theirs()), d, stanceColor(p.theirs()), true);
        y += 14;
        Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.label.you_to_them"), x + 5, y, Tok.TEXT);
        y += 12;
        // Without the diplomacy right, the stance buttons are drawn disabled and register no Btn.
        boolean may = DiplomacyState.mayDiplomacy;
        var vals = PlayerStances.Stance.values();
        // Each button is a third of the row, less two 4 px gaps.
        int bw = (cw - 8) / 3, bx = x + 5;
        for (var st : vals) {
            // p.ours() is compared with the enum ordinal, so the byte values follow the
            // declaration order of Stance.
            boolean on = st.ordinal() == p.ours();
            boolean hov = may && Ui.in(mx, my, bx, y, bw, 14);
            Ui.button(g, bx, y, bw, 14, on ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, hov && !on, on, !may);
            Ui.buttonLabel(g, bx, y, bw, 14, stanceWord((byte) st.ordinal()), on, !may);
            // Other stances are clickable when allowed. The current stance becomes clickable only
            // while a change is pending.
            if (may && (!on || p.pending() >= 0))
                btns.add(new Btn(bx, y, bw, 14, () -> {
                    note(Component.m_237115_("alvidor.ui.waiting"));
                    // Sends the enum value itself, while the waiting note tells the player an
                    // answer is due.
                    KenshiPackets.CHANNEL.sendToServer(new StanceSetPacket(p.root(), st));
                }));
            bx += bw + 4;
        }
        y += 18;
        // Ui.para returns the height it used, which advances y plus a 4 px gap.
        if (!may) y += Ui.para(g, Component.m_237115_("alvidor.stance.refuse.rank"), x + 5, y, cw, Tok.WARN, true) + 4;
        // A pending stance change and its countdown.
        if (p.pending() >= 0) y += Ui.para(g, Component.m_237110_("alvidor.gui.diplomacy.stance_pending",
            stanceWord(p.pending()), Fmt.secs(p.pendingSeconds())), x + 5, y, cw, Tok.WARN, true) + 4;
        // The hint is drawn last, below any rank warning and pending-change line.
        Ui.para(g, Component.m_237115_("alvidor.gui.diplomacy.stance_hint"), x + 5, y, cw, d, true);
    }

    /** Localised name for a stance ordinal, clamped to the known stances. */
    private static Component stanceWord(byte s) {
        // Out-of-range bytes are clamped to the first or last stance. A pending value of -1 would
        // read as the first one, but the callers only pass pending values of 0 or more.
        var vs = PlayerStances.Stance.values();
        PlayerStances.Stance st = vs[Math.max(0, Math.min(vs.length - 1, (int) s))];
        return Component.m_237115_("alvidor.stance." + st.name().toLowerCase(Locale.ROOT));
    }

    private static int stanceColor(byte s) {
        // Ordinal 0 gets the bad colour, 2 the good colour, and anything else is neutral.
        return s == 0 ? Tok.BAD : s == 2 ? Tok.GOOD : Tok.TEXT_LIGHT;
    }

    // ---- Treaties ------------------------------------------------------------
    //
    // The signed treaty, an open call, an incoming offer, the laws behind their stance,
    // and finally what we could propose, each with its conditions listed.

    private void treaties(GuiGraphics g, String key, boolean player, int x, int y, int cw, int mx, int my) {
        // There is no row for the key until the treaty view reply arrives, and until then only the
        // loading line is drawn.
        TreatyViewPacket.Row row = TreatyState.row(key);
        int d = Tok.TEXT_LIGHT_MUTED, l = Tok.TEXT_LIGHT;
        if (row == null) { Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.loading"), x, y + 2, d); return; }
        boolean may = TreatyState.may;
        // Action buttons are 86 px wide and right-aligned with a 4 px margin.
        int bw = 86, bx = x + cw - bw - 4;

        // --- Signed --- the current treaty and the way out of it.
        Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.active"), x, y, Tok.TEXT); y += 12;
        // A negative type means no treaty. 0 is peace, 1 is trade, and any other value is treated
        // as alliance.
        if (row.type() >= 0) {
            String tn = row.type() == 0 ? "peace" : row.type() == 1 ? "trade" : "alliance";
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.title." + tn), x, y, Tok.GOOD);
            // State 1 shows a countdown to the end in the warning colour. Otherwise it shows days
            // since signing, with a dedicated text for day 0.
            Component when = row.state() == 1
                ? Component.m_237110_("alvidor.treaty.ui.ending_in", Fmt.secs(row.endsInSec()))
                : row.signedDays() <= 0 ? Component.m_237115_("alvidor.treaty.ui.since0")
                                        : Component.m_237110_("alvidor.treaty.ui.since", row.signedDays());
            Ui.textLit(g, when, x + 70, y, row.state() == 1 ? Tok.WARN : d);
            // Breaking is offered only in state 0. The confirmed action sends code 3 with this
            // row's type and treaty id. In this screen, 0 proposes, 1 accepts, 2 declines and 3
            // breaks.
            if (row.state() == 0) breakButton(g, bx, y - 2, bw, may, mx, my, () ->
                f_96541_.m_91152_(new Confirm(this, Component.m_237115_("alvidor.treaty.ui.break_q"), null,
                    List.of(
                        Confirm.Line.loss(Component.m_237115_("alvidor.treaty.ui.break_" + tn + "_loss")),
                        Confirm.Line.loss(Component.m_237115_("alvidor.treaty.ui.break_l1")),
                        Confirm.Line.loss(Component.m_237115_("alvidor.treaty.ui.break_l2")),
                        Confirm.Line.gain(Component.m_237115_("alvidor.treaty.ui.break_l3"))),
                    Component.m_237115_("alvidor.ui.no"), Component.m_237115_("alvidor.treaty.ui.break"),
                    Ui.Kind.DANGER, () -> KenshiPackets.CHANNEL.sendToServer(
                        new TreatyActionPacket((byte) 3, key, row.type(), row.treaty())))));
            y += 10;
            // What the treaty does.
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.effect." + tn + (player ? "_p" : "")), x, y, d);
            y += 14;
        } else {
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.none"), x, y, d);
            y += 14;
        }

        // --- Call --- an open call against an attacker, its progress and our refusals.
        if (!row.callAttacker().isEmpty()) {
            // The call block appears only when an attacker is named.
            Ui.sep(g, x, y, cw); y += 4;
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.call"), x, y, Tok.TEXT); y += 12;
            Ui.textLit(g, Component.m_237110_("alvidor.treaty.ui.call_line", row.callAttacker()), x, y, Tok.BAD);
            Ui.textLit(g, Component.m_237110_("alvidor.treaty.ui.call_left", Fmt.secs(row.callLeftSec())), x, y + 10, d);
            y += 22;
            Ui.textLit(g, Component.m_237110_("alvidor.treaty.ui.call_progress", row.callPoints(), row.callNeed()), x, y, row.callPoints() > 0 ? Tok.GOOD : d);
            // Progress is points divided by need, with need floored at 1 and the result capped at
            // 1; 3 of 5 fills 0.6 of the bar.
            Ui.bar(g, x, y + 11, 150, 5, Math.min(1f, row.callPoints() / (float) Math.max(1, row.callNeed())), Tok.GOOD);
            y += 22;
            y += Ui.para(g, Component.m_237115_("alvidor.treaty.ui.call_hint"), x, y, cw, d, true) + 4;
            // Refusals out of three.
            Ui.textLit(g, Component.m_237110_("alvidor.treaty.ui.refusals", row.refusals(), 3), x, y, d);
            // Refusals are shown out of three, so one refusal fills a third of the bar.
            Ui.bar(g, x, y + 11, 150, 5, row.refusals() / 3f, Tok.WARN);
            y += 22;
        }

        // --- Offered to us ---
        if (row.inType() >= 0) {
            Ui.sep(g, x, y, cw); y += 4;
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.incoming"), x, y, Tok.TEXT); y += 12;
            // Indexes TYPE directly, so inType is expected to be 0, 1 or 2 here.
            String tn = TYPE[row.inType()];
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.title." + tn), x, y, Tok.WARN);
            Ui.textLit(g, Component.m_237110_("alvidor.treaty.ui.offer_left", row.inBy(), Fmt.secs(row.inLeftSec())), x, y + 10, d);
            // The offer id and type are copied out so the lambdas send this frame's values.
            UUID oid = row.inOffer(); int ot = row.inType();
            // Accept is 4 px wider than decline and sits 4 px to its left.
            int aw = bw + 4;
            actionButton(g, bx - aw - 4, y, aw, Ui.Kind.PRIMARY, "alvidor.treaty.ui.accept", may, mx, my, () ->
                KenshiPackets.CHANNEL.sendToServer(new TreatyActionPacket((byte) 1, key, ot, oid)));
            actionButton(g, bx, y, bw, Ui.Kind.NORMAL, "alvidor.treaty.ui.decline", may, mx, my, () ->
                KenshiPackets.CHANNEL.sendToServer(new TreatyActionPacket((byte) 2, key, ot, oid)));
            y += 24;
        }

        // --- Law --- the laws that colour their view of treaties, with their weight.
        if (!row.law().isEmpty()) {
            Ui.sep(g, x, y, cw); y += 4;
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.law"), x, y, Tok.TEXT); y += 12;
            for (var lr : row.law()) {
                // A positive weight picks the pro text and colour, and zero or less the con text.
                // Only positive values get a "+" added, because negatives already carry their
                // minus sign.
                Ui.textLit(g, Component.m_237110_(lr.value() > 0 ? "alvidor.treaty.ui.law_pro" : "alvidor.treaty.ui.law_con",
                    Component.m_237115_(lr.key())), x, y, lr.value() > 0 ? Tok.GOOD : Tok.BAD);
                Ui.textRight(g, Component.m_237113_((lr.value() > 0 ? "+" : "") + lr.value()), x + cw - 6, y,
                    lr.value() > 0 ? Tok.GOOD : Tok.BAD, true);
                y += 10;
            }
            y += 4;
        }

        // --- Offer --- each type with its conditions and a propose button.
        Ui.sep(g, x, y, cw); y += 4;
        Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.offer"), x, y, Tok.TEXT); y += 12;
        // The three types are always listed, even when row.kinds() has fewer entries; a missing
        // kind shows no checks and cannot be proposed.
        for (int t = 0; t < 3; t++) {
            String tn = TYPE[t];
            TreatyViewPacket.OfferKind kind = t < row.kinds().size() ? row.kinds().get(t) : null;
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.title." + tn), x, y, l);
            // What the treaty gives.
            Ui.textLit(g, Component.m_237115_("alvidor.treaty.ui.gives." + tn), x, y + 10, d);
            int cy = y + 22, n = 0;
            if (kind != null) for (TreatyViewPacket.CheckDTO c : kind.checks()) {
                // Checks fill two 150 px columns in rows of 10 px. Check n = 3 lands in column 1,
                // row 1, at (x + 150, cy + 10).
                int cx = x + (n % 2) * 150, yy = cy + (n / 2) * 10;
                g.m_280509_(cx, yy + 3, cx + 4, yy + 7, c.ok() ? Tok.GOOD : Tok.BAD);
                Component name = Component.m_237115_("alvidor.treaty.cond." + c.key());
                Ui.textLit(g, name, cx + 8, yy, c.ok() ? l : Tok.BAD);
                // A need of Integer.MIN_VALUE marks a pass/fail check that has no numbers.
                if (c.need() != Integer.MIN_VALUE)
                    Ui.textRight(g, Component.m_237110_("alvidor.treaty.ui.have_of", c.have(), c.need()),
                        cx + 140, yy, c.ok() ? Tok.GOOD : Tok.BAD, true);
                n++;
            }
            // Proposal requires passing conditions, the right, no pending outgoing offer of this
            // type, and a current treaty weaker than t. With peace (0) signed, only trade and
            // alliance qualify; with none (-1), all three do.
            boolean ready = kind != null && kind.ok() && may && row.outType() != t && row.type() < t;
            int type = t;
            // A new proposal has no offer id yet, so it is sent with a zero UUID.
            if (ready) actionButton(g, bx, y + 2, bw, Ui.Kind.PRIMARY, "alvidor.treaty.ui.propose." + tn, true, mx, my, () ->
                KenshiPackets.CHANNEL.sendToServer(new TreatyActionPacket((byte) 0, key, type, new UUID(0, 0))));
            else {
                // A disabled button and one line on why.
                Ui.button(g, bx, y + 2, bw, 14, Ui.Kind.NORMAL, false, false, true);
                // When the current treaty is already of this type or stronger, the disabled label
                // reads "not needed" instead of the propose text.
                Ui.buttonLabel(g, bx, y + 2, bw, 14, Component.m_237115_(row.type() >= t ? "alvidor.treaty.ui.not_needed"
                    : "alvidor.treaty.ui.propose." + tn), false, true);
                // The reason is chosen in priority order: missing right, offer already sent,
                // stronger treaty signed, then the first failed check. It is null, and no line is
                // drawn, when kind is missing.
                Component why = !may ? Component.m_237115_("alvidor.treaty.ui.need_right")
                    : row.outType() == t ? Component.m_237115_("alvidor.treaty.ui.sent_wait")
                    : row.type() >= t ? Component.m_237115_("alvidor.treaty.ui.stronger") : firstFailed(kind);
                if (why != null) Ui.textLit(g, Ui.fit(why, cw - 300), bx - 0, y + 16, Tok.BAD);
            }
            // Each entry takes 22 px for its two text lines, plus 10 px per row of checks (at
            // least one row), plus a 6 px gap. Five checks give (5 + 1) / 2 = 3 rows, so 58 px.
            y += 22 + ((Math.max(1, kind == null ? 1 : kind.checks().size()) + 1) / 2) * 10 + 6;
        }
    }


    /**
     * Gives names for type codes 0 to 2, used in translation keys for incoming offers and
     * proposals.
     */
    private static final String[] TYPE = {"peace", "trade", "alliance"};

    /**
     * Returns the first failing check's name, with " have/need" added for numeric checks (for
     * example " 2/5"). It returns null when every check passes or kind is missing.
     */
    private static Component firstFailed(TreatyViewPacket.OfferKind kind) {
        if (kind == null) return null;
        for (var c : kind.checks()) if (!c.ok())
            return c.need() == Integer.MIN_VALUE ? Component.m_237115_("alvidor.treaty.cond." + c.key())
                : Component.m_237119_().m_7220_(Component.m_237115_("alvidor.treaty.cond." + c.key())).m_130946_(" " + c.have() + "/" + c.need());
        return null;
    }

    /**
     * When not allowed, it draws a disabled danger button with no Btn. Unlike button(), its click
     * runs act directly, with no waiting note.
     */
    private void breakButton(GuiGraphics g, int x, int y, int bw, boolean may, int mx, int my, Runnable act) {
        if (!may) { Ui.button(g, x, y, bw, 14, Ui.Kind.DANGER, false, false, true);
            Ui.buttonLabel(g, x, y, bw, 14, Component.m_237115_("alvidor.treaty.ui.break"), false, true); return; }
        boolean hov = Ui.in(mx, my, x, y, bw, 14);
        Ui.button(g, x, y, bw, 14, Ui.Kind.DANGER, hov, false, false);
        Ui.buttonLabel(g, x, y, bw, 14, Component.m_237115_("alvidor.treaty.ui.break"), false, false);
        btns.add(new Btn(x, y, bw, 14, act));
    }

    /**
     * Enabled buttons go through button() and get the waiting note. Disabled ones are only drawn
     * and register no Btn.
     */
    private void actionButton(GuiGraphics g, int x, int y, int bw, Ui.Kind kind, String labelKey,
                              boolean enabled, int mx, int my, Runnable act) {
        if (!enabled) { Ui.button(g, x, y, bw, 14, kind, false, false, true);
            Ui.buttonLabel(g, x, y, bw, 14, Component.m_237115_(labelKey), false, true); return; }
        button(g, x, y, bw, kind, Component.m_237115_(labelKey), mx, my, act);
    }

    /**
     * Works on a copy, so sorting never reorders the list held in the shared state.
     */
    private void relations(GuiGraphics g, DiplomacyDataPacket.FactionDTO f, int x, int y, int cw) {
        // Relations sorted worst first.
        ArrayList<DiplomacyDataPacket.FactionRelationDTO> rels = new ArrayList<>(f.relations);
        // Ascending order puts the lowest relation, the worst, first.
        rels.sort(Comparator.comparingInt(r -> r.relation));
        for (DiplomacyDataPacket.FactionRelationDTO r : rels) {
            // An unknown faction name gives a NONE crest id.
            FactionCrest.draw(g, factionIdOf(r.otherFactionName), x, y, 8, 13);
            Ui.textLit(g, Ui.fit(Component.m_237113_(Names.of(r.otherDisplayName)), cw / 2), x + 12, y, Tok.TEXT_LIGHT);
            Ui.textRight(g, Component.m_237113_(relLabel(r.relation) + " \u00b7 " + signed(r.relation)),
                x + cw, y, relColor(r.relation), true);
            // The bar fraction is relation / 100, so -40 draws as -0.4.
            Ui.barSigned(g, x + 12, y + 10, cw - 12, 3, r.relation / 100f);
            y += 18;
        }
    }

    private void events(GuiGraphics g, DiplomacyDataPacket.FactionDTO f, int x, int y, int cw) {
        boolean any = false;
        for (EventsDataPacket.E e : EventLogState.events) {
            // Because && binds tighter than ||, an event matches if its args contain the display
            // name, or if it has no key and its legacy text contains the name.
            if (!(e.args().contains(f.displayName) || (e.key() == null || e.key().isEmpty()) && e.legacyText().contains(f.displayName))) continue;
            any = true;
            // Each entry moves y down by the paragraph's height plus 3 px.
            y += Ui.para(g, Component.m_237113_(EventLogState.textOf(e)), x, y, cw, Tok.TEXT_LIGHT, true) + 3;
        }
        // Drawn only if no event matched this faction.
        if (!any) Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.nothing_yet"), x, y, Tok.TEXT_LIGHT_MUTED);
    }

    private void citiesTab(GuiGraphics g, List<DiplomacyDataPacket.SettlementDTO> cities, int x, int y, int cw) {
        // An empty city list shows only the no-cities line.
        if (cities.isEmpty()) { Ui.textLit(g, Component.m_237115_("alvidor.gui.diplomacy.no_cities"), x, y, Tok.TEXT_LIGHT_MUTED); return; }
        int d = Tok.TEXT_LIGHT_MUTED;
        for (DiplomacyDataPacket.SettlementDTO c : cities) {
            Ui.textLit(g, Component.m_237113_(SteelRingClient.glitch(Names.of(c.name))), x, y, Tok.TEXT_LIGHT);
            Ui.textRight(g, Component.m_237110_("alvidor.diplomacy.city_line", c.guard, c.guardMax, c.patrol, c.patrolMax), x + cw, y, d, true);
            // The guard bar reads 0 when guardMax is 0, which avoids NaN.
            Ui.bar(g, x, y + 10, cw, 3, c.guardMax > 0 ? c.guard / (float) c.guardMax : 0f, Tok.GOOD);
            // Counts this faction's villages whose nearest town is this city.
            int vil = 0;
            for (DiplomacyDataPacket.SettlementDTO s : DiplomacyState.settlements)
                if (!s.town && s.factionName.equals(c.factionName) && nearestTown(s) == c) vil++;
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.diplomacy.city_sub",
                c.leaderName.isEmpty() ? I18n.m_118938_("alvidor.gui.diplomacy.settlement_leader_none") : c.leaderName,
                vil), cw), x, y + 15, d);
            y += 28;
        }
    }

    /**
     * Nearest town by squared distance, ignoring faction; on a tie the first one found wins.
     * Returns null when there are no towns.
     */
    private static DiplomacyDataPacket.SettlementDTO nearestTown(DiplomacyDataPacket.SettlementDTO v) {
        DiplomacyDataPacket.SettlementDTO best = null; long bd = Long.MAX_VALUE;
        for (DiplomacyDataPacket.SettlementDTO c : DiplomacyState.settlements) {
            if (!c.town) continue;
            // The squared distance is accumulated in long.
            long dx = c.cx - v.cx, dz = c.cz - v.cz, dd = dx * dx + dz * dz;
            if (dd < bd) { bd = dd; best = c; }
        }
        return best;
    }

    /**
     * Every Btn made here shows the waiting note first, then runs act.
     */
    private void button(GuiGraphics g, int x, int y, int bw, Ui.Kind kind, Component label, int mx, int my, Runnable act) {
        boolean hov = Ui.in(mx, my, x, y, bw, 14);
        Ui.button(g, x, y, bw, 14, kind, hov, false, false);
        Ui.buttonLabel(g, x, y, bw, 14, label, false, false);
        btns.add(new Btn(x, y, bw, 14, () -> { note(Component.m_237115_("alvidor.ui.waiting")); act.run(); }));
    }

    // ---- Helpers -----------------------------------------------------------

    private List<DiplomacyDataPacket.SettlementDTO> citiesOf(String faction) {
        // Only towns of the given faction, sorted alphabetically by name.
        List<DiplomacyDataPacket.SettlementDTO> out = new ArrayList<>();
        for (DiplomacyDataPacket.SettlementDTO s : DiplomacyState.settlements)
            if (s.town && s.factionName.equals(faction)) out.add(s);
        out.sort(Comparator.comparing(s -> s.name));
        return out;
    }

    /**
     * Uppercases the name and looks it up in WorldFaction; an unknown or null name gives NONE
     * instead of an exception.
     */
    private static FactionId factionIdOf(String name) {
        try { return WorldFaction.valueOf(name.toUpperCase(Locale.ROOT)).toFactionId(); }
        catch (IllegalArgumentException | NullPointerException ex) { return FactionId.NONE; }
    }

    /**
     * 5 gives "+5", -3 gives "-3", and 0 gives "0".
     */
    private static String signed(int v) { return v > 0 ? "+" + v : v < 0 ? "-" + -v : "0"; }

    private static String relLabel(int r) {
        // Any tier other than ally, enemy or war reads as neutral.
        return I18n.m_118938_("alvidor.gui.diplomacy.rel." + switch (FactionManager.relationTier(r)) {
            case ALLY -> "ally";
            case ENEMY -> "enemy";
            case WAR -> "war";
            default -> "neutral"; });
    }

    private static int relColor(int r) {
        // Ally is good, enemy is a warning, war is bad, and the rest is neutral text.
        return switch (FactionManager.relationTier(r)) {
            case ALLY -> Tok.GOOD;
            case ENEMY -> Tok.WARN;
            case WAR -> Tok.BAD;
            default -> Tok.TEXT_LIGHT;
        };
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // The superclass gets the click first, and anything it handles never reaches btns.
        if (super.m_6375_(mx, my, button)) return true;
        // Only the left button counts. The first Btn containing the point, in drawing order, plays
        // the click sound and runs; later overlapping areas are ignored.
        if (button == 0) for (Btn bt : btns) if (Ui.in(mx, my, bt.x(), bt.y(), bt.w(), bt.h())) { Sounds.click(); bt.act().run(); return true; }
        return false;
    }

    // The wheel over the list scrolls the list; elsewhere it scrolls the body, capped in the law book.
    @Override public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel notch moves 16 px, and a delta of 1 scrolls up 16 px. The list is only
        // floored at 0; the body is also capped by lawMaxScroll on the law tab. The event is
        // always consumed.
        if (mx < left + 7 + LIST) listScroll = (int) Math.max(0, listScroll - delta * 16);
        else bodyScroll = (int) Math.max(0, Math.min(tab == LAW_TAB ? lawMaxScroll : Integer.MAX_VALUE, bodyScroll - delta * 16));
        return true;
    }
}
