/*
 * Draws the convoy planning window from one server-supplied CompoundTag and recomputes every
 * figure each frame in content: cargo, crew, road danger, fees, expected net and up-front cost.
 * The crew set and the pass, insure and repeat toggles are static, so they survive reopening the
 * screen. Buttons registered in hits each frame change that state, and the next frame redraws from
 * it. send packs the crew and toggles into a convoy request. Removing the screen sends a cancel
 * request, and closing it opens the trade tab. A tag kind of HOME switches to bringing goods home:
 * it forces passage and insurance off and hides the road section.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Ui;
import com.alvidor.factions.FactionId;
import com.alvidor.network.KenshiPackets;
import com.alvidor.trade.AmbushModel;
import com.alvidor.trade.Forecast;
import com.alvidor.trade.TradePacket;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Sending a caravan. Shows what is about to leave — selling earns, buying
 * costs, and the road between — along with the crew, the fees, the expected
 * net and what has to be paid up front.
 */
public class ConvoyScreen extends KWindow {

    private static final int W = 440, H = 342;

    /** Who is riding is remembered between openings of the screen. */
    private static final Set<UUID> crew = new LinkedHashSet<>();
    /**
     * These toggles are static, so every ConvoyScreen shares them. In HOME mode content resets
     * pass and insure to false on every frame.
     */
    private static boolean pass = false, insure = false, repeat = false;

    private final CompoundTag t;
    private final Hits hits = new Hits();

    public ConvoyScreen(CompoundTag t) {
        super(Component.m_237110_("alvidor.trade.convoy.title", t.m_128461_("city")),
                W, H);
        this.t = t;
    }

    @Override protected void build() {}

    /**
     * Head count of the chosen crew. It sums "n" over selected squads that are not flagged "out",
     * so a squad that has gone out counts zero while it stays in crew. For example, with A (n=3)
     * and B (n=2, out) both chosen, the result is 3.
     */
    private int people() {
        int n = 0;
        for (Tag tag : t.m_128437_("squads", 10)) {
            CompoundTag s = (CompoundTag) tag;
            if (crew.contains(s.m_128342_("id")) && !s.m_128471_("out")) n += s.m_128451_("n");
        }
        return n;
    }

    /** Power of the chosen crew, falling back to head count where a squad has none. */
    private double power() {
        double n = 0;
        for (Tag tag : t.m_128437_("squads", 10)) {
            CompoundTag s = (CompoundTag) tag;
            if (!crew.contains(s.m_128342_("id")) || s.m_128471_("out")) continue;
            // A squad with no "power" key counts its head count instead, so a squad with n=4 and
            // no power adds 4.
            n += s.m_128441_("power") ? s.m_128459_("power") : s.m_128451_("n");
        }
        return n;
    }

    private boolean home() { return "HOME".equals(t.m_128461_("kind")); }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        int x0 = left + 8, cw = w - 16, y = top + 22;
        int perPerson = t.m_128451_("perPerson");
        int people = people();
        // Cargo capacity is people times the per-person allowance. For example, 3 people with
        // perPerson 4 give 12 slots.
        int slots = people * perPerson;
        long sell = t.m_128454_("sellValue");
        long buy = t.m_128454_("buyCost");
        long treasury = t.m_128454_("treasury");
        int sellStacks = t.m_128451_("sellStacks");
        int buyCells = t.m_128451_("buyCells");
        double danger = t.m_128459_("danger");
        double rate = t.m_128459_("passRate");
        double irate = t.m_128459_("insureRate");

        if (home()) {
            // Bringing goods home: no passage or insurance.
            pass = false;
            insure = false;
        }
        // Passage is charged only when it is on and the road has any danger. ceil charges a part
        // kat in full: rate 0.05 on sell 1010 gives 50.5, which becomes 51.
        long passCost = pass && danger > 0
                ? (long) Math.ceil(rate * sell) : 0;
        // Insurance is a rate on the sell value only, so a convoy that only buys pays nothing for
        // it.
        long insureCost = insure && sell > 0
                ? (long) Math.ceil(irate * sell) : 0;
        long fees = passCost + insureCost;

        // ---- what leaves the village, in plain figures ----
        Ui.dark(g, x0, y, cw, home() ? 30 : 42);
        if (home()) {
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.home",
                    t.m_128451_("homeGoods"), t.m_128451_("homeKats")), x0 + 6, y + 5, 0xFFE6DCC3);
            Ui.textLit(g, Component.m_237115_("alvidor.trade.convoy.home_note"),
                    x0 + 6, y + 17, 0xFFB0A088);
            y += 36;
        } else {
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.sell",
                    sellStacks, Fmt.kats(sell)), x0 + 6, y + 5,
                    sellStacks > 0 ? 0xFFA8B774 : 0xFFB0A088);
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.buy",
                    buyCells, Fmt.kats(buy)), x0 + 6, y + 17,
                    buyCells > 0 ? 0xFFA8B774 : 0xFFB0A088);
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.time",
                    t.m_128451_("eta")), x0 + 6, y + 29, 0xFFB0A088);
            y += 48;
        }

        // ---- crew: who walks with it ----
        Ui.textLit(g, Component.m_237115_("alvidor.trade.crew"), x0 + 2, y, 0xFFF2E8CC);
        y += 12;
        int x = x0;
        ListTag squads = t.m_128437_("squads", 10);
        for (Tag tag : squads) {
            CompoundTag s = (CompoundTag) tag;
            UUID id = s.m_128342_("id");
            boolean out = s.m_128471_("out");
            boolean on = crew.contains(id) && !out;
            // Each crew button is 126 wide plus a 4 pixel gap. When the next one would pass the
            // panel's right edge, it wraps to a new row 17 pixels down.
            if (x + 130 > x0 + cw) { x = x0; y += 17; }
            hits.button(g, x, y, 126, on ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL,
                    Ui.fit(Component.m_237113_(s.m_128461_("name") + " (" + s.m_128451_("n") + ")"), 118),
                    mx, my, out, () -> {
                        // Toggles membership: remove returns false when the id was absent, and
                        // then it is added. Squads flagged out are drawn disabled, so they cannot
                        // be toggled.
                        if (!crew.remove(id)) crew.add(id);
                    });
            x += 130;
        }
        if (squads.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.trade.no_squads"), x0, y + 4, 0xFFB0A088);
        }
        // Moves past the last row of crew buttons, or past the no-squads note.
        y += 20;
        y += 4;

        // ---- the road between, and what to do about it ----
        if (!home()) {
            // Lure grows with the larger of the sell and buy values. Passage halves the danger
            // before lure multiplies it.
            double lure = AmbushModel.lure(Math.max(sell, buy));
            double eff = danger * (pass ? 0.5 : 1.0) * lure;
            double power = power();
            double chance = AmbushModel.chance(eff, power, t.m_128459_("threshold"), t.m_128459_("cap"));
            int guardPct = (int) Math.round(AmbushModel.protection(power, t.m_128459_("threshold")) * 100);
            // The danger bands are: at or below 0 is safe, below 0.15 calm, below 0.35 uneasy, and
            // anything else danger. The text colour below uses the same cut-offs.
            String lvl = danger <= 0 ? "safe" : danger < 0.15 ? "calm"
                    : danger < 0.35 ? "uneasy" : "danger";
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.road",
                    Component.m_237115_("alvidor.trade.road." + lvl),
                    (int) Math.round(danger * 100)), x0 + 2, y,
                    danger < 0.15 ? 0xFFA8B774 : danger < 0.35 ? 0xFFBEB840 : 0xFFE06A52);
            String why = "";
            // Builds a comma-joined list of "reason pct%". A "land" reason shows the faction's
            // display name in place of its raw argument.
            for (Tag tag : t.m_128437_("reasons", 10)) {
                CompoundTag r = (CompoundTag) tag;
                if (!why.isEmpty()) why += ", ";
                why += Component.m_237110_("alvidor.trade.reason." + r.m_128461_("key"),
                        r.m_128461_("key").equals("land")
                                ? FactionId
                                        .fromString(r.m_128461_("arg")).displayName()
                                : r.m_128461_("arg")).getString() + " " + r.m_128451_("pct") + "%";
            }
            // Lure above 1.01 is added as a percentage, so a lure of 1.25 reads as 25.
            if (lure > 1.01) why += (why.isEmpty() ? "" : ", ")
                    + Component.m_237110_("alvidor.trade.convoy.lure",
                            (int) Math.round((lure - 1) * 100)).getString();
            if (!why.isEmpty()) Ui.textLit(g, Ui.fit(Component.m_237113_(why), cw - 200),
                    x0 + 196, y, 0xFFB0A088);
            y += 12;
            Ui.textLit(g, Component.m_237110_(
                    t.m_128471_("ambushOn") ? "alvidor.trade.convoy.chance"
                            : "alvidor.trade.convoy.chance_off",
                    (int) Math.round(chance * 100), (int) Math.round(eff * 100), guardPct),
                    x0 + 2, y, chance < 0.1 ? 0xFFE6DCC3 : 0xFFBEB840);
            y += 14;
            hits.button(g, x0, y, 170, pass ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL,
                    Component.m_237110_("alvidor.trade.convoy.pass",
                            Fmt.kats(passCost > 0 ? passCost : (long) Math.ceil(rate * sell))),
                    mx, my, danger <= 0, () -> pass = !pass);
            hits.button(g, x0 + 176, y, 170, insure ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL,
                    Component.m_237110_("alvidor.trade.convoy.insure",
                            Fmt.kats(insureCost > 0 ? insureCost : (long) Math.ceil(irate * sell))),
                    mx, my, sell <= 0, () -> insure = !insure);
            y += 20;
            boolean canRepeat = t.m_128451_("routesFree") > 0;
            // Repeat lights up only while a route slot is free. send checks routesFree again
            // before it asks for a repeat.
            hits.button(g, x0, y, 170, repeat && canRepeat ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL,
                    Component.m_237115_("alvidor.trade.convoy.repeat"), mx, my,
                    !canRepeat, () -> repeat = !repeat);
            if (!canRepeat)
                Ui.textLit(g, Component.m_237115_("alvidor.trade.convoy.repeat_locked"),
                        x0 + 176, y + 4, 0xFFB0A088);
            y += 20;
        }

        // ---- capacity and cost, stated as numbers ----
        int need = home() ? 0 : Math.max(sellStacks, buyCells);
        boolean fits = home() || need <= slots;
        Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.slots",
                home() ? slots : need, slots, people), x0 + 2, y,
                fits ? 0xFFE6DCC3 : 0xFFE06A52);
        y += 12;
        long upfront = Forecast.upfront(buy, sell, fees);
        long net = Forecast.net(sell, buy, fees, false);
        // Expected net subtracts an expected ambush loss of 2 × chance × lossCap × sell, which is
        // zero when insured. For example, chance 0.1, lossCap 0.5 and sell 1000 take off 100. The
        // chance is recomputed because the road section's locals are out of scope here.
        if (!home() && t.m_128471_("ambushOn")) {
            double eff = danger * (pass ? 0.5 : 1.0)
                    * AmbushModel.lure(Math.max(sell, buy));
            double ch = AmbushModel.chance(eff, power(), t.m_128459_("threshold"), t.m_128459_("cap"));
            net -= Math.round(2 * ch * t.m_128459_("lossCap") * (insure ? 0 : sell));
        }
        if (!home()) {
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.net", Fmt.kats(net)),
                    x0 + 2, y, net >= 0 ? 0xFFA8B774 : 0xFFBEB840);
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.upfront",
                    Fmt.kats(upfront), Fmt.kats(treasury)), x0 + 200, y,
                    upfront <= treasury ? 0xFFE6DCC3 : 0xFFBEB840);
            y += 12;
            Ui.textLit(g, Component.m_237115_("alvidor.trade.convoy.price_note"),
                    x0 + 2, y, 0xFFB0A088);
        } else {
            // In HOME mode both toggles were forced off above, so fees is zero and this line
            // compares nothing with the treasury.
            Ui.textLit(g, Component.m_237110_("alvidor.trade.convoy.upfront",
                    Fmt.kats(fees), Fmt.kats(treasury)), x0 + 2, y,
                    fees <= treasury ? 0xFFE6DCC3 : 0xFFBEB840);
        }
        y += 16;

        // ---- send ----
        Component why = null;
        // The first failing check decides the message, in this order: no people, too big, short of
        // funds, too many active convoys. A too-big cargo reports the excess, so need 14 against
        // 12 slots shows 2. Any message disables both send buttons.
        if (people <= 0) why = Component.m_237115_("alvidor.trade.err.no_people");
        else if (!fits) why = Component.m_237110_("alvidor.trade.convoy.too_big",
                need - slots);
        else if (upfront > treasury) why = Component.m_237110_("alvidor.trade.short",
                Fmt.kats(upfront), Fmt.kats(treasury));
        else if (t.m_128451_("active") >= t.m_128451_("maxActive")) why = Component.m_237115_("alvidor.trade.err.busy");
        int by = top + H - 24;
        hits.button(g, x0, by, 150, Ui.Kind.PRIMARY,
                Component.m_237115_("alvidor.trade.convoy.send"), mx, my, why != null,
                () -> send(false));
        // A gift is possible only for an away convoy that sells something and buys nothing.
        boolean canGift = !home() && sellStacks > 0 && buyCells == 0;
        hits.button(g, x0 + 156, by, 100, Ui.Kind.NORMAL,
                Component.m_237115_("alvidor.trade.kind.GIFT"), mx, my,
                why != null || !canGift, () -> send(true));
        hits.button(g, x0 + cw - 90, by, 90, Ui.Kind.NORMAL,
                Component.m_237115_("alvidor.gui.cancel"), mx, my, false, this::m_7379_);
        if (why != null) Ui.textLit(g, Ui.fit(why, cw - 260), x0 + 262, by + 4, 0xFFBEB840);
    }

    /**
     * Sends the whole crew set as it stands. Repeat is passed only for a non-gift, non-home convoy
     * while a route slot is free.
     */
    private void send(boolean gift) {
        KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.convoy(
                new ArrayList<>(crew), gift, pass, insure,
                repeat && !gift && !home() && t.m_128451_("routesFree") > 0));
    }

    @Override
    public void m_7861_() {
        // Tell the server this convoy is no longer being planned.
        KenshiPackets.CHANNEL.sendToServer(
                new TradePacket.Request(
                        TradePacket.Action.CONVOY_CANCEL));
        super.m_7861_();
    }

    /** Esc goes back to the trade tab, not to the world. */
    @Override
    public void m_7379_() {
        // Closes first, then opens a fresh TradeTabScreen if the client instance is present.
        super.m_7379_();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TradeTabScreen());
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first. Only the left button (0) reaches the per-frame hit areas.
        if (super.m_6375_(mx, my, button)) return true;
        return button == 0 && hits.click(mx, my);
    }
}
