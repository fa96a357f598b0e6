/*
 * A raid window with three columns: where the troops come from, what they strike, and how many go.
 * The chosen source, target, levy size and sack-or-capture intent all live in static
 * `BeaconSession` fields, so they survive when the map picker replaces this window with a fresh
 * `RaidScreen`. Each draw pass clears `hits` and rebuilds every row's click area, and left clicks
 * that no widget takes are matched against those areas. The send button's label and greyed reason
 * are recomputed from the session state, and `dispatch` turns that state into either a muster
 * request or a city levy packet.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.city.Levy;
import com.alvidor.client.gui.FactionCrest;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.screens.MapScreen;
import com.alvidor.factions.FactionId;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.CityLevyDispatchPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.war.Campaign;
import com.alvidor.war.muster.MusterOpenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Beacon raid tab: three columns — the source (the beacon's own garrison or
 * one of its cities), the target, and the force sent.
 */
public class RaidScreen extends KWindow implements BeaconSession.BeaconWindow {
    /**
     * Fixed column widths: the force column gets what is left, `w - 14 - SRC - TGT - 2 * GAP`,
     * which is 204 when `w` is 600.
     */
    private static final int W = 600, H = 300;
    private static final int SRC = 170, TGT = 200;
    private static final int GAP = 6, ROW = 24;

    private final Hits hits = new Hits();
    /**
     * Scroll offsets are in pixels. The totals are the content heights measured on the previous
     * draw and are used to clamp the offset on the next one.
     */
    private int srcScroll, tgtScroll;
    private int srcTotal, tgtTotal;
    /**
     * Kept outside the box so that a rebuild restores the typed query into the new `EditBox`.
     */
    private String search = "";
    private EditBox searchBox;
    private KButton send;

    public RaidScreen() {
        super(Component.m_237115_("alvidor.group.raid"), W, H, BeaconSession.tabs(), 1);
        BeaconSession.tab = 1;
        titleRight(Component.m_237113_(BeaconSession.data.name));
    }

    private int y0() { return top + 17; }
    /**
     * Column height leaves room for the title strip and for the 20-high bottom bar with its
     * margins.
     */
    private int colH() { return h - 24 - 20 - 6; }

    private int srcX() { return left + 7; }
    private int tgtX() { return srcX() + SRC + GAP; }
    private int frcX() { return tgtX() + TGT + GAP; }
    private int frcW() { return w - 14 - SRC - TGT - 2 * GAP; }

    @Override
    protected void build() {
        int picker = 64;
        // Search and the map picker share the target column's header row.
        searchBox = new EditBox(f_96547_, tgtX() + 4, y0() + 15, TGT - 8 - 4 - picker, 12,
                Component.m_237115_("alvidor.gui.raid.search_hint"));
        searchBox.m_257771_(Component.m_237115_("alvidor.gui.raid.search_hint"));
        searchBox.m_94199_(32);
        searchBox.m_94144_(search);
        // Any edit resets the target scroll so the filtered list starts from its first match.
        searchBox.m_94151_(v -> { search = v; tgtScroll = 0; });
        m_142416_(searchBox);
        // Right edge aligned with the target column's.
        m_142416_(KButton.small(tgtX() + TGT - 4 - picker, y0() + 14, picker,
                Component.m_237115_("alvidor.gui.raid.on_map"),
                b -> MapScreen.openForTargetPick(new RaidScreen(), cx -> BeaconSession.target = cx)));
        // Index 0 is sack and index 1 is capture, read from and written to
        // `BeaconSession.capture`.
        m_142416_(new KChoice(left + 7, top + h - 7 - 20 + 3, 190,
                List.of(Component.m_237115_("alvidor.gui.raid.intent_sack"),
                        Component.m_237115_("alvidor.gui.raid.intent_capture")),
                () -> BeaconSession.capture ? 1 : 0, i -> BeaconSession.capture = i == 1));
        // Created with an empty label; the per-update method below fills it in.
        send = m_142416_(KButton.primary(left + w - 7 - 230, top + h - 7 - 20,
                230, Component.m_237119_(), b -> dispatch()));
    }

    /** No city picked: the beacon musters instead of sending a levy. */
    private boolean muster() {
        // The beacon row is keyed by the empty string, so an empty source means the beacon itself.
        return BeaconSession.source.isEmpty();
    }

    private @Nullable BeaconScreenOpenPacket.MyCity city() {
        // Returns null both for the beacon and for a source name that no longer matches any entry
        // in `myCities`.
        if (BeaconSession.source.isEmpty()) return null;
        for (BeaconScreenOpenPacket.MyCity c : BeaconSession.data.myCities)
            if (c.name().equals(BeaconSession.source)) return c;
        return null;
    }

    /**
     * Linear match by name; null when nothing is picked or the picked name is not among the raid
     * targets.
     */
    private @Nullable BeaconScreenOpenPacket.RaidTarget target() {
        for (BeaconScreenOpenPacket.RaidTarget t : BeaconSession.data.raidTargets)
            if (t.name().equals(BeaconSession.target)) return t;
        return null;
    }

    private List<BeaconScreenOpenPacket.RaidTarget> targets() {
        // A blank query returns the session's own list rather than a copy.
        if (search.isBlank()) return BeaconSession.data.raidTargets;
        // The match is a case-insensitive substring test. `Locale.ROOT` keeps lowercasing
        // independent of the user's locale.
        String q = search.toLowerCase(Locale.ROOT);
        List<BeaconScreenOpenPacket.RaidTarget> out = new ArrayList<>();
        for (BeaconScreenOpenPacket.RaidTarget t : BeaconSession.data.raidTargets)
            if (t.name().toLowerCase(Locale.ROOT).contains(q)) out.add(t);
        return out;
    }

    @Override
    public void m_86600_() {
        BeaconScreenOpenPacket.MyCity c = city();
        BeaconScreenOpenPacket.RaidTarget t = target();

        // One gate, with the reason it is closed shown on the button.
        Component why = null;
        // Checks run in a fixed order: a missing target first, then a levy already out, then no
        // spare troops. The city checks apply only to a city source, so a beacon muster needs just
        // a target.
        if (t == null) why = Component.m_237115_("alvidor.gui.raid.pick_target_first");
        else if (c != null && c.levyOut()) why = Component.m_237115_("alvidor.gui.city.send.out");
        else if (c != null && c.available() <= 0) why = Component.m_237115_("alvidor.gui.city.send.no_troops");

        int levy = BeaconSession.levy;
        String to = Names.of(BeaconSession.target);
        // While gated, the label shows the reason. Otherwise it names the muster or the levy size
        // and destination.
        if (why != null) send.m_93666_(why);
        else if (muster())
            send.m_93666_(Component.m_237110_("alvidor.war.muster.open", to));
        else
            send.m_93666_(Component.m_237110_("alvidor.gui.raid.dispatch_n", levy, to));
        // Greyed with that reason.
        send.disable(why);
    }

    private void dispatch() {
        BeaconScreenOpenPacket.RaidTarget t = target();
        // The target is looked up again at click time, so a target that has since vanished sends
        // nothing.
        if (t == null) return;
        Runnable go = () -> {
            // The city is resolved inside the action, so if the confirm dialog runs it later, it
            // uses the session state current at that moment.
            BeaconScreenOpenPacket.MyCity c = city();
            // The muster path returns early and leaves both the target and this window as they
            // are.
            if (muster()) {
                KenshiPackets.CHANNEL.sendToServer(
                        new MusterOpenPacket(t.name(), Campaign.Kind.RAID));
                return;
            }
            if (c != null) KenshiPackets.CHANNEL.sendToServer(new CityLevyDispatchPacket(
                    c.name(), t.name(), BeaconSession.levy, BeaconSession.capture));
            // A sent order is spent.
            BeaconSession.target = "";
            f_96541_.m_91152_(null);
        };
        // Striking a non-player target we are not at war with asks first.
        if (!t.player() && t.relation() > 0)
            f_96541_.m_91152_(new Confirm(this,
                    Component.m_237115_("alvidor.gui.raid.war_confirm_title"),
                    Component.m_237110_("alvidor.gui.raid.war_confirm_line1", t.name()),
                    List.of(Confirm.Line.loss(Component.m_237115_("alvidor.gui.raid.war_confirm_line2"))),
                    Component.m_237115_("alvidor.ui.no"),
                    Component.m_237115_("alvidor.gui.raid.dispatch"), Ui.Kind.DANGER, go));
        else go.run();
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Click areas are rebuilt every frame, so clicks always match the layout most recently
        // drawn.
        hits.clear();
        int y0 = y0(), ch = colH();
        Ui.dark(g, srcX(), y0, SRC, ch);
        Ui.dark(g, tgtX(), y0, TGT, ch);
        Ui.dark(g, frcX(), y0, frcW(), ch);

        sources(g, mx, my, y0, ch);
        targetsCol(g, mx, my, y0, ch);
        force(g, mx, my, y0, ch);

        // The note fills the gap between the 190-wide intent choice and the 230-wide send button,
        // less the margins. That gap is 154 px when `w` is 600.
        Component note = Ui.fit(Component.m_237115_(BeaconSession.capture
                ? "alvidor.raid.capture_short" : "alvidor.raid.sack_short"),
                w - 14 - 190 - 230 - 12);
        Ui.text(g, note, left + 7 + 190 + 6, top + h - 7 - 20 + 6, Tok.TEXT_MUTED);
    }

    /** Draw a scrollable column and report the CONTENT height it found. */
    private int scrolled(GuiGraphics g, int x, int y, int cw, int vh, int scroll, int total,
                         IntUnaryOperator draw) {
        // Drawing is scissored to the column's inner area, and `hits.clip` limits clicks the same
        // way, so rows scrolled out of view cannot be clicked.
        g.m_280588_(x + 1, y, x + cw - 1, y + vh);
        hits.clip(x + 1, y, cw - 2, vh);
        // The drawer gets its start y shifted up by the scroll and returns the full content height
        // it laid out.
        int contentH = draw.applyAsInt(y - scroll);
        hits.unclip();
        g.m_280618_();
        // The thumb position is scroll / (content − view) and its size is view / content. For
        // example, content 260, view 200 and scroll 30 give a position of 0.5 and a size of about
        // 0.77.
        if (contentH > vh)
            Ui.scrollbar(g, x + cw - 1 - 6, y, vh, (float) scroll / Math.max(1, contentH - vh), (float) vh / contentH);
        return contentH;
    }

    private void sources(GuiGraphics g, int mx, int my, int y0, int ch) {
        BeaconScreenOpenPacket d = BeaconSession.data;
        int x = srcX();
        Ui.textLit(g, Component.m_237115_("alvidor.gui.raid.source"), x + 5, y0 + 3, Tok.TEXT);
        int vh = ch - 16;
        // The clamp uses last frame's total. On the first frame that total is 0, which forces the
        // scroll to 0.
        srcScroll = clampScroll(srcScroll, srcTotal, vh);
        srcTotal = scrolled(g, x, y0 + 14, SRC, vh, srcScroll, srcTotal, startY -> {
            int beacon = 0;
            // The beacon's troop count is the sum of members over all garrison squads. Its max is
            // passed as 0, so the row shows a bare number.
            for (BeaconScreenOpenPacket.GarrisonSquad s : d.garrisonSquads) beacon += s.members().size();
            int y = startY;
            source(g, mx, my, x, y, "", Component.m_237115_("alvidor.gui.raid.source_beacon"),
                    beacon, 0, Component.m_237115_("alvidor.raid.beacon_note"), false, false, beacon > 0);
            y += ROW + 2;
            for (BeaconScreenOpenPacket.MyCity c : d.myCities) {
                Component note2;
                if (c.levyOut())
                    note2 = Component.m_237115_("alvidor.gui.raid.src_out");
                else if (c.available() <= 0)
                    note2 = Component.m_237115_("alvidor.gui.raid.src_thin");
                else
                    note2 = Component.m_237110_("alvidor.gui.raid.src_can", c.available());
                // The cut-off tag is shown only when no levy is out. The warning colour applies
                // when a levy is out or none are spare, and the row is usable only when neither
                // holds.
                source(g, mx, my, x, y, c.name(), Component.m_237113_(Names.of(c.name())),
                        c.garrison(), c.guardMax(), note2,
                        c.cutOff() && !c.levyOut(), c.levyOut() || c.available() <= 0,
                        !c.levyOut() && c.available() > 0);
                y += ROW + 2;
            }
            // Each row takes `ROW + 2` = 26 px, so the beacon plus three cities report 104.
            return y - startY;
        });
    }

    /** One selectable source: the beacon, or one of its cities. */
    private void source(GuiGraphics g, int mx, int my, int x, int y, String key, Component label,
                        int troops, int max, Component note, boolean cut, boolean warn, boolean usable) {
        boolean sel = key.equals(BeaconSession.source);
        boolean hov = Ui.in(mx, my, x + 2, y, SRC - 4, ROW);
        Ui.row(g, x + 2, y, SRC - 10, ROW, hov && usable, sel);
        int rw = SRC - 18;
        // Shows `garrison/max` when the city has a guard maximum, and a plain count otherwise.
        Component right = Component.m_237113_(max > 0 ? troops + "/" + max : String.valueOf(troops));
        // The label is cut to whatever the right-hand count leaves, minus a 4 px gap.
        Ui.textLit(g, Ui.fit(label, rw - Ui.font().m_92852_(right) - 4), x + 6, y + 3,
                usable ? Tok.TEXT_LIGHT : Tok.TEXT_LIGHT_MUTED);
        Ui.textRight(g, right, x + 6 + rw, y + 3, Tok.TEXT_LIGHT_MUTED, false);
        // A cut-off row shortens the note by 50 px to make room for the warning tag on the right.
        Ui.textLit(g, Ui.fit(note, cut ? rw - 50 : rw), x + 6, y + 13, warn ? Tok.WARN : Tok.TEXT_LIGHT_MUTED);
        if (cut) Ui.textRight(g, Component.m_237115_("alvidor.gui.raid.src_cut"), x + 6 + rw, y + 13, Tok.WARN, false);
        // Unusable rows still register a hit, so clicking them plays the deny sound.
        if (usable) hits.add(x + 2, y, SRC - 4, ROW, () -> pickSource(key));
        else hits.add(x + 2, y, SRC - 4, ROW, Sounds::deny);
    }

    /**
     * Pick a source. For a city the levy defaults to half of what it can
     * spare, clamped by {@link Levy#clamp}.
     */
    private void pickSource(String key) {
        // Picking the current source again keeps the levy the player already set.
        if (key.equals(BeaconSession.source)) return;
        BeaconSession.source = key;
        BeaconScreenOpenPacket.MyCity c = city();
        // The beacon resets the levy to 1. A city starts from half its spare troops, at least 1,
        // so 7 spare gives 3, and the result then goes through `Levy.clamp` with its garrison and
        // guard maximum.
        BeaconSession.levy = c == null ? 1
                : Levy.clamp(Math.max(1, c.available() / 2), c.garrison(), c.guardMax());
    }

    private void targetsCol(GuiGraphics g, int mx, int my, int y0, int ch) {
        int x = tgtX();
        Ui.textLit(g, Component.m_237115_("alvidor.gui.raid.target"), x + 5, y0 + 3, Tok.TEXT);
        List<BeaconScreenOpenPacket.RaidTarget> list = targets();
        // This column loses 34 px to its header and the search row, and its list starts at `y0 +
        // 32`.
        int vh = ch - 34;
        // The message distinguishes no targets at all from no targets matching the search. The
        // early return leaves `tgtTotal` unchanged.
        if (list.isEmpty()) {
            Ui.textLit(g, Component.m_237115_(BeaconSession.data.raidTargets.isEmpty()
                    ? "alvidor.gui.raid.no_targets" : "alvidor.gui.beacon.no_candidates"),
                    x + 5, y0 + 34, Tok.TEXT_LIGHT_MUTED);
            return;
        }
        tgtScroll = clampScroll(tgtScroll, tgtTotal, vh);
        tgtTotal = scrolled(g, x, y0 + 32, TGT, vh, tgtScroll, tgtTotal, startY -> {
            int y = startY;
            for (BeaconScreenOpenPacket.RaidTarget t : list) { target(g, mx, my, x, y, t); y += ROW + 2; }
            return y - startY;
        });
    }

    private void target(GuiGraphics g, int mx, int my, int x, int y, BeaconScreenOpenPacket.RaidTarget t) {
        boolean sel = t.name().equals(BeaconSession.target);
        boolean hov = Ui.in(mx, my, x + 2, y, TGT - 4, ROW);
        Ui.row(g, x + 2, y, TGT - 10, ROW, hov && !t.busy(), sel);
        FactionId faction;
        // An unrecognised faction string falls back to `NONE`, so one bad entry cannot break
        // drawing.
        try {
            faction = FactionId.valueOf(t.factionId());
        } catch (IllegalArgumentException e) {
            faction = FactionId.NONE;
        }
        FactionCrest.draw(g, faction, x + 6, y + 4, 9, FactionCrest.heightFor(9));
        int tx = x + 20, rw = TGT - 32;
        Component right = t.busy() ? Component.m_237115_("alvidor.gui.raid.busy")
                : t.player() ? Component.m_237115_("alvidor.gui.raid.player_base"): Component.m_237110_("alvidor.raid.garrison_n", t.garrison(), t.guardMax());
        // Garrison strength is coloured with integer maths: at least two thirds of `guardMax` is
        // bad, at least one third is a warning, and anything less is good. With a max of 30, 20 is
        // bad, 10 is a warning and 9 is good. A max of 0 always comes out bad.
        int rc = t.busy() ? Tok.TEXT_LIGHT_MUTED : t.player() ? Tok.TEXT_LIGHT_MUTED : t.garrison() * 3 >= t.guardMax() * 2 ? Tok.BAD : t.garrison() * 3 >= t.guardMax() ? Tok.WARN : Tok.GOOD;
        Ui.textLit(g, Ui.fit(Component.m_237113_(Names.of(t.name())), rw - Ui.font().m_92852_(right) - 4),
                tx, y + 3, t.busy() ? Tok.TEXT_LIGHT_MUTED : Tok.TEXT_LIGHT);
        Ui.textRight(g, right, x + 6 + rw, y + 3, rc, false);
        Component sub = Component.m_237113_(distance(t));
        // Not being at war is called out in the warning colour.
        if (!t.player() && t.relation() > 0) sub = Component.m_237110_("alvidor.raid.not_at_war", sub);
        Ui.textLit(g, Ui.fit(sub, rw), tx, y + 13,
                !t.player() && t.relation() > 0 ? Tok.WARN : Tok.TEXT_LIGHT_MUTED);
        // Busy targets only play the deny sound. Clicking the selected target clears it, and
        // clicking any other selects it.
        if (t.busy()) hits.add(x + 2, y, TGT - 4, ROW, Sounds::deny);
        else hits.add(x + 2, y, TGT - 4, ROW, () -> BeaconSession.target = sel ? "" : t.name());
    }

    /** Distance from the source city (or the player) to the target, rounded down to the hundred. */
    private String distance(BeaconScreenOpenPacket.RaidTarget t) {
        BeaconScreenOpenPacket.MyCity c = city();
        int sx, sz;
        // Measures from the source city's coordinates, or from the player's x and z for the
        // beacon. It returns an empty string when there is no player.
        if (c != null) { sx = c.cx(); sz = c.cz(); }
        else {
            LocalPlayer p = f_96541_.f_91074_;
            if (p == null) return "";
            sx = p.m_146903_(); sz = p.m_146907_();
        }
        // The squares are computed in `double` so large coordinate gaps cannot overflow `int`.
        int dist = (int) Math.sqrt((double) (t.cx() - sx) * (t.cx() - sx)
                + (double) (t.cz() - sz) * (t.cz() - sz));
        // Integer division floors the distance to the hundred, so 1234 shows as 1200.
        return I18n.m_118938_("alvidor.raid.distance",
                dist / 100 * 100);
    }

    private void force(GuiGraphics g, int mx, int my, int y0, int ch) {
        int x = frcX(), fw = frcW();
        BeaconScreenOpenPacket.MyCity c = city();
        Ui.textLit(g, Component.m_237115_("alvidor.gui.raid.force"), x + 5, y0 + 3, Tok.TEXT);
        // A resolved city gets the levy controls. Otherwise the beacon's muster note is shown.
        if (c != null) {
            levy(g, mx, my, x + 5, y0 + 16, fw - 10, c);
            return;
        }
        Ui.para(g, Component.m_237115_("alvidor.war.muster.force_note"),
                x + 5, y0 + 16, fw - 10, Tok.TEXT_LIGHT_MUTED, false);
    }

    /** A city's levy: the stepper, an "all" button and the note on what it may take. */
    private void levy(GuiGraphics g, int mx, int my, int x, int y, int cw, BeaconScreenOpenPacket.MyCity c) {
        Ui.textLit(g, Component.m_237115_("alvidor.gui.city.take"), x, y + 3, Tok.TEXT_LIGHT);
        // The stepper is limited to 1 through the city's spare troops and sits left of the 36-wide
        // "all" button.
        stepper(g, mx, my, x + cw - 64 - 40, y, BeaconSession.levy, 1, c.available(), v -> BeaconSession.levy = v);
        hits.button(g, x + cw - 36, y, 36, Ui.Kind.NORMAL, Component.m_237115_("alvidor.gui.city.all"),
                mx, my, c.available() <= 0, () -> BeaconSession.levy = c.available());
        int ny = y + 20;
        // The note shows, in priority order, levy out, then cut off, then the floor. `para`
        // returns its height, so the next paragraph stacks 6 px below it.
        ny += Ui.para(g, Component.m_237115_(c.levyOut() ? "alvidor.gui.city.note.out"
                : c.cutOff() ? "alvidor.gui.city.note.cut" : "alvidor.gui.city.note.floor"),
                x, ny, cw, c.levyOut() || c.cutOff() ? Tok.WARN : Tok.TEXT_LIGHT_MUTED, false) + 6;
        Ui.para(g, Component.m_237115_("alvidor.gui.raid.no_engines_from_city"), x, ny, cw, Tok.TEXT_LIGHT_MUTED, false);
    }

    /** <code>- N +</code> stepper between {@code min} and {@code max}. */
    private void stepper(GuiGraphics g, int mx, int my, int x, int y, int v, int min, int max, IntConsumer set) {
        // Each button's action captures the value as drawn, so a click steps once from it. The
        // minus button is disabled at the minimum and the plus button at the maximum.
        hits.button(g, x, y, 18, Ui.Kind.NORMAL, Component.m_237113_("-"), mx, my, v <= min, () -> set.accept(v - 1));
        Ui.textCenter(g, Component.m_237113_(String.valueOf(v)), x + 32, y + 3, v > 0 ? Tok.TEXT_LIGHT : Tok.TEXT_LIGHT_MUTED, false);
        hits.button(g, x + 46, y, 18, Ui.Kind.NORMAL, Component.m_237113_("+"), mx, my, v >= max, () -> set.accept(v + 1));
    }

    private static int clampScroll(int s, int total, int view) {
        // Keeps the offset within 0 and `total - view`. A 104-high list in a 200-high view can
        // only sit at 0.
        return Math.max(0, Math.min(s, Math.max(0, total - view)));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Only the sign of the wheel counts, giving 12 px per notch, and scrolling up lowers the
        // offset. The pointer's x decides the column, and the force column does not scroll.
        // Offsets are left unclamped here and clamped on the next draw.
        int step = (int) Math.signum(delta) * (ROW / 2);
        if (mx < tgtX()) srcScroll -= step;
        else if (mx < frcX()) tgtScroll -= step;
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first. Only the left button then reaches the drawn click areas.
        if (super.m_6375_(mx, my, button)) return true;
        return button == 0 && hits.click(mx, my);
    }
}
