/*
 * Shows a searchable, scrollable list of world events held in EventLogState, inside the world tab
 * group. build creates the search box and sends an EventsRequestPacket to the server. Every
 * content call refilters the events by the current query and lays the matches out top to bottom.
 * It draws only the entries that overlap the panel and records the full list height in total. The
 * wheel handler clamps its scroll against that stored height, so it always uses the value from the
 * last drawn frame.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.EventLogState;
import com.alvidor.client.gui.UiSearch;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.EventsDataPacket;
import com.alvidor.network.EventsRequestPacket;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Хроника мира: список событий из {@code EventsDataPacket}, запрашивается с сервера при открытии.
 */
public class EventsScreen extends KWindow {
    private static final int W = 620, H = 290;

    private EditBox search;
    private String query = "";
    private int scroll;
    /**
     * Pixel height of all filtered entries, measured on each content call and read by the wheel
     * handler.
     */
    private int total;


    public EventsScreen() {
        super(Component.m_237115_("alvidor.group.events"), W, H, Groups.world(), 2);
    }

    @Override
    protected void build() {
        search = new EditBox(f_96547_, left + w - 7 - 180, top + 3, 180, 12,
                Component.m_237115_("alvidor.gui.events.search_hint"));
        search.m_257771_(Component.m_237115_("alvidor.gui.events.search_hint"));
        search.m_94199_(32);
        search.m_94144_(query);
        // Typing resets the scroll to 0, so a new filter always shows its first matches.
        search.m_94151_(v -> { query = v; scroll = 0; });
        m_142416_(search);

        KenshiPackets.CHANNEL.sendToServer(new EventsRequestPacket());
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        final int x = left + 7;
        final int y0 = top + 17;
        final int lw = w - 14;
        // Panel height is h minus 17 on top and 7 below, the same h - (17 + 7) used by the wheel
        // handler.
        final int lh = h - (y0 - top) - 7;

        Ui.dark(g, x, y0, lw, lh);

        List<EventsDataPacket.E> shown = new ArrayList<>();
        for (EventsDataPacket.E e : EventLogState.events) {
            if (UiSearch.matches(EventLogState.textOf(e), query)) shown.add(e);
        }

        // Chooses between two messages: "empty" when no events exist at all, "nothing_found" when
        // the query filtered out every event.
        if (shown.isEmpty()) {
            Ui.textCenter(g, Component.m_237115_(EventLogState.events.isEmpty()
                            ? "alvidor.gui.events.empty" : "alvidor.gui.events.nothing_found"),
                    x + lw / 2, y0 + lh / 2 - 4, 0xFFB0A088, true);
            return;
        }

        g.m_280588_(x + 1, y0 + 1, x + lw - 1, y0 + lh - 1);
        int y = y0 + 4 - scroll;
        // Leaves room for the 12 px indent and the scrollbar; with w = 620, lw = 606 and tw = 578.
        final int tw = lw - 22 - 6;

        for (EventsDataPacket.E e : shown) {
            String body = EventLogState.textOf(e);
            // The prefix is added only after filtering, so a search never matches the prefix text
            // itself.
            if (e.key() != null && e.key().startsWith("alvidor.steelring.line.")) {
                body = "EMPEROR CAT-LON: " + body;
            }
            Component ago = Component.m_237110_("alvidor.events.ago",
                    new Object[]{Fmt.ticks(Math.max(0L, EventLogState.serverGameTime - e.time()))});
            int ph = Ui.paraHeight(Component.m_237113_(body), tw);

            // An entry spans its 10 px age line plus ph of text, and is drawn only if that span
            // overlaps the panel, so off-screen entries still advance y.
            if (y + ph + 10 > y0 && y < y0 + lh) {
                Ui.dot(g, x + 5, y + 3, color(e.key()));
                Ui.textLit(g, ago, x + 12, y, 0xFFB0A088);
                Ui.para(g, Component.m_237113_(body), x + 12, y + 10, tw, 0xFFE6DCC3, true);
            }
            // Each entry takes the age line (10), its paragraph (ph) and a 4 px gap.
            y += ph + 14;
        }
        g.m_280618_();

        // Adding scroll back makes total independent of scrolling; for example, two entries with
        // ph = 9 give 4 + 2 × 23 = 50.
        total = y + scroll - y0;
        // The thumb position is scroll / (total − lh) and its size is lh / total; Math.max(1, …)
        // keeps the divisor positive.
        if (total > lh) Ui.scrollbar(g, x + lw - 6 - 2, y0 + 2, lh - 4, (float) scroll / Math.max(1, total - lh),
                (float) lh / total);
        Ui.textRight(g, Component.m_237113_(shown.size() + "/" + EventLogState.events.size()),
                left + w - 7 - 186, top + 5, 0xFFC4B698, false);
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // Each wheel notch moves 20 px, and scroll stays between 0 and total − lh; with total 500
        // and lh 266, a scroll of 230 moved by d = −1 becomes 250 and is clamped to 234.
        scroll = (int) Math.max(0, Math.min(Math.max(0, total - (h - (17 + 7))), scroll - d * 20));
        return true;
    }

    /** Цвет полоски по типу события — по ключу шаблона. */
    private static int color(String key) {
        // Checks run in order and the first match wins, so "alvidor.event.siege.lifted.x" is green
        // rather than the later siege red, and a raid key ending in ".captured" is yellow.
        if (key == null || key.isEmpty()) return 0xFFB0A088;         // без ключа
        if (key.startsWith("alvidor.steelring.") || key.startsWith("alvidor.event.steelring."))
            return 0xFFE3122B;               // легенды Стального кольца
        if (key.endsWith(".captured"))
            return 0xFFBEB840;               // захват
        if (key.equals("alvidor.event.faction_destroyed") || key.equals("alvidor.event.leader_death")
                || key.equals("alvidor.event.war_declared"))
            return 0xFFE06A52;               // уничтожение / смерть лидера / война
        if (key.equals("alvidor.event.peace_declared"))
            return 0xFFA8B774;               // мир
        if (key.startsWith("alvidor.event.siege.lifted.")
                || key.equals("alvidor.event.raid.repelled")
                || key.equals("alvidor.event.raid.no_target"))
            return 0xFF5CB473;               // осада снята / рейд отбит / рейдовать некого
        if (key.startsWith("alvidor.event.raid.") || key.startsWith("alvidor.event.siege."))
            return 0xFFE65139;               // прочие события рейдов / осад
        return 0xFFB0A088;                   // всё остальное
    }
}
