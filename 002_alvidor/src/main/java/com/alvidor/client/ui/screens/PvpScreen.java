/*
 * Shows the player's PVP state in two panels and lets them ask the server to switch between PVP
 * and peace. build places both buttons and sends status request action 0. The tick method asks
 * again every five seconds, or when the local timers flip readiness. content shows a loading note
 * until PvpClientState.choice() is true. After that it draws the status on the left and, on the
 * right, either the peace conditions or how to enter PVP. buttons() then chooses which button
 * shows and why it is disabled. Each button opens a Confirm screen whose accept sends action 1
 * (PVP) or 2 (peace) through send.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.PvpClientState;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PvpActionPacket;
import com.alvidor.pvp.PvpStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * PVP tab: the current status, what changes while in PVP, and the conditions
 * for going back to peace.
 */
public class PvpScreen extends KWindow {

    private static final int W = 440;
    private static final int H = 236;
    /**
     * Width of each of the two side-by-side panels: 7 margin + 211 + 3 gap + 211 = 432, which fits
     * inside the 440-wide window.
     */
    private static final int COL = 211;

    private KButton toPvp;
    private KButton toPeace;
    /**
     * Time in milliseconds of the last status request; the tick method compares it against the
     * five-second interval.
     */
    private long askedAt;
    /**
     * Whether both the minimum-time and fight timers were zero on the previous tick, so a change
     * can be detected.
     */
    private boolean lastReady;

    public PvpScreen() {
        super(Component.m_237115_("alvidor.group.pvp"), W, H, Groups.world(), Groups.world().size() - 1);
    }

    @Override
    protected void build() {
        int bw = 140;
        // Both buttons share one rectangle 7 px in from the bottom-right corner, e.g. bx = left +
        // 440 - 7 - 140 = left + 293. buttons() keeps at most one of them visible.
        int bx = left + w - 7 - bw;
        int by = top + h - 7 - 20;
        toPvp = m_142416_(KButton.danger(bx, by, bw,
                Component.m_237115_("alvidor.pvp.btn.pvp"), b -> askPvp()));
        toPeace = m_142416_(KButton.of(bx, by, bw,
                Component.m_237115_("alvidor.pvp.btn.peace"), b -> askPeace()));
        // Action 0 asks the server for the current status.
        KenshiPackets.CHANNEL.sendToServer(new PvpActionPacket(0));
        askedAt = System.currentTimeMillis();
    }

    @Override
    public void m_86600_() {
        // Ask again every five seconds, or as soon as the local timers change readiness.
        long now = System.currentTimeMillis();
        // True only on the tick where readiness differs from the previous tick. For example, when
        // the last timer reaches 0, readiness becomes true while lastReady is still false, so the
        // server is asked at once instead of waiting for the five-second interval.
        boolean expired = (PvpClientState.minLeftMs() == 0 && PvpClientState.fightLeftMs() == 0) != lastReady;
        if (now - askedAt > 5000 || expired) {
            askedAt = now;
            KenshiPackets.CHANNEL.sendToServer(new PvpActionPacket(0));
        }
        // Stored after the check so the next tick compares against this tick's value; storing it
        // before would make expired always false.
        lastReady = PvpClientState.minLeftMs() == 0 && PvpClientState.fightLeftMs() == 0;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        int y0 = top + 17;
        // Panel height leaves room for the title bar and the bottom button row: 236 - 48 = 188.
        int ih = h - 24 - 20 - 4;
        int lx = left + 7;
        int rx = lx + COL + 3;
        Ui.dark(g, lx, y0, COL, ih);
        Ui.dark(g, rx, y0, COL, ih);

        // Never paint what is not known yet as peace.
        if (!PvpClientState.choice()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.server.loading"), lx + 5, y0 + 5, 0xFFB0A088);
            // Both buttons are hidden until the server has answered, so no switch can be requested
            // from an unknown state.
            toPvp.f_93624_ = false;
            toPeace.f_93624_ = false;
            return;
        }

        boolean pvp = PvpClientState.pvp();
        boolean personal = PvpClientState.personal();
        status(g, lx + 5, y0 + 4, COL - 10, pvp, personal);
        if (pvp) {
            peaceConditions(g, rx + 5, y0 + 4, COL - 10, personal);
        } else {
            howToPvp(g, rx + 5, y0 + 4, COL - 10);
        }
        buttons(pvp, personal);
    }

    private void status(GuiGraphics g, int x, int y, int cw, boolean pvp, boolean personal) {
        Ui.textLit(g, Component.m_237115_("alvidor.pvp.tab.now"), x, y, 0xFFB0A088);
        y += 11;
        // A personal lock takes priority over the plain PVP heading. The heading colour is red
        // whenever pvp is true, including under a personal lock.
        Component head = Component.m_237115_(personal ? "alvidor.pvp.state.personal"
                : pvp ? "alvidor.pvp.state.pvp" : "alvidor.pvp.state.peace");
        Ui.textLit(g, head, x, y, pvp ? 0xFFE06A52 : 0xFFA8B774);
        y += 15;
        // Each entry is "sign:key": the first character picks the marker and colour, the key
        // starts at index 2, e.g. "-:pvp_m1" reads "alvidor.pvp.tab.pvp_m1".
        String[] lines = pvp ? new String[]{"-:pvp_m1", "-:pvp_m2", "+:pvp_p1", "+:pvp_p2", "=:pvp_n1"}
                : new String[]{"+:peace_p1", "+:peace_p2", "-:peace_m1", "-:peace_m2", "=:peace_n1"};
        for (String l : lines) {
            // Each entry advances y by the wrapped paragraph height that line returns, plus a 3 px
            // gap.
            y += line(g, x, y, cw, l.charAt(0), Component.m_237115_("alvidor.pvp.tab." + l.substring(2))) + 3;
        }
    }

    private int line(GuiGraphics g, int x, int y, int cw, char sign, Component text) {
        // '+' is green, '-' is red, and anything else is muted. '=' is drawn with a middle-dot
        // marker and muted text.
        int c = sign == '+' ? 0xFFA8B774 : sign == '-' ? 0xFFE06A52 : 0xFFB0A088;
        Ui.textLit(g, sign == '=' ? "·" : String.valueOf(sign), x, y, c);
        // Returns the wrapped text height so callers can stack lines one below another.
        return Ui.para(g, text, x + 9, y, cw - 9, sign == '=' ? 0xFFB0A088 : 0xFFE6DCC3, true);
    }

    private void howToPvp(GuiGraphics g, int x, int y, int cw) {
        Ui.textLit(g, Component.m_237115_("alvidor.pvp.tab.how_pvp"), x, y, 0xFFF2E8CC);
        y += 13;
        // The body is filled with the minimum PVP time and the cooldown, both formatted by
        // PvpStatus.duration.
        y += Ui.para(g, Component.m_237110_("alvidor.pvp.tab.how_pvp_body",
                PvpStatus.duration(PvpClientState.minPvpMs()),
                PvpStatus.duration(PvpClientState.cooldownMs())), x, y, cw, 0xFFE6DCC3, true) + 6;
        // Players who may not command see the rank refusal under the explanation, matching the
        // disabled button.
        if (!PvpClientState.canCommand()) {
            Ui.para(g, Component.m_237115_("alvidor.pvp.refuse.rank"), x, y, cw, 0xFFBEB840, true);
        }
    }

    private void peaceConditions(GuiGraphics g, int x, int y, int cw, boolean personal) {
        Ui.textLit(g, Component.m_237115_(personal ? "alvidor.pvp.tab.how_lock"
                : "alvidor.pvp.tab.how_peace"), x, y, 0xFFF2E8CC);
        y += 13;
        long minLeft = PvpClientState.minLeftMs();
        long fightLeft = PvpClientState.fightLeftMs();
        // Each condition counts as met when its remaining time is exactly 0. A "time left" line is
        // added only while time still remains.
        y += cond(g, x, y, cw, minLeft == 0,
                Component.m_237110_("alvidor.pvp.tab.cond_min",
                        PvpStatus.duration(PvpClientState.minPvpMs())),
                minLeft == 0 ? null : Component.m_237110_("alvidor.pvp.tab.left",
                        PvpStatus.duration(minLeft)));
        y += cond(g, x, y, cw, fightLeft == 0,
                Component.m_237110_("alvidor.pvp.tab.cond_fight",
                        PvpStatus.duration(PvpClientState.cooldownMs())),
                fightLeft == 0 ? null : Component.m_237110_("alvidor.pvp.tab.left",
                        PvpStatus.duration(fightLeft)));
        // A personal lock lifts automatically, so the campaign and city lines are skipped.
        if (personal) {
            Ui.para(g, Component.m_237115_("alvidor.pvp.tab.lock_auto"), x, y + 4, cw, 0xFFB0A088, true);
            return;
        }
        Component camp = PvpClientState.campaign();
        // The campaign condition is met only when campaign() returns null. Otherwise the returned
        // component is shown as the unmet reason.
        y += cond(g, x, y, cw, camp == null,
                Component.m_237115_("alvidor.pvp.tab.cond_campaign"), camp);
        y += 4;
        List<String> cities = PvpClientState.cities();
        // Cities lost on going back to peace: an empty list gives a neutral '=' line, otherwise a
        // red '-' line with the count and the joined names.
        Component loss = cities.isEmpty()
                ? Component.m_237115_("alvidor.pvp.tab.no_cities")
                : Component.m_237110_("alvidor.pvp.confirm.peace_cities",
                        cities.size(), names(cities));
        line(g, x, y, cw, cities.isEmpty() ? '=' : '-', loss);
    }

    private int cond(GuiGraphics g, int x, int y, int cw, boolean ok, Component text, Component why) {
        Ui.dot(g, x + 1, y + 2, ok ? 0xFFA8B774 : 0xFFE06A52);
        // Met conditions get a green dot and muted text; pending ones get a red dot and bright
        // text. The returned height includes the optional reason plus a 4 px gap.
        int h = Ui.para(g, text, x + 9, y, cw - 9, ok ? 0xFFB0A088 : 0xFFE6DCC3, true);
        if (why != null) {
            h += Ui.para(g, why, x + 9, y + h, cw - 9, ok ? 0xFFB0A088 : 0xFFBEB840, true);
        }
        return h + 4;
    }

    /**
     * Turns each city id into its display name with Names.of and joins them with ", ".
     */
    private static String names(List<String> cities) {
        List<String> n = new ArrayList<>();
        for (String c : cities) {
            n.add(Names.of(c));
        }
        return String.join(", ", n);
    }

    private void buttons(boolean pvp, boolean personal) {
        // The PVP button shows only outside PVP. The peace button shows only in non-personal PVP,
        // so under a personal lock neither is visible.
        toPvp.f_93624_ = !pvp;
        toPeace.f_93624_ = pvp && !personal;
        // Without command rights, both buttons get the same rank refusal and the timer checks are
        // skipped.
        if (!PvpClientState.canCommand()) {
            toPvp.disable(Component.m_237115_("alvidor.pvp.refuse.rank"));
            toPeace.disable(Component.m_237115_("alvidor.pvp.refuse.rank"));
            return;
        }
        toPvp.disable(null);
        // Only the first pending lock is shown as the reason.
        long minLeft = PvpClientState.minLeftMs();
        long fightLeft = PvpClientState.fightLeftMs();
        // The reasons are checked in order: minimum time, then fight cooldown, then the campaign
        // component. The result is null, as passed to toPvp above, only when both timers are 0 and
        // campaign() returns null.
        Component why = minLeft > 0 ? Component.m_237110_("alvidor.pvp.refuse.min_time",
                PvpStatus.duration(minLeft))
                : fightLeft > 0 ? Component.m_237110_("alvidor.pvp.refuse.fight",
                        PvpStatus.duration(fightLeft))
                : PvpClientState.campaign();
        toPeace.disable(why);
    }

    private void askPvp() {
        // The Confirm arguments are the parent, question, lines, cancel label, confirm label and
        // kind. Accepting sends action 1; cancelling sends nothing.
        f_96541_.m_91152_(new Confirm(this,
                Component.m_237115_("alvidor.pvp.confirm.pvp_q"), null,
                List.of(
                        Confirm.Line.loss(Component.m_237115_("alvidor.pvp.confirm.pvp_l1")),
                        Confirm.Line.loss(Component.m_237115_("alvidor.pvp.confirm.pvp_l2")),
                        Confirm.Line.loss(Component.m_237110_("alvidor.pvp.confirm.pvp_l3",
                                PvpStatus.duration(PvpClientState.minPvpMs()))),
                        Confirm.Line.gain(Component.m_237115_("alvidor.pvp.confirm.pvp_g1")),
                        Confirm.Line.gain(Component.m_237115_("alvidor.pvp.confirm.pvp_g2"))),
                Component.m_237115_("alvidor.ui.no"),
                Component.m_237115_("alvidor.pvp.btn.pvp"),
                Ui.Kind.DANGER,
                () -> send(1)));
    }

    private void askPeace() {
        // Cities are read when the button is pressed, so the dialog lists the holdings known at
        // that moment.
        List<String> cities = PvpClientState.cities();
        f_96541_.m_91152_(new Confirm(this,
                Component.m_237115_("alvidor.pvp.confirm.peace_q"), null,
                List.of(
                        cities.isEmpty()
                                ? Confirm.Line.loss(Component.m_237115_("alvidor.pvp.confirm.peace_no_cities"))
                                : Confirm.Line.loss(Component.m_237110_("alvidor.pvp.confirm.peace_cities",
                                        cities.size(), names(cities))),
                        Confirm.Line.loss(Component.m_237115_("alvidor.pvp.confirm.peace_l2")),
                        Confirm.Line.gain(Component.m_237115_("alvidor.pvp.confirm.peace_g1"))),
                Component.m_237115_("alvidor.ui.no"),
                Component.m_237115_("alvidor.pvp.btn.peace"),
                Ui.Kind.DANGER,
                () -> send(2)));
    }

    private void send(int action) {
        // Show a waiting note, then send the request.
        note(Component.m_237115_("alvidor.ui.waiting"));
        KenshiPackets.CHANNEL.sendToServer(new PvpActionPacket(action));
    }
}
