/*
 * Draws the beacon's settlement window and turns its clicks into server packets. Edits to the city
 * name, faction name, faction colour and settlement options only change drafts in BeaconSession
 * and set draftDirty; save() sends them. The right-column buttons send their packets at once or
 * after a Confirm screen. Every frame, content() clears the Hits registry and re-registers every
 * swatch and small button at the spot where it is drawn. The mouse handlers then scroll the right
 * column or pass a left click to those hit areas.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.BeaconApplicationRespondPacket;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.BeaconSettingsSavePacket;
import com.alvidor.network.FactionColorPacket;
import com.alvidor.network.FactionInvitePacket;
import com.alvidor.network.FactionInviteRespondPacket;
import com.alvidor.network.FactionLeavePacket;
import com.alvidor.network.FactionRenamePacket;
import com.alvidor.network.FactionTransferLeadershipPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PardonPacket;
import com.alvidor.war.view.OfficerPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The settlement and faction management screen.
 *
 * <p>Two columns: the left holds the city itself (its name, the faction name and
 * colour for a leader, the settlement toggles, repairs and the current work
 * counts); the right carries applications, the faction roster with officer and
 * leadership-transfer actions, invite candidates, leaving, incoming faction
 * invites and violators.
 *
 * <p>The name, faction name, colour and settlement toggles are draft edits in
 * {@link BeaconSession}, committed together by the single "Save" button.
 * Destructive actions on the right are gated by a {@link Confirm}.
 */
public class SettlementScreen extends KWindow implements BeaconSession.BeaconWindow {

    /**
     * W and H size the window. COL is the width of each of the two dark panels. The right panel
     * starts COL + 6 pixels after the left one, and the scroll handler tests the same offset.
     */
    private static final int W = 600, H = 300, COL = 290;

    /** Ten colours the faction can choose from. */
    private static final int[] PALETTE = {
            0x4A3A5E, 0xB03030, 0x3060B0, 0x2E8C4A,
            0xC8A030, 0xC8783C, 0x30A0A0, 0xB03CA0,
            0x707070, 0xE0E0E0
    };

    /**
     * Holds the click areas from the most recent frame only, so a click acts on what was last
     * drawn.
     */
    private final Hits hits = new Hits();
    private EditBox nameBox;
    private EditBox factionBox;

    /**
     * rightScroll is the pixel offset of the right column. rightTotal is its content height
     * measured in the previous frame. rightView is its visible height.
     */
    private int rightScroll, rightTotal, rightView;

    public SettlementScreen() {
        super(Component.m_237115_("alvidor.group.settlement"), W, H,
            BeaconSession.tabs(), 0);
        BeaconSession.tab = 0;
        titleRight(Component.m_237113_(BeaconSession.data.name));
    }

    /**
     * An empty factionLeaderName counts as leading. A non-empty one is shown as the leader the
     * viewer is a member of.
     */
    private boolean leader() { return BeaconSession.data.factionLeaderName.isEmpty(); }

    @Override
    protected void build() {
        int x = this.left + 12;
        // top + 17 is the top of the panels, and 14 more places the box beside the name label that
        // content() draws at y0 + 3 + 13. The box sits 96 pixels in, right of the label text.
        int y = this.top + 17 + 14;
        int cw = COL - 10;
        nameBox = new EditBox(this.f_96547_, x + 96, y, cw - 96, 12,
            Component.m_237115_("alvidor.gui.beacon.name"));
        nameBox.m_94199_(32);
        nameBox.m_94144_(BeaconSession.name);
        nameBox.m_94151_(v -> { BeaconSession.name = v; BeaconSession.draftDirty = true; });
        this.m_142416_(nameBox);
        // Only a leader gets the faction name box. For anyone else factionBox stays null.
        if (leader()) {
            factionBox = new EditBox(this.f_96547_, x + 96, y + 16, cw - 96, 12,
            Component.m_237115_("alvidor.gui.faction.name_label"));
            factionBox.m_94199_(32);
            factionBox.m_94144_(BeaconSession.factionName);
            factionBox.m_94151_(v -> { BeaconSession.factionName = v; BeaconSession.draftDirty = true; });
            this.m_142416_(factionBox);
        }

        // The options go under the "order" heading that content() draws at y + 61. The repair line
        // at y + 141 leaves room for these three rows.
        int ty = y + 62;
        this.m_142416_(new KToggle(x, ty + 15, cw,
            Component.m_237115_("alvidor.settlement.heal"), true,
            () -> BeaconSession.heal, v -> { BeaconSession.heal = v; BeaconSession.draftDirty = true; }));
        this.m_142416_(new KToggle(x, ty + 28, cw,
            Component.m_237115_("alvidor.settlement.feed"), true,
            () -> BeaconSession.feed, v -> { BeaconSession.feed = v; BeaconSession.draftDirty = true; }));
        this.m_142416_(new KChoice(x, ty + 42, cw,
            Component.m_237115_("alvidor.settlement.gear"),
            List.of(
                    Component.m_237115_("alvidor.settlement.gear.all"),
                    Component.m_237115_("alvidor.settlement.gear.kits"),
                    Component.m_237115_("alvidor.settlement.gear.none")),
            () -> BeaconSession.gear,
            v -> { BeaconSession.gear = v; BeaconSession.draftDirty = true; }));

        // Sits in the bottom-right corner with a 7-pixel margin. content() places the unsaved hint
        // 124 pixels in from the edge, just left of this 120-wide button.
        this.m_142416_(KButton.primary(this.left + this.w - 7 - 120, this.top + this.h - 7 - 20, 120,
                Component.m_237115_("alvidor.gui.beacon.save"), b -> send((KButton) b, this::save)));
    }

    /** Sends the name and the settlement settings; for a leader also the faction
     *  rename and colour, each only when it changed. */
    private void save() {
        // The name and settlement options are sent on every save, whether or not they changed.
        KenshiPackets.CHANNEL.sendToServer(new BeaconSettingsSavePacket(BeaconSession.name,
                BeaconSession.heal, BeaconSession.feed, BeaconSession.gear));
        BeaconScreenOpenPacket packet = BeaconSession.data;
        if (leader()) {
            // The faction name is sent only if, after stripping spaces, it has at least 3
            // characters and differs from the server's name. For example, " Ab " becomes "Ab" and
            // is not sent, while the rest of the save still goes out.
            String n = BeaconSession.factionName.strip();
            if (n.length() >= 3 && !n.equals(packet.myFactionName))
                KenshiPackets.CHANNEL.sendToServer(new FactionRenamePacket(n));
            if (BeaconSession.factionColor != packet.myFactionColor)
                KenshiPackets.CHANNEL.sendToServer(
                        new FactionColorPacket(BeaconSession.factionColor));
        }
        // Clearing draftDirty hides the unsaved hint, and awaitingSave records that a save has
        // just been sent.
        BeaconSession.draftDirty = false;
        BeaconSession.awaitingSave = true;
    }

    // =====================================================================
    // Drawing
    // =====================================================================

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        // Clicks are tested against the areas registered below, so the list must be empty before
        // this frame adds its own.
        hits.clear();
        BeaconScreenOpenPacket packet = BeaconSession.data;
        int x0 = this.left + 7;
        int y0 = this.top + 17;
        // Height left for the panels above the button row. They end at top + h - 31, 4 pixels
        // above the save button at top + h - 27.
        int ih = this.h - 24 - 20 - 4;
        Ui.dark(g, x0, y0, COL, ih);
        Ui.dark(g, x0 + COL + 6, y0, COL, ih);

        // ----- LEFT: the city -----
        int x = x0 + 5, y = y0 + 3, cw = COL - 10;
        Ui.textLit(g, Component.m_237115_("alvidor.settlement.city_faction"), x, y, 0xFFF2E8CC);
        Ui.textLit(g, Component.m_237115_("alvidor.settlement.l.name"), x, y + 13, 0xFFB0A088);
        if (leader()) Ui.textLit(g, Component.m_237115_("alvidor.settlement.l.faction"), x, y + 29, 0xFFB0A088);
        else Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.settlement.member_of",
            packet.factionLeaderName),
            cw), x, y + 29, 0xFFB0A088);
        // The faction's colour: one palette row, the chosen swatch ringed; applies on Save.
        if (leader()) {
            Ui.textLit(g, Component.m_237115_("alvidor.settlement.l.color"), x, y + 45, 0xFFB0A088);
            for (int i = 0; i < PALETTE.length; i++) {
                // Ten 14-pixel swatches, 18 pixels apart, end 96 + 9 * 18 + 14 = 272 pixels in,
                // inside the column width of 280.
                int sx = x + 96 + i * 18, sy = y + 44;
                // The alpha bits are masked off because a click stores the colour with 0xFF000000
                // set. For example, 0xFFB03030 masks to 0xB03030 and rings the second swatch.
                boolean sel = (BeaconSession.factionColor & 0xFFFFFF) == PALETTE[i];
                // A rectangle one pixel larger is drawn behind the swatch as its frame, in a
                // lighter shade when the swatch is chosen.
                g.m_280509_(sx - 1, sy - 1, sx + 15, sy + 11, sel ? 0xFF7A6448 : 0xFF120A05);
                g.m_280509_(sx, sy, sx + 14, sy + 10, 0xFF000000 | PALETTE[i]);
                // A per-swatch copy, because the lambda cannot capture the changing loop index.
                int c = PALETTE[i];
                hits.add(sx, sy, 14, 10, () -> {
                    BeaconSession.factionColor = 0xFF000000 | c;
                    BeaconSession.draftDirty = true;
                });
            }
        }

        Ui.sep(g, x, y + 58, cw);
        Ui.textLit(g, Component.m_237115_("alvidor.settlement.order"), x, y + 61, 0xFFF2E8CC);

        int ry = y + 141;
        Component rep = packet.repairJobs == 0
            ? Component.m_237115_("alvidor.gui.beacon.repair_none")
            : Component.m_237110_("alvidor.settlement.repair_line",
                packet.repairJobs, packet.repairNeed, packet.repairStock);
        // The repair line is muted when there are no jobs. Otherwise its colour shows whether
        // stock covers the need. For example, need 10 with stock 6 takes the second colour.
        Ui.textLit(g, Ui.fit(rep, cw), x, ry, packet.repairJobs == 0 ? 0xFFB0A088
            : packet.repairStock >= packet.repairNeed ? 0xFFA8B774 : 0xFFBEB840);
        Ui.sep(g, x, ry + 12, cw);

        int work = 0;
        int idle = 0;
        int repair = 0;
        // Kind 1 counts as work and kind 3 as repair. Every other kind, 0 and 2 included, counts
        // as idle.
        for (BeaconScreenOpenPacket.WorkerEntry wkr : packet.workOrders) {
            switch (wkr.statusKind()) {
                case 1 -> work++;
                case 3 -> repair++;
                default -> idle++;
            }
        }
        Ui.textLit(g, Component.m_237115_("alvidor.settlement.now"), x, ry + 15, 0xFFF2E8CC);
        // The line is highlighted whenever at least one worker is idle.
        Ui.textLit(g, Ui.fit(Component.m_237110_("alvidor.settlement.now_line", work, repair, idle), cw),
                x, ry + 26, idle > 0 ? 0xFFBEB840 : 0xFFE6DCC3);

        // ----- RIGHT: faction -----
        int rx = x0 + COL + 6;
        rightView = ih - 2;
        // The scroll is clamped to [0, rightTotal - rightView] using the previous frame's height.
        // For example, a total of 400 and a view of 250 cap the scroll at 150, and content no
        // taller than the view forces 0.
        rightScroll = Math.max(0, Math.min(rightScroll, Math.max(0, rightTotal - rightView)));
        // Clips drawing to the inside of the right panel. The hit areas get the same rectangle
        // through hits.clip.
        g.m_280588_(rx + 1, y0 + 1, rx + COL - 1, y0 + ih - 1);
        hits.clip(rx + 1, y0 + 1, COL - 2, ih - 2);
        // right() returns its end y, so subtracting its start y gives the content height used for
        // the next clamp and for the scrollbar.
        rightTotal = right(g, rx + 5, y0 + 3 - rightScroll, cw - 6, mx, my) - (y0 + 3 - rightScroll);
        hits.unclip();
        g.m_280618_();
        // The bar's position is the scroll over the overflow, and its thumb size is the view over
        // the total. For example, a scroll of 75 with total 400 and view 250 gives 0.5 and 0.625.
        if (rightTotal > rightView)
            Ui.scrollbar(g, rx + COL - 1 - 6, y0 + 1, ih - 2,
                (float) rightScroll / Math.max(1, rightTotal - rightView), (float) rightView / rightTotal);

        if (BeaconSession.draftDirty)
            Ui.textRight(g, Component.m_237115_("alvidor.settlement.unsaved"),
                    this.left + this.w - 7 - 124, this.top + this.h - 7 - 14, 0xFFD8D050, false);
    }

    /** The right column: applications, the own faction's roster with officer and
     *  transfer actions, invite candidates, leaving, incoming invites and
     *  violators. Returns the end `y`. */
    private int right(GuiGraphics g, int x, int y, int cw, int mx, int my) {
        BeaconScreenOpenPacket packet = BeaconSession.data;

        // Headings advance y by 12 and rows by 16, with 4 extra pixels after a section. The
        // returned y therefore grows with every row listed.
        if (!packet.applications.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.settlement.applications"), x, y, 0xFFF2E8CC);
            y += 12;
            for (BeaconScreenOpenPacket.Application a : packet.applications) {
                // 110 pixels are kept free for the two 52-wide buttons placed 106 and 52 pixels
                // from the right edge.
                Ui.textLit(g, Ui.fit(Component.m_237113_(a.name()), cw - 110), x, y + 2, 0xFFE6DCC3);
                // Copied per row so that each button's action captures its own applicant.
                UUID id = a.id();
                small(g, x + cw - 106, y, 52, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.ui.accept"),
                    mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            new BeaconApplicationRespondPacket(id, true)));
                small(g, x + cw - 52, y, 52, Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.ui.decline"), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            new BeaconApplicationRespondPacket(id, false)));
                y += 16;
            }
            y += 4;
        }

        Ui.textLit(g, Component.m_237115_("alvidor.gui.faction.my_faction"), x, y, 0xFFF2E8CC);
        y += 12;

        // A leader with no members gets a short explanation instead of a roster. Which text is
        // used depends on whether anyone can be invited.
        if (leader() && packet.factionMembers.isEmpty()) {
            y += Ui.para(g, Component.m_237115_(packet.factionInviteCandidates.isEmpty()
                ? "alvidor.settlement.alone_nobody" : "alvidor.settlement.alone"),
                    x, y, cw, 0xFFB0A088, false) + 4;
        }
        for (BeaconScreenOpenPacket.NamedId m : packet.factionMembers) {
            boolean officer = packet.officers.contains(m.id());
            Component nameLine = officer
                ? Component.m_237110_("alvidor.war.officer.mark", m.name())
                : Component.m_237113_(m.name());
            // A leader's rows reserve 160 pixels, the 80-wide officer button plus a 4-pixel gap
            // plus the 76-wide transfer button. Other rows reserve 80.
            Ui.textLit(g, Ui.fit(nameLine, cw - (leader() ? 160 : 80)), x, y + 2, 0xFFE6DCC3);
            if (leader()) {
                UUID id = m.id();
                String nm = m.name();
                // Sends the inverse of the member's current officer flag, so one button both
                // grants and removes the mark.
                small(g, x + cw - 76 - 4 - 80, y, 80, Ui.Kind.NORMAL,
                    Component.m_237115_(officer ? "alvidor.war.officer.unset"
                        : "alvidor.war.officer.set"), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                        new OfficerPacket(id, !officer)));
                // Opens a Confirm over this screen. The leadership packet goes out only from its
                // confirm action.
                small(g, x + cw - 76, y, 76, Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.gui.faction.transfer_btn"), mx, my,
                    () -> f_96541_.m_91152_(new Confirm(this,
                        Component.m_237110_("alvidor.settlement.transfer_q", nm),
                        null, List.of(Confirm.Line.loss(
                            Component.m_237115_("alvidor.settlement.transfer_loss"))),
                        Component.m_237115_("alvidor.ui.no"),
                        Component.m_237115_("alvidor.gui.faction.transfer_btn"),
                        Ui.Kind.DANGER,
                        () -> KenshiPackets.CHANNEL.sendToServer(
                                new FactionTransferLeadershipPacket(id)))));
            }
            y += 16;
        }

        if (leader() && !packet.factionInviteCandidates.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.gui.faction.invite_add"), x, y + 2, 0xFFB0A088);
            y += 14;
            // Candidate buttons flow left to right, each as wide as its label plus 10. A button
            // that would pass x + cw starts a new row, 16 pixels lower. For example, with cx at x
            // + 200, a 90-wide button would reach x + 290, past x + 274, so it wraps.
            int cx = x;
            for (String c : packet.factionInviteCandidates) {
                Component lbl = Component.m_237113_("+ " + c);
                int bw = this.f_96547_.m_92852_(lbl) + 10;
                if (cx + bw > x + cw) { cx = x; y += 16; }
                small(g, cx, y, bw, Ui.Kind.NORMAL, lbl, mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(new FactionInvitePacket(c)));
                cx += bw + 3;
            }
            y += 18;
        }

        // Leaving is offered to everyone except a leader whose faction has no other members.
        if (!leader() || !packet.factionMembers.isEmpty()) {
            small(g, x, y, 100, Ui.Kind.DANGER,
                Component.m_237115_("alvidor.gui.faction.leave_btn"), mx, my,
                () -> f_96541_.m_91152_(new Confirm(this,
                    Component.m_237115_("alvidor.settlement.leave_q"), null,
                    List.of(Confirm.Line.loss(
                        Component.m_237115_("alvidor.settlement.leave_loss"))),
                    Component.m_237115_("alvidor.ui.no"),
                    Component.m_237115_("alvidor.gui.faction.leave_btn"), Ui.Kind.DANGER,
                    () -> KenshiPackets.CHANNEL.sendToServer(new FactionLeavePacket()))));
            y += 20;
        }

        if (!packet.incomingFactionInvites.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.settlement.invites"), x, y, 0xFFF2E8CC);
            y += 12;
            for (BeaconScreenOpenPacket.NamedId inv : packet.incomingFactionInvites) {
                Ui.textLit(g, Ui.fit(Component.m_237113_(inv.name()), cw - 110), x, y + 2, 0xFFE6DCC3);
                UUID id = inv.id();
                String nm = inv.name();
                // Accepting an invite first shows a Confirm listing what is lost. Declining sends
                // its packet at once.
                small(g, x + cw - 106, y, 52, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.ui.accept"),
                    mx, my, () -> f_96541_.m_91152_(new Confirm(this,
                        Component.m_237115_("alvidor.gui.faction.accept_title"),
                        null,
                        List.of(
                            Confirm.Line.loss(
                                Component.m_237110_("alvidor.gui.faction.accept_line1", nm)),
                            Confirm.Line.loss(
                                Component.m_237115_("alvidor.settlement.accept_loss"))),
                        Component.m_237115_("alvidor.ui.no"),
                        Component.m_237115_("alvidor.ui.accept"),
                        Ui.Kind.PRIMARY,
                        () -> KenshiPackets.CHANNEL.sendToServer(
                                new FactionInviteRespondPacket(id, true)))));
                small(g, x + cw - 52, y, 52, Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.ui.decline"), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(
                            new FactionInviteRespondPacket(id, false)));
                y += 16;
            }
            y += 4;
        }

        if (!packet.violators.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.settlement.violators"), x, y, 0xFFF2E8CC);
            y += 12;
            for (BeaconScreenOpenPacket.Violator v : packet.violators) {
                // Each row shows the name, a middle dot and the remaining jail time formatted by
                // Fmt.ticks.
                Ui.textLit(g, Ui.fit(Component.m_237113_(v.name()).m_130946_(" \u00b7 ")
                        .m_7220_(Fmt.ticks(v.jailTicks())), cw - 90),
                    x, y + 2, 0xFFE6DCC3);
                UUID id = v.id();
                small(g, x + cw - 86, y, 86, Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.settlement.pardon"), mx, my,
                    () -> KenshiPackets.CHANNEL.sendToServer(new PardonPacket(id)));
                y += 16;
            }
        }
        return y;
    }

    /**
     * Draws each small button and registers its action through the shared Hits, so it is cleared
     * and rebuilt with every frame.
     */
    private void small(GuiGraphics g, int x, int y, int bw, Ui.Kind k, Component label,
                       int mx, int my, Runnable act) {
        hits.button(g, x, y, bw, k, label, mx, my, act);
    }

    // =====================================================================
    // Input
    // =====================================================================

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Any x at or past the right panel's left edge counts, with no y check. Only the sign of
        // delta is used, moving 12 pixels per event. A positive delta lowers the offset, and
        // content() clamps it on the next frame.
        if (mx >= this.left + 7 + COL + 6) {
            rightScroll -= (int) Math.signum(delta) * 12;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (super.m_6375_(mx, my, button)) return true; // Widgets first.
        // Only button 0 reaches the hit areas registered by the last frame.
        if (button == 0 && hits.click(mx, my)) return true;
        return false;
    }
}
