/*
 * A client window listing war parties from a card list the server pushes through receive, with
 * incoming parties and the player's own parties in a scrollable left column and the selected
 * card's detail on the right. build places the footer buttons and asks for a first refresh, and
 * the tick handler keeps asking every 100 ticks and works out whether Scout and Intercept may be
 * used. Each frame clears the click targets, and every drawn row adds one back that sets the
 * selection. Cards and selection are static, so they persist across instances of the window.
 */
package com.alvidor.client.ui.war;

import com.alvidor.client.gui.FactionCrest;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.screens.beacon.BeaconSession;
import com.alvidor.client.ui.screens.beacon.RaidScreen;
import com.alvidor.factions.FactionId;
import com.alvidor.network.KenshiPackets;
import com.alvidor.war.Campaign;
import com.alvidor.war.Intel;
import com.alvidor.war.Stage;
import com.alvidor.war.muster.MusterOpenPacket;
import com.alvidor.war.view.WarActionPacket;
import com.alvidor.war.view.WarTab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * War tab: the war-party list runs full height on the left, the selected party's detail fills
 * the right. Scout buys Intel on the selected party; Intercept opens a muster against it.
 */
public class WarScreen extends KWindow implements BeaconSession.BeaconWindow {
    private static final int W = 600;
    private static final int H = 300;
    private static final int LIST = 270;
    private static final int ROW = 24;
    private static final int GAP = 6;
    /**
     * Ticks between automatic refresh requests while the window is open.
     */
    private static final int REFRESH_TICKS = 100;

    /**
     * Replaced wholesale by receive and never edited in place here.
     */
    private static List<WarTab.Card> cards = new ArrayList<>();
    /**
     * Id of the chosen card, or null when none is chosen; shared by list, detail, tick and the
     * button actions.
     */
    @Nullable private static UUID selected;

    private final Hits hits = new Hits();
    private int scroll;
    /**
     * Content height measured by the last list draw, used to clamp scroll on the next one.
     */
    private int total;
    private int age;

    private KButton scout;
    private KButton intercept;

    public WarScreen() {
        // The right side of the title shows the snapshot's name only when a beacon snapshot
        // exists.
        super(Component.m_237115_("alvidor.group.war"), W, H, BeaconSession.tabs(), 1);
        if (BeaconSession.snapshot() != null) {
            titleRight(Component.m_237113_(BeaconSession.snapshot().name));
        }
    }

    public static void receive(List<WarTab.Card> fresh) {
        cards = fresh;
        // Drops the selection when its party is gone from the new list, so the buttons stop acting
        // on a vanished id.
        if (selected != null && fresh.stream().noneMatch(c -> c.id().equals(selected))) {
            selected = null;
        }
    }

    private static void refresh() {
        KenshiPackets.CHANNEL.sendToServer(
                new WarActionPacket(WarActionPacket.Action.REFRESH, new UUID(0, 0)));
    }

    @Override
    protected void build() {
        // Footer buttons share one row 7 px margin plus 20 px button height above the bottom edge,
        // laid out right to left with 4 px gaps.
        int by = top + h - 7 - 20;
        // Footer: the primary action sits at the far right.
        m_142416_(KButton.primary(left + w - 7 - 150, by, 150,
                Component.m_237115_("alvidor.war.tab.new"),
                b -> Minecraft.m_91087_().m_91152_(new RaidScreen())));
        // Scout buys Intel on the selected party; Intercept opens a muster against it.
        scout = m_142416_(KButton.of(left + w - 7 - 150 - 4 - 150, by, 150,
                Component.m_237115_("alvidor.war.tab.scout"), b -> send(scout,
                        () -> KenshiPackets.CHANNEL.sendToServer(
                                new WarActionPacket(WarActionPacket.Action.SCOUT, selected)))));
        // Intercept sends the selected id as text with the INTERCEPT kind, and does nothing when
        // nothing is selected.
        intercept = m_142416_(
                KButton.of(left + w - 7 - 150 - 4 - 150 - 4 - 130, by, 130,
                        Component.m_237115_("alvidor.war.tab.intercept"), b -> {
                            if (selected != null) {
                                KenshiPackets.CHANNEL.sendToServer(new MusterOpenPacket(
                                        selected.toString(), Campaign.Kind.INTERCEPT));
                            }
                        }));
        // Requests data at once so the list fills without waiting for the first periodic refresh.
        refresh();
    }

    @Nullable
    private WarTab.Card card() {
        // Linear search by id; with no selection nothing matches and null is returned.
        for (WarTab.Card c : cards) {
            if (c.id().equals(selected)) return c;
        }
        return null;
    }

    @Override
    public void m_86600_() {
        // Keep the feed live (countdowns, stage changes) while the tab is open.
        if (++age % REFRESH_TICKS == 0) refresh();
        // The scout reason is the first check that fails: no card, an own party, a party neither
        // on the road nor mustering, or scouting already under way; null means allowed, and the
        // button label shows the reason in place of "Scout".
        WarTab.Card c = card();
        Component why = c == null ? Component.m_237115_("alvidor.war.tab.pick")
                : !c.incoming() ? Component.m_237115_("alvidor.war.tab.scout_own")
                : !c.stage().onRoad() && c.stage() != Stage.MUSTER
                        ? Component.m_237115_("alvidor.war.scout.seen")
                : c.scouting() ? Component.m_237115_("alvidor.war.scout.already") : null;
        scout.m_93666_(why != null ? why : Component.m_237115_("alvidor.war.tab.scout"));
        scout.disable(why);
        // Intercept is allowed only for incoming parties in the MARCH or MUSTER stage.
        Component whyI = c == null ? Component.m_237115_("alvidor.war.tab.pick")
                : !c.incoming() ? Component.m_237115_("alvidor.war.scout.own")
                : c.stage() == Stage.MARCH || c.stage() == Stage.MUSTER ? null
                : Component.m_237115_("alvidor.war.scout.seen");
        intercept.disable(whyI);
    }

    private int y0() {
        return top + 17;
    }

    private int bodyH() {
        // Window height minus the 17 px top offset, 7 px margin, 20 px footer and GAP; with h of
        // 300 this gives 250.
        return h - 17 - 7 - 20 - GAP;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Rows add their click targets during drawing, so the previous frame's targets must go
        // first or they would pile up.
        hits.clear();
        int x = left + 7;
        int y = y0();
        int bh = bodyH();
        Ui.dark(g, x, y, LIST, bh);
        list(g, mx, my, x, y, bh);

        int dx = x + LIST + GAP;
        // Right panel takes what remains after both margins, the list and the gap: with w of 600,
        // 600 - 14 - 270 - 6 = 310.
        int dw = w - 14 - LIST - GAP;
        Ui.dark(g, dx, y, dw, bh);
        detail(g, dx + 5, y + 4, dw - 10);
    }

    private void list(GuiGraphics g, int mx, int my, int x, int y, int vh) {
        // Splitting keeps the received order inside each section.
        List<WarTab.Card> in = new ArrayList<>();
        List<WarTab.Card> own = new ArrayList<>();
        for (WarTab.Card c : cards) {
            (c.incoming() ? in : own).add(c);
        }
        // Clamps using last frame's height: with total 400 and vh 250, scroll stays within 0 to
        // 150.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - vh)));
        // Scissor and hit clipping cover the same inner rectangle, so rows scrolled out of view
        // are neither drawn nor clickable.
        g.m_280588_(x + 1, y + 1, x + LIST - 1, y + vh - 1);
        hits.clip(x + 1, y + 1, LIST - 2, vh - 2);
        int yy = y + 3 - scroll;
        yy = section(g, mx, my, x, yy, Component.m_237115_("alvidor.war.tab.incoming"),
                in, Component.m_237115_("alvidor.war.tab.none_incoming"));
        yy = section(g, mx, my, x, yy + 4, Component.m_237115_("alvidor.war.tab.own"), own,
                Component.m_237115_("alvidor.war.tab.none_own"));
        // yy already includes the negative scroll offset, so adding scroll back gives the content
        // height whatever the scroll position.
        total = yy + scroll - y;
        hits.unclip();
        g.m_280618_();
        // The thumb position is scroll over the scrollable range and its size is the visible share
        // vh / total.
        if (total > vh) {
            Ui.scrollbar(g, x + LIST - 1 - 6, y, vh, (float) scroll / Math.max(1, total - vh),
                    (float) vh / total);
        }
    }

    private int section(GuiGraphics g, int mx, int my, int x, int y, Component head,
            List<WarTab.Card> list, Component empty) {
        Ui.textLit(g, head, x + 5, y, Tok.TEXT);
        y += 12;
        // An empty section still takes two 12 px lines, header and message.
        if (list.isEmpty()) {
            Ui.textLit(g, empty, x + 5, y, Tok.TEXT_LIGHT_MUTED);
            return y + 12;
        }
        // Row width fits inside the 270 px list with room for the scrollbar.
        int rw = 256;
        for (WarTab.Card c : list) {
            boolean sel = c.id().equals(selected);
            Ui.row(g, x + 2, y, rw + 2, ROW, Ui.in(mx, my, x + 2, y, rw + 2, ROW), sel);
            FactionCrest.draw(g, FactionId.fromString(c.faction()), x + 5, y + 4, 9,
                    FactionCrest.heightFor(9));
            // Time to arrival is shown when the card has a non-negative eta, otherwise the stage
            // name.
            Component right = c.eta() >= 0 ? eta(c.eta()) : stage(c.stage());
            int tx = x + 18;
            int tw = rw - 16;
            Component name = Component.m_237110_("alvidor.war.tab.who_to", who(c),
                    Names.of(c.target()));
            // The name is cut to leave the right-hand text's width plus 4 px, so the two never
            // overlap.
            Ui.textLit(g, Ui.fit(name, tw - Ui.font().m_92852_(right) - 4), tx, y + 3, Tok.TEXT_LIGHT);
            Ui.textRight(g, right, x + 2 + rw - 2, y + 3, c.incoming() ? Tok.WARN : Tok.TEXT_LIGHT_MUTED,
                    false);
            // Incoming rows show the exact head count only once intel exists; own rows show stage,
            // survivors against start, wounded and loot.
            Component sub = c.incoming()
                    ? c.intel() != null
                            ? Component.m_237110_("alvidor.war.tab.count_exact",
                                    c.intel().count())
                            : Component.m_237115_(c.scouting() ? "alvidor.war.tab.scouting"
                                    : "alvidor.war.tab.no_intel")
                    : Component.m_237110_("alvidor.war.tab.own_line", stage(c.stage()),
                            c.alive(), c.start(), c.wounded(), c.loot());
            Ui.textLit(g, Ui.fit(sub, tw), tx, y + 13, Tok.TEXT_LIGHT_MUTED);
            // Copied into a local so the click lambda captures this card's id, not a loop
            // variable.
            UUID id = c.id();
            hits.add(x + 2, y, rw + 2, ROW, () -> selected = id);
            y += ROW + 2;
        }
        return y;
    }

    private void detail(GuiGraphics g, int x, int y, int cw) {
        WarTab.Card c = card();
        if (c == null) {
            Ui.para(g, Component.m_237115_(cards.isEmpty()
                    ? "alvidor.war.tab.empty" : "alvidor.war.tab.pick"),
                    x, y, cw, Tok.TEXT_LIGHT_MUTED, false);
            return;
        }
        int k = Tok.TEXT_LIGHT_MUTED;
        Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.war.tab.who_to", who(c),
                Names.of(c.target())), cw), x, y, Tok.TEXT);
        y += 14;
        y = kv(g, x, y, cw, "alvidor.war.tab.k.stage", stage(c.stage()));
        if (c.eta() >= 0) {
            y = kv(g, x, y, cw, c.incoming()
                    ? "alvidor.war.tab.k.arrive" : "alvidor.war.tab.k.eta", eta(c.eta()));
        }
        if (!c.incoming()) {
            y = kv(g, x, y, cw, "alvidor.war.tab.k.alive",
                    Component.m_237113_(c.alive() + " / " + c.start()));
            y = kv(g, x, y, cw, "alvidor.war.tab.k.wounded", Component.m_237113_(c.wounded() + ""));
            y = kv(g, x, y, cw, "alvidor.war.tab.k.loot", Component.m_237113_(c.loot() + ""));
        } else {
            y += 4;
            Ui.textLit(g, Component.m_237115_("alvidor.war.tab.intel"), x, y, Tok.TEXT);
            y += 12;
            Intel i = c.intel();
            if (i == null) {
                Ui.textLit(g, Component.m_237115_(c.scouting()
                        ? "alvidor.war.tab.scouting" : "alvidor.war.tab.no_intel"), x, y, k);
                y += 12;
            } else {
                y = kv(g, x, y, cw, "alvidor.war.tab.k.count",
                        Component.m_237113_(String.valueOf(i.count())));
                // Colour follows the sign: positive strength is bad news, negative good, zero a
                // warning.
                int sc = i.strength() > 0 ? Tok.BAD : i.strength() < 0 ? Tok.GOOD : Tok.WARN;
                y = kvc(g, x, y, cw, "alvidor.war.tab.k.strength",
                        Component.m_237115_("alvidor.war.tab.strength." + (i.strength() + 1)), sc);
                y = kv(g, x, y, cw, "alvidor.war.tab.k.armour",
                        Component.m_237115_("alvidor.war.tab.armour." + i.armour()));
                y = kv(g, x, y, cw, "alvidor.war.tab.k.armed",
                        Component.m_237113_(i.armed() + " %"));
                y = kv(g, x, y, cw, "alvidor.war.tab.k.machines",
                        Component.m_237113_(String.valueOf(i.machines())));
                y = kv(g, x, y, cw, "alvidor.war.tab.k.doctrine",
                        Component.m_237115_(i.siege() ? "alvidor.war.tab.siege"
                                : "alvidor.war.tab.raid"));
            }
        }
        y += 4;
        Ui.textLit(g, Component.m_237115_("alvidor.war.tab.journal"), x, y, Tok.TEXT);
        y += 12;
        // Walks the journal from its last entry back, so newest lines come first; the height check
        // runs after each draw, stopping once y passes 12 px above the body's bottom.
        for (int j = c.journal().size() - 1; j >= 0; j--) {
            y += Ui.para(g, Component.m_237113_("- " + c.journal().get(j)), x, y, cw, k, false);
            if (y > y0() + bodyH() - 12) break;
        }
    }

    private int kv(GuiGraphics g, int x, int y, int cw, String key, Component val) {
        return kvc(g, x, y, cw, key, val, Tok.TEXT_LIGHT);
    }

    private int kvc(GuiGraphics g, int x, int y, int cw, String key, Component val, int color) {
        Ui.kv(g, x, y, cw, Component.m_237115_(key), val, Tok.TEXT_LIGHT_MUTED, color, true);
        // Every key/value line takes 11 px.
        return y + 11;
    }

    private static Component who(WarTab.Card c) {
        // Player-faction parties show the raw who string; other factions pass it through Names.of.
        return Component.m_237113_(c.faction().equals(FactionId.PLAYER.name())
                ? c.who() : Names.of(c.who()));
    }

    private static Component stage(Stage s) {
        // Builds a translation key from the enum name, e.g. MARCH gives
        // "alvidor.war.stage_name.march"; Locale.ROOT keeps the lowercasing independent of the
        // user's locale.
        return Component.m_237115_("alvidor.war.stage_name." + s.name().toLowerCase(Locale.ROOT));
    }

    private static Component eta(int seconds) {
        // Seconds are rounded to minutes with a floor of one: 90 s gives 2, 20 s gives 1.
        return Component.m_237110_("alvidor.war.tab.eta", Math.max(1, Math.round(seconds / 60f)));
    }

    @Override
    protected Hits hits() {
        return hits;
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // Each wheel notch moves 12 px whatever its size, upward for positive delta; the
        // out-of-range value is clamped on the next list draw.
        scroll -= (int) Math.signum(d) * 12;
        return true;
    }
}
