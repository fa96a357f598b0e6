/*
 * Shows one captive, read from the record that CaptiveClient.open() returns, and sends captivity
 * requests to the server. build() reads that record once to add the action buttons, and each
 * blocked button carries the reason it is blocked. content() reads the same record again to draw
 * the header, a facts column, a body column and a hint strip. Both methods handle a null record:
 * build() adds nothing, and content() draws a waiting line. Clicks either send a request at once
 * or open a Prompt or Confirm screen, which sends the request when accepted.
 */
package com.alvidor.client.captivity;

import com.alvidor.captivity.CaptivityPacket;
import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Prompt;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** The captive card: identity and status, the facts, then the actions its
 *  state calls for. A holder can enslave, free, set a ransom or take a deal;
 *  anyone else gets the ransom button. */
public class CaptiveScreen extends KWindow {

    private static final int W = 420;
    private static final int H = 196;
    /**
     * Column width: two columns of 201 plus a 4 px gap come to 406, which equals pw (W minus 14),
     * so the body column ends on the header's right edge.
     */
    private static final int COL = 201;

    /**
     * Handed back when the window closes. It may be null.
     */
    private final @Nullable Screen parent;

    public CaptiveScreen(@Nullable Screen parent) {
        super(Component.m_237115_("alvidor.captive.title"), W, H);
        this.parent = parent;
    }

    /**
     * Makes the same call as onStatus, so an outside refresh and a status change rebuild the
     * window the same way.
     */
    public void refresh() { m_232761_(); }

    @Override protected void onStatus(boolean m) { m_232761_(); }

    @Override
    protected void build() {
        // With no record yet, no buttons are added, and content() shows the waiting text instead.
        CompoundTag r = CaptiveClient.open();
        if (r == null) return;

        UUID id = r.m_128342_("id");
        // Button row. content() puts the hint strip at top + 133 + 20 + 5, so both numbers must
        // change together.
        int by = top + 133;
        // Four holder buttons at steps of bw + 4 start at x, x + 102, x + 204 and x + 306. The
        // last ends at x + 404, inside the 406 px panel width.
        int bw = 98;
        int x = left + 7;
        String state = r.m_128461_("state");
        // Every state other than "carried" counts as caged, including "enslaved".
        boolean caged = !state.equals("carried");
        boolean enslaved = state.equals("enslaved");
        boolean may = r.m_128471_("may");
        int ransom = r.m_128451_("ransom");

        // The holder gets four buttons. Anyone else gets a single ransom button that is two
        // buttons wide.
        if (r.m_128471_("mine")) {
            // Holder.
            KButton slave = KButton.of(x, by, bw, false,
                    Component.m_237115_("alvidor.captive.enslave"), Ui.Kind.DANGER,
                    b -> confirmEnslave(id, r.m_128461_("name")));
            // Only the first failing check is shown: permission, then caged, then already
            // enslaved, then own land.
            if (!may) slave.disable(Component.m_237115_("alvidor.law.err.permission"));
            else if (!caged) slave.disable(Component.m_237115_("alvidor.captive.err.not_caged"));
            else if (enslaved) slave.disable(Component.m_237115_("alvidor.captive.err.already"));
            else if (!r.m_128471_("ownLand")) slave.disable(Component.m_237115_("alvidor.captive.err.not_own_land"));
            m_142416_(slave);

            KButton free = KButton.of(x + bw + 4, by, bw, Component.m_237115_("alvidor.captive.free"),
                    b -> send((KButton) b, () -> req(CaptivityPacket.Action.FREE, id, 0)));
            // Freeing needs only permission and a caged captive, so an enslaved captive can still
            // be freed.
            if (!may) free.disable(Component.m_237115_("alvidor.law.err.permission"));
            else if (!caged) free.disable(Component.m_237115_("alvidor.captive.err.not_caged"));
            m_142416_(free);

            // The prompt is prefilled with the current ransom, or left empty when the ransom is
            // zero or less.
            KButton price = KButton.of(x + 2 * (bw + 4), by, bw, Component.m_237115_("alvidor.captive.set_ransom"),
                    b -> Minecraft.m_91087_().m_91152_(new Prompt(this,
                            Component.m_237115_("alvidor.captive.set_ransom_q"),
                            ransom > 0 ? String.valueOf(ransom) : "", 5,
                            Component.m_237115_("alvidor.captive.set_ransom_ok"),
                            v -> {
                                int kats;
                                // Spaces are trimmed, so " 40 " sends 40. Text that does not
                                // parse, such as "" or "4o", sends 0 rather than nothing.
                                try { kats = Integer.parseInt(v.trim()); }
                                catch (NumberFormatException e) { kats = 0; }
                                req(CaptivityPacket.Action.SET_RANSOM, id, kats);
                            })));
            // Setting a ransom is blocked for an enslaved captive but not for one being carried.
            if (!may) price.disable(Component.m_237115_("alvidor.law.err.permission"));
            else if (enslaved) price.disable(Component.m_237115_("alvidor.captive.err.enslaved"));
            m_142416_(price);

            int offer = r.m_128451_("offer");
            String kind = r.m_128461_("offerKind");
            // The label key ends in the offer kind and carries the amount, and it is cut to fit bw
            // - 8 = 90 px. The same kind picks the confirm lines in confirmDeal.
            KButton deal = KButton.of(x + 3 * (bw + 4), by, bw,
                    Ui.fit(offer > 0
                            ? Component.m_237110_("alvidor.captive.deal." + kind, Fmt.kats(offer))
                            : Component.m_237115_("alvidor.captive.deal"), bw - 8),
                    b -> confirmDeal(id, r.m_128461_("name"), kind, offer, r.m_128461_("offerBy")));
            // Without an offer (offer 0 or less) the button stays visible but disabled.
            if (!may) deal.disable(Component.m_237115_("alvidor.law.err.permission"));
            else if (offer <= 0) deal.disable(Component.m_237115_("alvidor.captive.err.no_offer"));
            m_142416_(deal);
        } else {
            KButton pay = KButton.of(x, by, 2 * bw + 4, false,
                    Component.m_237110_("alvidor.captive.pay_ransom", Fmt.kats(ransom)), Ui.Kind.PRIMARY,
                    b -> send((KButton) b, () -> req(CaptivityPacket.Action.RANSOM, id, 0)));
            // The button is disabled whenever the ransom is zero or less. The reason shown says
            // whether the captive is enslaved or simply has no ransom.
            if (ransom <= 0) pay.disable(Component.m_237115_(enslaved
                    ? "alvidor.captive.err.enslaved" : "alvidor.captive.err.no_ransom"));
            m_142416_(pay);
        }
    }

    /** The consequence card shown before the enslave request is sent. */
    private void confirmEnslave(UUID id, String name) {
        // Shown in this order: three losses with one gain third.
        List<Confirm.Line> lines = List.of(
                Confirm.Line.loss(Component.m_237115_("alvidor.captive.enslave_l1")),
                Confirm.Line.loss(Component.m_237115_("alvidor.captive.enslave_l2")),
                Confirm.Line.gain(Component.m_237115_("alvidor.captive.enslave_l3")),
                Confirm.Line.loss(Component.m_237115_("alvidor.captive.enslave_l4")));
        Minecraft.m_91087_().m_91152_(new Confirm(this,
                Component.m_237110_("alvidor.captive.enslave_q", name), null, lines,
                Component.m_237115_("alvidor.ui.cancel"),
                Component.m_237115_("alvidor.captive.enslave"), Ui.Kind.DANGER,
                () -> req(CaptivityPacket.Action.ENSLAVE, id, 0)));
    }

    /** What the deal pays and what it costs, by the kind of buyer. */
    private void confirmDeal(UUID id, String name, String kind, int kats, String by) {
        // Only "slavers" gets the loss lines and the danger style. Every other kind gets the gain
        // and home lines with the primary style.
        List<Confirm.Line> lines = kind.equals("slavers") ? List.of(
                Confirm.Line.gain(Component.m_237110_("alvidor.captive.deal_l_kats", Fmt.kats(kats), by)),
                Confirm.Line.loss(Component.m_237115_("alvidor.captive.deal_l_gone")),
                Confirm.Line.loss(Component.m_237115_("alvidor.captive.deal_l_anti"))
        ) : List.of(
                Confirm.Line.gain(Component.m_237110_("alvidor.captive.deal_l_kats", Fmt.kats(kats), by)),
                Confirm.Line.gain(Component.m_237115_("alvidor.captive.deal_l_trust")),
                Confirm.Line.loss(Component.m_237115_("alvidor.captive.deal_l_home"))
        );
        Minecraft.m_91087_().m_91152_(new Confirm(this,
                Component.m_237110_("alvidor.captive.deal_q." + kind, name), null, lines,
                Component.m_237115_("alvidor.ui.cancel"),
                Component.m_237115_("alvidor.captive.deal_ok"),
                kind.equals("slavers") ? Ui.Kind.DANGER : Ui.Kind.PRIMARY,
                () -> req(CaptivityPacket.Action.DEAL, id, 0)));
    }

    /**
     * Only SET_RANSOM uses value. Every other action passes 0.
     */
    private static void req(CaptivityPacket.Action action, UUID id, int value) {
        KenshiPackets.CHANNEL.sendToServer(new CaptivityPacket.Request(action, id, value));
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float ft) {
        CompoundTag r = CaptiveClient.open();
        // Drawn every frame until the record arrives. The buttons come only once build() runs
        // again with a record.
        if (r == null) {
            Ui.text(g, Component.m_237115_("alvidor.ui.waiting"), left + 7, top + 20, 0xFFC4B698);
            return;
        }
        int x = left + 7;
        int y = top + 17;
        // Panel width 420 - 14 = 406, used by the header and the hint strip.
        int pw = W - 14;

        // Head: the name, side and reason, and the state.
        Ui.dark(g, x, y, pw, 34);
        Ui.textLit(g, Component.m_237113_(r.m_128461_("name")), x + 5, y + 4, 0xFFE6DCC3);
        Ui.textLit(g, Ui.fit(Component.m_237113_(r.m_128461_("side"))
                        .m_130946_(" · ").m_7220_(Component.m_237115_(
                                "alvidor.captive.reason." + r.m_128461_("reason"))), pw - 10),
                x + 5, y + 15, 0xFFB0A088);
        Component stateLine = stateText(r);
        // Right-aligned at x + 401, five pixels inside the header's right edge. The state is drawn
        // red when enslaved and yellow otherwise.
        Ui.textRight(g, stateLine, x + W - 14 - 5, y + 4,
                r.m_128461_("state").equals("enslaved") ? 0xFFE06A52 : 0xFFBEB840, true);
        // Moves y below the 34 px header plus a 4 px gap.
        y += 34 + 4;

        // Facts and the body, two columns.
        int rows = 5;
        // Five rows at 11 px each plus 6 px padding gives 61 px. The kv rows sit at lineY + 0, 11,
        // 22, 33 and 44.
        int ch = 6 + rows * 11;
        Ui.dark(g, x, y, COL, ch);
        int kx = x + 5;
        int kw = COL - 10;
        int lineY = y + 4;
        kv(g, kx, lineY, kw, "where", where(r));
        kv(g, kx, lineY + 11, kw, "held", Fmt.ticks(r.m_128454_("held")));
        long jail = r.m_128454_("jail");
        // An enslaved captive shows a term of forever whatever the jail value is. Otherwise a
        // positive jail time shows as ticks, and zero shows as no term.
        kv(g, kx, lineY + 22, kw, "term", r.m_128461_("state").equals("enslaved")
                ? Component.m_237115_("alvidor.captive.term_forever")
                : jail > 0 ? Fmt.ticks(jail) : Component.m_237115_("alvidor.captive.term_none"));
        int ransom = r.m_128451_("ransom");
        kv(g, kx, lineY + 33, kw, "ransom", ransom > 0 ? Fmt.kats(ransom) : Component.m_237115_("alvidor.captive.no"));
        kv(g, kx, lineY + 44, kw, "shackles", Component.m_237115_(r.m_128471_("shackled")
                ? "alvidor.captive.yes" : "alvidor.captive.no"));

        int rx = x + COL + 4;
        Ui.dark(g, rx, y, COL, ch);
        // The food key decides whether the body column shows needs. Without it, a text line is
        // shown instead.
        if (r.m_128441_("food")) {
            boolean hungry = r.m_128471_("hungry");
            Ui.kv(g, rx + 5, lineY, kw,
                    Component.m_237115_("alvidor.captive.k.food"),
                    Component.m_237115_(hungry ? "alvidor.captive.hungry" : "alvidor.captive.fed"),
                    0xFFB0A088, hungry ? 0xFFBEB840 : 0xFFA8B774, false);
            // Food is read on a scale of 100 and clamped, so 50 fills half the bar and 150 fills
            // all of it.
            Ui.bar(g, rx + 5, lineY + 10, kw, 5, Math.min(1f, r.m_128457_("food") / 100f),
                    hungry ? 0xFFBEB840 : 0xFFA8B774);
            // hp is read as a fraction, so 0.75 rounds to "75%" and is drawn directly as the bar
            // fill.
            Ui.kv(g, rx + 5, lineY + 19, kw,
                    Component.m_237115_("alvidor.captive.k.hp"),
                    Component.m_237113_(Math.round(r.m_128457_("hp") * 100) + "%"),
                    0xFFB0A088, 0xFFE6DCC3, false);
            Ui.bar(g, rx + 5, lineY + 29, kw, 5, r.m_128457_("hp"), 0xFFE06A52);
            Ui.para(g, Component.m_237115_("alvidor.captive.care_hint"),
                    rx + 5, lineY + 38, kw, 0xFFB0A088, false);
        } else {
            // With no body data, the text depends only on whether the captive is being carried.
            Ui.para(g, Component.m_237115_(r.m_128461_("state").equals("carried")
                            ? "alvidor.captive.body_away" : "alvidor.captive.body_player"),
                    rx + 5, lineY, kw, 0xFFB0A088, false);
        }

        // Hint strip sits just below the button row.
        int hy = top + 133 + 20 + 5;
        // The hint line changes with whether this player is the holder.
        boolean mine = r.m_128471_("mine");
        Ui.para(g, Component.m_237115_(mine
                        ? "alvidor.captive.hint_holder" : "alvidor.captive.hint_own"),
                x, hy, pw, 0xFFC4B698, false);
    }

    /**
     * The label comes from the "alvidor.captive.k." key plus k. The value is cut to w - 50, which
     * is 141 px here, leaving 50 px for the label.
     */
    private static void kv(GuiGraphics g, int x, int y, int w, String k, Component v) {
        Ui.kv(g, x, y, w, Component.m_237115_("alvidor.captive.k." + k),
                Ui.fit(v, w - 50), 0xFFB0A088, 0xFFE6DCC3, false);
    }

    public static Component stateText(CompoundTag r) {
        // A pending free order overrides the state text, whatever the state is.
        if (r.m_128471_("freeOrder"))
            return Component.m_237115_("alvidor.captive.state.freed");
        return Component.m_237115_("alvidor.captive.state." + r.m_128461_("state"));
    }

    /**
     * Checked in order: carried, camp, cage without a position, then cage with a position.
     */
    private static Component where(CompoundTag r) {
        if (r.m_128461_("state").equals("carried"))
            return Component.m_237110_("alvidor.captive.where_carried", r.m_128461_("carrier"));
        if (r.m_128471_("camp"))
            return Component.m_237110_("alvidor.captive.where_camp", r.m_128461_("holder"));
        if (!r.m_128441_("cage"))
            return Component.m_237110_("alvidor.captive.where_cage", r.m_128461_("holder"));
        // The cage is stored as a packed long and unpacked here. Only its x and z are shown.
        BlockPos cage = BlockPos.m_122022_(r.m_128454_("cage"));
        return Component.m_237110_("alvidor.captive.where_cage_at", r.m_128461_("holder"), cage.m_123341_(), cage.m_123343_());
    }

    @Override
    public void m_7379_() {
        // The stored parent goes back to the client even when it is null.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
