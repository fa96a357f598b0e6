/*
 * Draws a three-column law window: the left column lists the player's own cases from a server
 * snapshot, then any jail term and wanted crimes with surrender and fine buttons, and the other
 * two columns list captives you hold and captives holding you. build asks the server for both
 * snapshots, and receiveCases stores the case reply together with the world time it arrived, so
 * each frame can count the deadlines down locally. Each frame content clears btns and inlineButton
 * re-records every drawn button, which m_6375_ then hit-tests. Only the case column scrolls:
 * content works out maxCaseScroll after laying out, and m_6050_ clamps caseScroll against it.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.captivity.CaptivityPacket;
import com.alvidor.client.WantedClientCache;
import com.alvidor.client.captivity.CaptiveClient;
import com.alvidor.client.captivity.CaptiveScreen;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.LawPacket;
import com.alvidor.network.WantedSyncPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The Laws window — three panels. First, your live cases with their
    countdown straight off the server's snapshot, plus what you are wanted
    for. Second, the captives you hold. Third, the ones who hold you. Pay
    fine / surrender / pay ransom / open the captive act from here. */
public class LawsScreen extends KWindow {

    /** Click targets recorded each frame. */
    private record Btn(int x, int y, int w, Runnable act) {}

    /**
     * Rebuilt every frame, so a click only reaches buttons painted in the last frame; buttons
     * skipped because they are scrolled out of the visible body never enter the list and cannot be
     * clicked.
     */
    private final List<Btn> btns = new ArrayList<>();

    /** The player's own cases, off the server's snapshot: {entries, ...}. */
    private CompoundTag myCases;
    /** When the snapshot came in (world game time). The countdowns are
        frozen — `due` is "ticks left when sent" — so the panel ticks them
        down from here. */
    private long myCasesAt;
    /** Scroll for the cases column only; the captive columns just stop when
        they run out of room. */
    private int caseScroll;
    /**
     * Set by content after layout; it stays 0 until the first frame is drawn, so the wheel does
     * nothing before then.
     */
    private int maxCaseScroll;

    /** Server's case snapshot. */
    public void receiveCases(CompoundTag data) {
        myCases = data;
        // Stamp the arrival with the current game time, or 0 when no level is loaded.
        myCasesAt = f_96541_.f_91073_ == null ? 0 : f_96541_.f_91073_.m_46467_();
    }

    /**
     * Three COL-wide columns with two 3px gaps span 582px from the 7px inset, which fits inside W
     * of 600.
     */
    private static final int W = 600, H = 260, COL = 192, ROW = 24;

    public LawsScreen() { super(Component.m_237115_("alvidor.group.laws"), W, H, Groups.squad(), 2); }

    @Override protected void build() {
        // Ask the server for both snapshots on every open.
        KenshiPackets.CHANNEL.sendToServer(new LawPacket.Request(LawPacket.Action.MINE, ""));
        KenshiPackets.CHANNEL.sendToServer(new CaptivityPacket.Request(CaptivityPacket.Action.LIST, new UUID(0L, 0L)));
    }

    @Override protected void content(GuiGraphics g, int mx, int my, float pt) {
        btns.clear();
        // ih is the column height left after the 17px header, the 7px bottom margin and a 12px
        // footer; with h = 260 that gives 224.
        int y0 = top + 17, ih = h - 17 - 7 - 12;
        // Three dark columns side by side.
        for (int i = 0; i < 3; i++) {
            Ui.dark(g, left + 7 + i * (COL + 3), y0, COL, ih);
        }
        int mine = left + 7;

        // --- Your cases ---
        Ui.text(g, Component.m_237115_("alvidor.law.read.my_cases"), mine + 5, y0 + 5, Tok.TEXT);
        int start = y0 + 22, end = y0 + ih - 5;

        // Type 10 is the NBT compound tag, so only compound entries are read. A missing snapshot
        // yields an empty list and the loop draws nothing.
        ListTag entries = myCases == null ? new ListTag() : myCases.m_128437_("entries", 10);
        // Ticks since the snapshot arrived.
        int elapsed = f_96541_.f_91073_ == null ? 0 : (int) Math.max(0, f_96541_.f_91073_.m_46467_() - myCasesAt);
        // Rows are laid out from begin, which is shifted up by the scroll. The scissor below hides
        // whatever falls outside start..end.
        int begin = start - caseScroll;
        // Scissor the body so the scrolled list clips at the panel edges.
        g.m_280588_(mine + 3, start, mine + COL - 8, end);
        int cy = begin;
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag c = entries.m_128728_(i);
            int right = mine + COL - 14;
            Ui.text(g, Ui.fit(Component.m_237113_(c.m_128461_("name")), 174), mine + 5, cy, Tok.TEXT_LIGHT);
            Ui.text(g, Ui.fit(Component.m_237115_(c.m_128461_("title")), 174), mine + 5, cy + 12, Tok.TEXT_LIGHT);
            // Example: a case sent with due 1200 and drawn 200 ticks later shows 1000 ticks left;
            // at 0 or below it reads as overdue.
            long due = c.m_128454_("due") - elapsed;
            Component status = due <= 0 ? Component.m_237115_("alvidor.law.read.overdue") : Fmt.ticks(due);
            String stage = c.m_128461_("stage");
            // Any unrecognised stage falls back to "pay", so the built key is always one of the
            // four case_ translations.
            if (!List.of("fix", "pay", "referred", "ransom").contains(stage)) stage = "pay";
            Component stageLine = Component.m_237110_("alvidor.law.read.case_" + stage, status);
            Ui.text(g, Ui.fit(stageLine, 174), mine + 5, cy + 24, Tok.WARN);
            cy += 37;
            if (c.m_128451_("debt") > 0) {
                // The money move sits right under the case it pays.
                if (cy >= start && cy + 14 <= end) {
                    boolean ransom = c.m_128471_("ransom");
                    MutableComponent label = Component.m_237110_(ransom ? "alvidor.law.read.pay_ransom" : "alvidor.law.read.pay_debt",
                        Fmt.kats(c.m_128451_("debt")));
                    // The lambda captures this entry's authority and its ransom flag, so the click
                    // sends RANSOM or PAY for exactly this case.
                    inlineButton(g, mine + 5, cy, right - mine - 5, label, mx, my,
                        () -> KenshiPackets.CHANNEL.sendToServer(new LawPacket.Request(ransom ? LawPacket.Action.RANSOM : LawPacket.Action.PAY,
                            c.m_128461_("authority"))));
                }
                cy += 19;
            }
        }
        if (myCases == null) {
            // Shown only until the first snapshot arrives.
            cy += Ui.para(g, Component.m_237115_("alvidor.ui.waiting"), mine + 5, cy, 174, Tok.TEXT_LIGHT_MUTED, false);
        }
        // wanted paints below the cases and returns its height, so the scroll extent covers both
        // sections.
        cy += wanted(g, mine, cy, start, end, mx, my);
        // The hint appears when there is at least one case or at least one payable wanted line.
        if (!entries.isEmpty() || WantedClientCache.lines().stream().anyMatch(WantedSyncPacket.Line::payable)) {
            cy += Ui.para(g, Component.m_237115_("alvidor.law.pay_hint"), mine + 5, cy, 174, Tok.TEXT_LIGHT_MUTED, false);
        }
        g.m_280618_();
        // The scroll range is the content height minus the visible height; content 300px tall in a
        // 197px body gives 103.
        maxCaseScroll = Math.max(0, cy - begin - (end - start));
        // Clamped again in case the content shrank since the last frame, for example after a case
        // closed.
        caseScroll = Math.min(caseScroll, maxCaseScroll);
        if (maxCaseScroll > 0) {
            // Passes the thumb position as a fraction of the range and the thumb size as visible
            // height over content height.
            Ui.scrollbar(g, mine + COL - 8, start, end - start,
                (float) caseScroll / maxCaseScroll, (float) (end - start) / (cy - begin));
        }

        // --- Captives you hold + those who hold you ---
        captives(g, left + 7 + COL + 3, y0, mx, my, CaptiveClient.held(), true);
        // The third column uses own(), and false selects the "held by others" wording and the
        // ransom button.
        captives(g, left + 7 + 2 * (COL + 3), y0, mx, my, CaptiveClient.own(), false);
    }

    /**
     * Draws the column title, a right-aligned count only when n > 0, and a wrapped subtitle. It
     * returns the subtitle height plus 6 so the caller can start its rows below it.
     */
    private int head(GuiGraphics g, int x, int y, String key, String sub, int n) {
        Ui.textLit(g, Component.m_237115_(key), x + 5, y + 3, Tok.TEXT);
        if (n > 0) {
            Ui.textRight(g, Component.m_237113_(String.valueOf(n)), x + COL - 5, y + 3, Tok.TEXT_LIGHT_MUTED, true);
        }
        int subH = Ui.para(g, Component.m_237115_(sub), x + 5, y + 14, 182, Tok.TEXT_LIGHT_MUTED, true);
        return subH + 6;
    }

    private void captives(GuiGraphics g, int x, int y0, int mx, int my, ListTag list, boolean held) {
        String key = held ? "alvidor.laws.captives" : "alvidor.laws.own_captives";
        int cy = y0 + 15 + head(g, x, y0, key, key + "_sub", list.size());
        if (list.isEmpty()) {
            Ui.para(g, Component.m_237115_(held ? "alvidor.gui.law.nobody_caught" : "alvidor.laws.nobody_jailed"), x + 5, cy, 182, Tok.TEXT_LIGHT_MUTED, true);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            // These columns don't scroll, so rows stop once a 34px row would run past 24px above
            // the window bottom.
            if (cy + 34 > top + h - 24) break;
            String state = c.m_128461_("state");
            Component st = CaptiveScreen.stateText(c);
            // Enslaved is shown in the bad colour, carried in light, and every other state muted.
            int scol = state.equals("enslaved") ? Tok.BAD
                : state.equals("carried") ? Tok.TEXT_LIGHT : Tok.TEXT_LIGHT_MUTED;
            Ui.textLit(g, Ui.fit(Component.m_237113_(c.m_128461_("name")), 122), x + 5, cy, Tok.TEXT_LIGHT);
            Ui.textRight(g, st, x + COL - 5, cy, scol, true);
            // A captive you hold names the side behind him; one holding you
            // names whoever holds you.
            Component subtit = state.equals("carried")
                ? Component.m_237110_("alvidor.laws.captive_carried", c.m_128461_("carrier"))
                : Component.m_237113_(held ? c.m_128461_("side") : c.m_128461_("holder")).m_130946_(" · ")
                    .m_7220_(Component.m_237115_("alvidor.captive.reason." + c.m_128461_("reason")));
            Ui.textLit(g, Ui.fit(subtit, 182), x + 5, cy + 10, Tok.TEXT_LIGHT_MUTED);
            // While a query is pending, the row takes 26px and has no button, instead of the usual
            // 40px.
            if (c.m_128471_("pending")) { // a query still out — no button yet
                cy += 26;
                continue;
            }
            UUID id = c.m_128342_("id");
            int ransom = c.m_128451_("ransom");
            // A ransom button is offered only on captives holding you that carry a ransom; every
            // other row opens the captive screen instead.
            if (!held && ransom > 0) {
                inlineButton(g, x + 5, cy + 21, 182, Component.m_237110_("alvidor.captive.pay_ransom", Fmt.kats(ransom)), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(new CaptivityPacket.Request(CaptivityPacket.Action.RANSOM, id)));
            } else {
                inlineButton(g, x + 5, cy + 21, 182, Component.m_237115_("alvidor.laws.open_captive"), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(new CaptivityPacket.Request(CaptivityPacket.Action.OPEN, id)));
            }
            cy += 40;
        }
    }

    /** Paint the jail term and what you are wanted for, with surrender and
        fine buttons; return the height used. */
    private int wanted(GuiGraphics g, int x, int y0, int start, int end, int mx, int my) {
        List<WantedSyncPacket.Line> lines = WantedClientCache.lines();
        int ty = y0;
        // The jail countdown and wanted lines come from the client cache, not from the case
        // snapshot.
        int jail = WantedClientCache.jailRemainSec();
        if (jail > 0) {
            Ui.textLit(g, Component.m_237110_("alvidor.hud.captive.caged_term", Fmt.secs(jail)), x + 5, ty, Tok.WARN);
            ty += 14;
        }
        if (lines.isEmpty()) {
            // "No cases" appears only once the snapshot has arrived empty and there is no jail
            // term and nothing wanted, so it never shows while still waiting.
            if (jail <= 0 && myCases != null && myCases.m_128437_("entries", 10).isEmpty()) {
                ty += Ui.para(g, Component.m_237115_("alvidor.law.read.no_cases"), x + 5, ty, 174, Tok.TEXT_LIGHT_MUTED, false);
            }
            return ty - y0;
        }
        Ui.text(g, Component.m_237115_("alvidor.laws.wanted"), x + 5, ty, Tok.BAD);
        ty += 13;
        // One row per authority and crime type, counts folded; a negative
        // remaining time means the crime never expires.
        Map<CrimeKey, int[]> byKey = new LinkedHashMap<>();
        // Per row, keeps the longest remaining time; any line with a negative time makes the row
        // permanent. For example, 600 and 1200 merge to 1200, while 600 and -1 merge to -1.
        Map<CrimeKey, Long> strongest = new LinkedHashMap<>();
        // Payable fines are summed per authority, in order of first appearance.
        Map<String, Integer> fine = new LinkedHashMap<>();
        for (WantedSyncPacket.Line l : lines) {
            CrimeKey k = new CrimeKey(l.authKey(), l.authName(), l.crimeTitle());
            // A one-element array serves as a mutable counter, so repeat crimes only bump the
            // count.
            byKey.computeIfAbsent(k, kk -> new int[1])[0]++;
            strongest.merge(k, l.expireRemainTicks(), (a, b) -> a >= 0 && b >= 0 ? Math.max(a, b) : -1L);
            if (l.payable()) fine.merge(l.authKey(), l.fineKats(), Integer::sum);
        }
        for (Map.Entry<CrimeKey, int[]> e : byKey.entrySet()) {
            CrimeKey k = e.getKey();
            int n = e.getValue()[0];
            // The crime title is translated, and a "×n" suffix is added when more than one count
            // was folded into the row.
            String crime = I18n.m_118938_(k.crime()) + (n > 1 ? " ×" + n : "");
            Ui.textLit(g, Ui.fit(Component.m_237113_(k.authName()), 182), x + 5, ty, Tok.TEXT_LIGHT);
            long t = strongest.get(k);
            Component tail = t < 0 ? Component.m_237115_("alvidor.hud.wanted.forever") : Fmt.ticks(t);
            Ui.textLit(g, Ui.fit(Component.m_237113_(crime).m_130946_(" · ").m_7220_(tail), 182), x + 5, ty + 10,
                t < 0 ? Tok.BAD : Tok.TEXT_LIGHT_MUTED);
            ty += 22;
        }
        ty += 2;
        // Crimes that cannot be paid off can only be surrendered for.
        Map<String, String> heavy = new LinkedHashMap<>();
        // Records one entry per authority that has any unpayable line; a repeat put keeps its
        // first position.
        for (WantedSyncPacket.Line l : lines) {
            if (!l.payable()) heavy.put(l.authKey(), l.authName());
        }
        if (!heavy.isEmpty()) {
            ty += Ui.para(g, Component.m_237115_("alvidor.laws.surrender_hint"), x + 5, ty, 174, Tok.TEXT_LIGHT_MUTED, false) + 2;
        }
        for (Map.Entry<String, String> hv : heavy.entrySet()) {
            String auth = hv.getKey();
            // As in the case list, the button is drawn and made clickable only when it is fully
            // visible, but ty advances regardless.
            if (ty >= start && ty + 14 <= end) {
                inlineButton(g, x + 5, ty, 174, Component.m_237110_("alvidor.laws.surrender", hv.getValue()), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(new LawPacket.Request(LawPacket.Action.SURRENDER, auth)));
            }
            ty += 17;
        }
        for (Map.Entry<String, Integer> f : fine.entrySet()) {
            String auth = f.getKey();
            // A case already offering to pay this authority's debt covers it.
            boolean included = myCases != null && myCases.m_128437_("entries", 10).stream().map(tag -> (CompoundTag) tag)
                .anyMatch(entry -> entry.m_128461_("authority").equals(auth) && !entry.m_128471_("ransom")
                    && entry.m_128451_("debt") > 0);
            // Skips authorities where a non-ransom case with debt already offers a pay button,
            // since it would send the same PAY request.
            if (included) continue;
            if (ty >= start && ty + 14 <= end) {
                inlineButton(g, x + 5, ty, 174, Component.m_237110_("alvidor.laws.pay_fine", Fmt.num(f.getValue())), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(new LawPacket.Request(LawPacket.Action.PAY, auth)));
            }
            ty += 17;
        }
        return ty - y0;
    }

    private void inlineButton(GuiGraphics g, int x, int y, int w, Component label, int mx, int my, Runnable act) {
        // Buttons are a fixed 14px tall. The same rectangle is later used for hit-testing in
        // m_6375_.
        boolean hov = Ui.in(mx, my, x, y, w, 14);
        Ui.button(g, x, y, w, 14, Ui.Kind.NORMAL, hov, false, false);
        Ui.buttonLabel(g, x, y, w, 14, Ui.fit(label, w - 6), false, false);
        btns.add(new Btn(x, y, w, act));
    }

    /** Roll the case list only while the cursor is over it. */
    @Override public boolean m_6050_(double mx, double my, double d) {
        if (maxCaseScroll > 0 && Ui.in(mx, my, left + 7, top + 17, COL, h - 36)) {
            // Each wheel unit moves 16px, and a positive d scrolls toward the top. For example, d
            // = 1 at scroll 40 gives 24, clamped to the range 0..maxCaseScroll.
            caseScroll = Math.max(0, Math.min(maxCaseScroll, caseScroll - (int) Math.round(d * 16)));
            return true;
        }
        return super.m_6050_(mx, my, d);
    }

    @Override public boolean m_6375_(double mx, double my, int b) {
        // Only the left button is handled. The buttons are tested in drawing order, and the first
        // hit wins.
        if (b == 0) for (Btn x : btns) {
            if (Ui.in(mx, my, x.x(), x.y(), x.w(), 14)) {
                // The click sound and a "waiting" note come first, because the outcome arrives
                // later from the server.
                Sounds.click(); note(Component.m_237115_("alvidor.ui.waiting"));
                x.act().run();
                return true;
            }
        }
        return super.m_6375_(mx, my, b);
    }
}
