/*
 * Shows server-wide statistics in three clipped columns and re-requests them with
 * ServerStatsRequestPacket every three seconds. Each frame draws whatever ServerStatsState holds
 * at that moment. The left column lists factions, filtered by the online-only toggle and sorted by
 * the chosen order. Clicking a faction row stores its leader UUID; this filters the middle
 * column's holdings and appends the faction name to that column's title, and clicking the same row
 * again clears it. The right column lists threats, pacts and campaigns. shownFactions is rebuilt
 * while drawing and read by the click handler, so clicks are tested against the rows of the last
 * frame.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.ServerStatsState;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.ServerStatsPacket;
import com.alvidor.network.ServerStatsRequestPacket;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Server statistics in three columns: factions, the cities they hold, and the
 * current threats, pacts and campaigns.
 */
public class ServerScreen extends KWindow {

    private static final int W = 620;
    private static final int H = 290;
    /**
     * Column width: three columns with two 3 px gaps span 7 + 198 * 3 + 6 = 607 px, inside the
     * 620-wide window.
     */
    private static final int COL = 198;

    private boolean onlineOnly;
    /** 0: by members online. 1: by cities owned. */
    private int order;
    /**
     * Leader UUID of the selected faction, or null when no faction filter applies.
     */
    private UUID selected;
    /**
     * Starts at 0, so the first tick after opening sends a request at once.
     */
    private long askedAt;
    /**
     * The factions in the order last drawn; the click handler walks this list to map a click to a
     * row.
     */
    private List<ServerStatsPacket.Faction> shownFactions = List.of();

    public ServerScreen() {
        super(Component.m_237115_("alvidor.group.server"), W, H, Groups.world(), 3);
    }

    @Override
    protected void build() {
        int x = left + 7;
        int y = top + 17;
        // The toggle and order choice sit under the left column's header. The faction rows start
        // at y0 + 44, below both controls.
        m_142416_(new KToggle(x + 3, y + 14, COL - 6,
                Component.m_237115_("alvidor.server.online_only"),
                true, () -> onlineOnly, v -> onlineOnly = v));
        m_142416_(new KChoice(x + 3, y + 27, COL - 6,
                List.of(Component.m_237115_("alvidor.server.by_online"),
                        Component.m_237115_("alvidor.server.by_cities")),
                () -> order, i -> order = i));
    }

    @Override
    public void m_86600_() {
        // Refresh the statistics every three seconds.
        long now = System.currentTimeMillis();
        if (now - askedAt > 3000) {
            askedAt = now;
            KenshiPackets.CHANNEL.sendToServer(new ServerStatsRequestPacket());
        }
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // A receivedAtMs of 0 means no statistics have arrived yet. Ticks per second are 1000 /
        // max(50, mspt) capped at 20; for example, mspt 100 gives "10", and mspt 30 is raised to
        // 50 and gives "20".
        Component head = ServerStatsState.receivedAtMs == 0
                ? Component.m_237115_("alvidor.gui.server.loading")
                : Component.m_237110_("alvidor.server.head", ServerStatsState.online,
                ServerStatsState.day, ServerStatsState.factions.size(), ServerStatsState.holdings.size(),
                String.format(Locale.ROOT, "%.0f",
                        Math.min(20f, 1000f / Math.max(50f, ServerStatsState.mspt))));
        Ui.titleRight(g, left, top, w, head);
        int y0 = top + 17;
        int ih = h - 24;
        for (int c = 0; c < 3; c++) {
            Ui.dark(g, left + 7 + c * (COL + 3), y0, COL, ih);
        }
        // Clip each column so its text does not run into the next.
        g.m_280588_(left + 7, y0, left + 7 + COL, y0 + ih - 1);
        factions(g, left + 7, y0, mx, my);
        g.m_280618_();
        g.m_280588_(left + 7 + COL + 3, y0, left + 7 + COL * 2 + 3, y0 + ih - 1);
        holdings(g, left + 7 + COL + 3, y0);
        g.m_280618_();
        g.m_280588_(left + 7 + COL * 2 + 6, y0, left + 7 + COL * 3 + 6, y0 + ih - 1);
        threats(g, left + 7 + COL * 2 + 6, y0);
        g.m_280618_();
    }

    private void factions(GuiGraphics g, int x, int y0, int mx, int my) {
        // Order 1 sorts by cities owned, highest first; any other value sorts by members online,
        // highest first. Ties are broken by faction name.
        Comparator<ServerStatsPacket.Faction> cmp = order == 1
                ? Comparator.comparingInt(ServerStatsPacket.Faction::cities).reversed()
                : Comparator.comparingInt(ServerStatsPacket.Faction::membersOnline).reversed();
        shownFactions = ServerStatsState.factions.stream()
                .filter(f -> !onlineOnly || f.membersOnline() > 0)
                .sorted(cmp.thenComparing(ServerStatsPacket.Faction::name)).toList();
        Ui.textLit(g, Component.m_237115_("alvidor.gui.server.factions"), x + 5, y0 + 3, 0xFFF2E8CC);
        int y = y0 + 44;
        for (ServerStatsPacket.Faction f : shownFactions) {
            // Rows stop once they would run past the column bottom; the click handler applies the
            // same limit so hit areas match what is drawn.
            if (y > y0 + h - 40) {
                break;
            }
            // With nothing selected, equals(null) is false, so no row is highlighted.
            boolean sel = f.leader().equals(selected);
            boolean hov = Ui.in(mx, my, x + 2, y - 1, COL - 4, 22);
            Ui.row(g, x + 2, y - 1, COL - 4, 22, hov, sel);
            // A 4x4 colour swatch; OR-ing in 0xFF000000 makes the faction colour fully opaque.
            g.m_280509_(x + 5, y + 2, x + 9, y + 6, 0xFF000000 | f.color());
            Ui.textLit(g, Ui.fit(Component.m_237113_(f.name()), COL - 70), x + 12, y, 0xFFE6DCC3);
            Ui.textRight(g, Component.m_237110_("alvidor.server.online_n", f.membersOnline()),
                    x + COL - 5, y, f.membersOnline() > 0 ? 0xFFA8B774 : 0xFFB0A088, true);
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.server.faction_line",
                    f.leaderName(), f.cities(), f.captures(),
                    Component.m_237115_(f.beacon() ? "alvidor.server.beacon"
                            : "alvidor.server.no_beacon")), COL - 14),
                    x + 12, y + 10, 0xFFB0A088);
            y += 24;
        }
        if (shownFactions.isEmpty()) {
            // With no factions, y is still y0 + 44, so the note appears where the first row would
            // be.
            Ui.textLit(g, Component.m_237115_("alvidor.gui.server.no_results"), x + 5, y, 0xFFB0A088);
        }
    }

    private void holdings(GuiGraphics g, int x, int y0) {
        // If several factions matched the selected leader, the last one's name would be used.
        String owner = "";
        for (ServerStatsPacket.Faction f : ServerStatsState.factions) {
            if (f.leader().equals(selected)) {
                owner = f.name();
            }
        }
        Ui.textLit(g, Ui.fit(Component.m_237115_("alvidor.gui.server.holdings")
                        .m_130946_(owner.isEmpty() ? "" : " · " + owner), COL - 10),
                x + 5, y0 + 3, 0xFFF2E8CC);
        int y = y0 + 16;
        List<ServerStatsPacket.Holding> list = ServerStatsState.holdings.stream()
                .filter(hd -> selected == null || selected.equals(hd.leader()))
                .sorted(Comparator.comparing(ServerStatsPacket.Holding::city)).toList();
        for (ServerStatsPacket.Holding hd : list) {
            if (y > y0 + h - 34) {
                break;
            }
            g.m_280509_(x + 5, y + 2, x + 9, y + 6, 0xFF000000 | hd.ownerColor());
            Ui.textLit(g, Ui.fit(Component.m_237113_(Names.of(hd.city())), COL - 70), x + 12, y, 0xFFE6DCC3);
            Ui.textRight(g, Component.m_237110_("alvidor.gui.server.garrison", hd.garrison()),
                    x + COL - 5, y, 0xFFB0A088, true);
            Ui.textLit(g, Ui.fit(Component.m_237113_(hd.owner()), COL - 14), x + 12, y + 10, 0xFFB0A088);
            y += 22;
        }
        if (list.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.server.no_results"), x + 5, y, 0xFFB0A088);
        }
    }

    private void threats(GuiGraphics g, int x, int y0) {
        Ui.textLit(g, Component.m_237115_("alvidor.gui.server.threat_title"), x + 5, y0 + 3, 0xFFF2E8CC);
        int y = y0 + 16;
        int cw = COL - 10;
        for (ServerStatsPacket.ThreatRow t : ServerStatsState.threats) {
            // Level 2 is red, level 1 yellow, and anything else muted. The percentage is divided
            // by 100 and printed with two decimals, e.g. 1234 becomes "12.34".
            int col = t.level() == 2 ? 0xFFE06A52 : t.level() == 1 ? 0xFFBEB840 : 0xFFB0A088;
            String lvl = I18n.m_118938_("alvidor.gui.server.threat_level." + t.level(),
                    String.format(Locale.ROOT, "%.2f", t.threatPct() / 100.0));
            Ui.textLit(g, Ui.fit(Component.m_237113_(Names.of(t.name()) + " - " + lvl), cw),
                    x + 5, y, col);
            Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.gui.server.threat_line",
                    t.settlements(), t.garrison() < 0 ? "∞" : String.valueOf(t.garrison())), cw),
                    x + 5, y + 10, 0xFFB0A088);
            y += 22;
        }
        for (ServerStatsPacket.PactRow p : ServerStatsState.pacts) {
            y += Ui.para(g, Component.m_237110_("alvidor.gui.server.pact", p.against()), x + 5, y, cw, 0xFFE06A52, true);
            y += Ui.para(g, Component.m_237110_("alvidor.gui.server.pact_members", p.members(),
                    Math.max(0L, p.untilDay() - ServerStatsState.day)), x + 5, y, cw, 0xFFB0A088, true) + 4;
        }
        for (ServerStatsPacket.Campaign c : ServerStatsState.campaigns) {
            y += Ui.para(g, Component.m_237110_(c.capture()
                    ? "alvidor.gui.server.campaign_capture"
                    : "alvidor.gui.server.campaign_sack", c.attacker(), c.target()),
                    x + 5, y, cw, 0xFFBEB840, true);
            y += Ui.para(g, Component.m_237115_(c.stageKey()), x + 5, y, cw, 0xFFB0A088, true) + 4;
        }
        // The quiet note appears only when threats, pacts and campaigns are all empty.
        if (ServerStatsState.threats.isEmpty() && ServerStatsState.pacts.isEmpty()
                && ServerStatsState.campaigns.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.server.war_quiet"), x + 5, y, 0xFFB0A088);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // The toggle and choice widgets get the click first; a faction row is only tested if they
        // do not take it.
        if (super.m_6375_(mx, my, btn)) {
            return true;
        }
        int x = left + 7;
        // Repeats the row layout from factions: first row at top + 17 + 44, rows 22 px tall and 24
        // px apart.
        int y = top + 17 + 44;
        for (ServerStatsPacket.Faction f : shownFactions) {
            if (y > top + 17 + h - 40) {
                break;
            }
            if (Ui.in(mx, my, x + 2, y - 1, COL - 4, 22)) {
                // Clicking the already selected faction clears the filter; clicking any other row
                // selects that faction's leader.
                selected = f.leader().equals(selected) ? null : f.leader();
                Sounds.click();
                return true;
            }
            y += 24;
        }
        // A click that hits no row leaves the selection unchanged.
        return false;
    }
}
