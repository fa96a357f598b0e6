/*
 * Shows the client's copy of the world-event log as a titled panel with a search field and a
 * scrollable column of cards, each stripe-coloured by a category worked out from the event's key.
 * Setup places the panel, seeds the search box from the kept `search` string and asks the server
 * for the log with an EventsRequestPacket. Each frame filters EventLogState.events through
 * UiSearch, then wraps and measures every match with the same width that the scroll handler uses
 * through totalContentHeight. `search` and `scroll` are the state shared across these steps, and
 * typing in the box resets the scroll to the top.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.network.EventsDataPacket;
import com.alvidor.network.EventsRequestPacket;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Client view of the world-event log: a title, a live search and a scrollable list of
 * wrapped cards, colour-striped per category.
 */
public class EventsScreen extends Screen {
    private static final int LINE_H = 10;
    private static final int PAD = 3;
    private static final int CARD_GAP = 3;

    /** Event categories derived from the i18n {@code key}, one card colour each. */
    private enum Category { CAPTURE, WAR, PEACE, RAID, REPELLED, DEATH, FACTION_DESTROYED, EMPEROR, OTHER }

    /**
     * The order of the checks matters: the two steel-ring prefixes are tested first, so any such
     * key becomes EMPEROR before the exact matches are tried. Keys under
     * "alvidor.event.siege.lifted." match by prefix and become REPELLED. A null, empty or unlisted
     * key falls through to OTHER.
     */
    private static Category categoryOf(String key) {
        if (key == null || key.isEmpty()) return Category.OTHER;
        if (key.startsWith("alvidor.steelring.") || key.startsWith("alvidor.event.steelring.")) return Category.EMPEROR;
        if (key.equals("alvidor.event.siege.captured")) return Category.CAPTURE;
        if (key.equals("alvidor.event.raid.captured")) return Category.CAPTURE;
        if (key.equals("alvidor.event.faction_destroyed")) return Category.FACTION_DESTROYED;
        if (key.equals("alvidor.event.leader_death")) return Category.DEATH;
        if (key.equals("alvidor.event.war_declared")) return Category.WAR;
        if (key.equals("alvidor.event.peace_declared")) return Category.PEACE;
        if (key.startsWith("alvidor.event.siege.lifted.") ||
            key.equals("alvidor.event.raid.repelled") ||
            key.equals("alvidor.event.raid.no_target")) return Category.REPELLED;
        if (key.equals("alvidor.event.raid.sent") ||
            key.equals("alvidor.event.raid.on_player") ||
            key.equals("alvidor.event.raid.won") ||
            key.equals("alvidor.event.siege.raid_started") ||
            key.equals("alvidor.event.siege.started")) return Category.RAID;
        return Category.OTHER;
    }

    /** Accent colour per category (drawn over the card body). */
    private static int colorOf(Category c) {
        return switch (c) {
            case CAPTURE -> 0xFFFFD070;
            case WAR -> 0xFFCC5555;
            case PEACE -> 0xFF55CC55;
            case RAID -> 0xFFCC9955;
            case REPELLED -> 0xFF4A90C8;
            case DEATH -> 0xFF8A2E2E;
            case FACTION_DESTROYED -> 0xFF2A1C08;
            case EMPEROR -> 0xFFE3122B;
            case OTHER -> 0xFF3A2A14;
        };
    }

    private int panelX, panelY, panelW, panelH;

    /**
     * Pixels that the card column is shifted up by. The mouse-wheel handler clamps it, and the
     * search responder sets it back to 0.
     */
    private int scroll = 0;
    private EditBox searchBox;
    /**
     * Kept outside the EditBox so the typed filter survives when the box is rebuilt on a later
     * layout pass.
     */
    private String search = "";

    public EventsScreen() {
        super(Component.m_237113_("Events"));
    }

    @Override
    protected void m_7856_() {
        // Panel placement via the shared UiLayout helpers.
        this.panelW = UiLayout.panelW(this.f_96543_, 560);
        this.panelH = UiLayout.panelH(this.f_96544_, 30, 8);
        this.panelX = UiLayout.panelX(this.f_96543_, panelW);
        this.panelY = 30;
        this.searchBox = new EditBox(this.f_96547_, panelX + 12, panelY + 26, panelW - 24, 10,
                Component.m_237115_("alvidor.gui.events.search_hint"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94199_(32);
        this.searchBox.m_94202_(0xFFE8DFC8);
        this.searchBox.m_257771_(Component.m_237115_("alvidor.gui.events.search_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Seeds the new box with the earlier filter before the responder is attached, so this
        // restore does not reset `scroll`.
        this.searchBox.m_94144_(search);
        this.searchBox.m_94151_(s -> { search = s; scroll = 0; });
        this.m_142416_(searchBox);
        // Ask the server for the current event log.
        KenshiPackets.CHANNEL.sendToServer(new EventsRequestPacket());
    }

    private static final int SEARCH_H = 16;

    /**
     * Keeps the log's own order and drops entries whose display text fails UiSearch.matches for
     * the current filter. It is rebuilt on every call, both per frame and per scroll event.
     */
    private List<EventsDataPacket.E> visibleEvents() {
        List<EventsDataPacket.E> out = new ArrayList<>();
        for (EventsDataPacket.E e : EventLogState.events) {
            if (!UiSearch.matches(EventLogState.textOf(e), search)) continue;
            out.add(e);
        }
        return out;
    }

    private List<String> wrap(String text, int maxW) {
        return UiLayout.wrapWords(text, maxW, f_96547_::m_92895_);
    }

    /**
     * Two PAD margins plus one LINE_H per wrapped line; for example, three lines give 3*2 + 3*10 =
     * 36 px.
     */
    private int cardHeight(List<String> lines) {
        return PAD * 2 + lines.size() * LINE_H;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        this.m_280273_(g);
        TabStyle.card(g, panelX, panelY, panelW, panelH);
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("alvidor.gui.events.title"),
                panelX + panelW / 2, panelY + PAD * 2, 0xFFFFE0A0);   // shadowed (panel title)

        List<EventsDataPacket.E> shown = visibleEvents();

        // inset search field
        boolean focused = searchBox != null && searchBox.m_93696_();
        TabStyle.drawBox(g, panelX + 8, panelY + 22, panelW - 16, SEARCH_H,
                0xFF0E0904, focused ? 0xFFD4A840 : 0xFF3A2A14);
        // Shown-versus-total counter, right-aligned inside the search box. It turns red when the
        // filter leaves nothing, e.g. "0/14".
        String count = shown.size() + "/" + EventLogState.events.size();
        g.m_280056_(this.f_96547_, count, panelX + panelW - 12 - this.f_96547_.m_92895_(count), panelY + 26,
                shown.isEmpty() ? 0xFFCC4444 : 0xFF8A7A58, false);

        int listX = panelX + 8;
        int listY = panelY + 22 + SEARCH_H + 4;
        int listW = panelW - 16;
        // The list fills the rest of the panel below the search box, less an 8 px bottom margin.
        // The scroll handler rebuilds this same height from the constants, since listY - panelY is
        // always 22 + SEARCH_H + 4.
        int listH = panelH - (listY - panelY) - 8;
        // Two PAD on each side are taken off, leaving room for the accent stripe and the x offset
        // of 8 at which lines are drawn.
        int textW = listW - PAD * 4;

        UiScale.scissor(g, listX, listY, listX + listW, listY + listH);
        if (shown.isEmpty()) {
            g.m_280137_(this.f_96547_,
                    I18n.m_118938_(EventLogState.events.isEmpty() ? "alvidor.gui.events.empty" : "alvidor.gui.events.nothing_found"),
                    listX + listW / 2, listY + listH / 2, 0xFF8A7A58);   // muted empty state
        } else {
            // Every card is measured and y advances past it, even when it is not drawn. This keeps
            // positions consistent with totalContentHeight.
            int y = listY - scroll;
            for (EventsDataPacket.E e : shown) {
                // Steel-ring lines are shown with the emperor prefix.
                String body = EventLogState.textOf(e);
                if (e.key() != null && e.key().startsWith("alvidor.steelring.line.")) {
                    body = "EMPEROR CAT-LON: " + body;
                }
                List<String> lines = wrap(agoOf(e.time()) + " — " + body, textW);
                int h = cardHeight(lines);
                // Draws only the cards that overlap the visible list band; the scissor set above
                // clips cards that are partly outside it.
                if (y + h > listY && y < listY + listH) {
                    int border = colorOf(categoryOf(e.key()));
                    TabStyle.drawBox(g, listX, y, listW, h, 0xFF140E06, border);
                    g.m_280509_(listX + 1, y + 1, listX + 4, y + h - 1, border);   // accent stripe
                    int ty = y + PAD;
                    for (String line : lines) {
                        g.m_280056_(this.f_96547_, line, listX + 8, ty, 0xFFE8DFC8, false);
                        ty += LINE_H;
                    }
                }
                y += h + CARD_GAP;
            }
        }
        g.m_280618_();
        if (searchBox != null) searchBox.m_88315_(g, mx, my, pt);
    }

    /** "2h 15m ago" / "12m ago" / "just now" relative to the last known server game time. */
    private static String agoOf(long time) {
        // The gap from the last known server game time, in ticks (20 per second), with negative
        // gaps clamped to 0. For example, a gap of 162000 ticks is 8100 s, which gives h=2 and
        // m=15, so the hours string is used. A gap under 1200 ticks gives "just now".
        long left = EventLogState.serverGameTime - time;
        long sec = Math.max(0, left) / 20L;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        if (h > 0) return I18n.m_118938_("alvidor.gui.events.ago_hours", h, m);
        if (m > 0) return I18n.m_118938_("alvidor.gui.events.ago_minutes", m);
        return I18n.m_118938_("alvidor.gui.events.ago_now");
    }

    /**
     * Must repeat the render loop's text building: the emperor prefix, the age and the wrap width
     * (panelW - 16 - PAD*4, which equals textW). If they differ, the scroll limit will not match
     * what is drawn.
     */
    private int totalContentHeight() {
        int textW = panelW - 16 - PAD * 4;
        int h = 0;
        for (EventsDataPacket.E e : visibleEvents()) {
            String body = EventLogState.textOf(e);
            if (e.key() != null && e.key().startsWith("alvidor.steelring.line.")) {
                body = "EMPEROR CAT-LON: " + body;
            }
            h += cardHeight(wrap(agoOf(e.time()) + " — " + body, textW)) + CARD_GAP;
        }
        return h;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int listH = panelH - (22 + SEARCH_H + 4) - 8;
        // Each wheel unit moves the list 20 px, and UiLayout.clampScroll bounds the result against
        // the content and visible heights.
        scroll = UiLayout.clampScroll(scroll - (int) (delta * 20), totalContentHeight(), listH);
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }
}
