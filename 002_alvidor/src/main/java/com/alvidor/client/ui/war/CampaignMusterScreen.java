/*
 * Runs the client side of a campaign muster: a container window that lists the squads from a
 * server-built view, lets the player toggle squads, pick an intent (except for intercepts) and a
 * stance, and shows cargo slots and travel time. Each frame the background pass redraws the list
 * and rebuilds the clickable row areas that mouse clicks are then tested against. Each tick drops
 * picks that are no longer valid and enables or disables the dispatch button to match. Dispatch
 * opens a confirmation screen, and accepting it sends the frozen picks to the server; a refusal
 * comes back through the static reply hook.
 */
package com.alvidor.client.ui.war;

import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KContainerScreen;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.war.Campaign;
import com.alvidor.war.muster.MusterDispatchPacket;
import com.alvidor.war.muster.MusterMenu;
import com.alvidor.war.muster.MusterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The muster for one campaign, read from a server view. Left: the pickable squads. Right: the stance
 *  choice and the cargo. Pick squads, choose intent and stance, then Dispatch. */
public class CampaignMusterScreen extends KContainerScreen<MusterMenu> {
    /**
     * Prefix for every translation key built in this screen.
     */
    private static final String K = "alvidor.war.muster.";
    /**
     * Height in pixels of one squad row; rows are laid out one pixel apart, so each takes ROW + 1.
     */
    private static final int ROW = 24;
    /**
     * Game ticks in one minute at 20 ticks per second.
     */
    private static final double TICKS_PER_MIN = 1200.0;

    // The open muster, so a server refusal can be shown on it.
    private static WeakReference<CampaignMusterScreen> current = new WeakReference<>(null);

    private final MusterView view;
    /**
     * Insertion order is kept, so the squads go to the server in the order they were picked.
     */
    private final Set<UUID> picked = new LinkedHashSet<>();
    /**
     * Clickable row areas, cleared and refilled on every draw of the list.
     */
    private final Hits hits = new Hits();

    private Campaign.Intent intent = Campaign.Intent.LOOT;
    private Campaign.Stance stance = Campaign.Stance.RESOLUTE;
    /**
     * Scroll offset in pixels and full list height from the last draw; scroll is clamped against
     * that height on the next draw.
     */
    private int scroll, total;

    /**
     * Message shown left of the dispatch button; statusBad draws it in the warning colour.
     */
    @Nullable private Component status;
    private boolean statusBad;
    private KButton send;
    private static final int BTN_W = 120;

    public CampaignMusterScreen(MusterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 398, 282);
        // With no view on the menu, an empty view of the menu's kind stands in, so the screen
        // draws a "no squads" list instead of failing.
        this.view = menu.view != null ? menu.view : new MusterView(menu.kind(), "", 0, "", "", List.of());
        current = new WeakReference<>(this);
    }

    /** Shows a server refusal on the open muster, if the player is still in it. */
    public static void reply(Component text) {
        CampaignMusterScreen s = current.get();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // The message is dropped unless the player's open container is still this screen's menu,
        // so a closed or replaced muster is never changed.
        if (s == null || p == null || p.f_36096_ != s.f_97732_) return;
        s.status = text;
        s.statusBad = true;
        // Lets the button leave its waiting state so the player can try again.
        if (s.send != null) s.send.waiting(false);
    }

    // Rows below the squad list.
    private int bottomY() { return f_97736_ + 157 + 18 + 6; }
    private int choiceY() { return bottomY() + 13; }
    private int btnY() { return f_97736_ + f_97727_ - 7 - 20; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the window vertically but keeps it at least 4 pixels from the top; with a
        // 240-pixel screen and a 282-pixel window, (240 - 282) / 2 = -21 becomes 4.
        f_97736_ = Math.max(4, (f_96544_ - f_97727_) / 2);

        int x = f_97735_ + 7, cx = f_97735_ + 229, cw = f_97726_ - 229 - 7;

        // An intercept has no intent to choose.
        if (!intercept()) m_142416_(new KChoice(x, choiceY(), 216,
                List.of(Component.m_237115_("alvidor.gui.raid.intent_sack"),
                        Component.m_237115_("alvidor.gui.raid.intent_capture")),
                () -> intent == Campaign.Intent.CAPTURE ? 1 : 0, this::pickIntent));

        // The choice index is used directly as the stance ordinal, so these labels must stay in
        // the order of Campaign.Stance's values.
        m_142416_(new KChoice(cx, choiceY(), cw,
                List.of(Component.m_237115_(K + "stance.careful"),
                        Component.m_237115_(K + "stance.resolute"),
                        Component.m_237115_(K + "stance.end")),
                () -> stance.ordinal(), i -> stance = Campaign.Stance.values()[i]));

        // The dispatch button sits on the bottom right, 7 pixels inside the window edge.
        send = m_142416_(KButton.primary(f_97735_ + f_97726_ - 7 - BTN_W, btnY(), BTN_W,
                Component.m_237115_("alvidor.gui.raid.dispatch"), b -> confirm()));
    }

    private boolean intercept() { return view.kind() == Campaign.Kind.INTERCEPT; }

    /**
     * Index 1 is capture; if the view blocks capture the intent stays as it was and the reason is
     * shown instead.
     */
    private void pickIntent(int i) {
        if (i == 1 && view.captureBlocked()) {
            Sounds.deny();
            status = Component.m_237110_(view.captureKey(), Names.of(view.target()));
            statusBad = true;
            return;
        }
        intent = i == 1 ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT;
    }

    /**
     * Only squads still in the view count; a picked id missing from the view adds nothing.
     */
    private int fighters() {
        int n = 0;
        for (MusterView.SquadRow r : view.squads()) if (picked.contains(r.id())) n += r.fighters();
        return n;
    }

    /**
     * Only the first 27 slots of the menu are counted as cargo.
     */
    private int cargoStacks() {
        int n = 0;
        for (int i = 0; i < 27; i++) if (f_97732_.f_38839_.get(i).m_6657_()) n++;
        return n;
    }

    /** Travel time in minutes for the target's distance. */
    private int minutes() { return (int) Math.ceil(view.distance() / 0.12 / TICKS_PER_MIN); }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Drop picks for squads that are gone or no longer fit.
        picked.removeIf(id -> view.squads().stream().noneMatch(r -> r.id().equals(id) && r.fit()));
        boolean none = picked.isEmpty();
        // Runs only when the active flag disagrees with the picks: with none picked it disables
        // with the no-troops reason, otherwise it passes null.
        if (none == send.f_93623_) send.disable(none ? Component.m_237115_("alvidor.war.refuse.no_troops") : null);
    }

    private void confirm() {
        int n = fighters();
        String target = Names.of(view.target());

        List<Confirm.Line> lines = new ArrayList<>();
        lines.add(Confirm.Line.loss(Component.m_237110_(K + "c.fighters", n)));
        // Cargo and war lines are added only when there is cargo or a non-empty war name.
        if (cargoStacks() > 0) lines.add(Confirm.Line.loss(Component.m_237110_(K + "c.cargo", cargoStacks())));
        lines.add(Confirm.Line.loss(stanceText()));
        if (!view.war().isEmpty()) lines.add(Confirm.Line.loss(Component.m_237110_(K + "c.war", view.war())));
        // The outcome key is chosen in order: intercept first, then capture, otherwise loot.
        lines.add(Confirm.Line.gain(Component.m_237110_(
                intercept() ? K + "c.intercept" : intent == Campaign.Intent.CAPTURE ? K + "c.capture" : K + "c.loot", target)));

        // Picks, intent and stance are copied now so the packet carries exactly what the
        // confirmation listed.
        List<UUID> squads = List.copyOf(picked);
        Campaign.Intent in = intent;
        Campaign.Stance st = stance;

        f_96541_.m_91152_(new Confirm(this,
                Component.m_237110_(intercept() ? K + "c.title_intercept" : K + "c.title", target),
                Component.m_237110_(K + "c.intro", minutes()),
                lines,
                Component.m_237115_("alvidor.ui.no"),
                Component.m_237115_("alvidor.gui.raid.dispatch"),
                Ui.Kind.DANGER, () -> {
            // Shown until the server answers; a refusal replaces it through reply.
            status = Component.m_237115_(K + "sending");
            statusBad = false;
            send.waiting(true);
            KenshiPackets.CHANNEL.sendToServer(new MusterDispatchPacket(squads, in, st));
        }));
    }

    private Component stanceText() {
        if (stance == Campaign.Stance.TO_THE_END) return Component.m_237115_(K + "stance.end.note");
        // The break point becomes a whole percentage; a breakAt of 0.35 gives 35.
        return Component.m_237110_(K + "stance.note", Math.round(stance.breakAt * 100.0));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x0 = f_97735_, y0 = f_97736_;
        Ui.window(g, x0, y0, f_97726_, f_97727_);
        Ui.title(g, x0, y0, f_96539_);
        Ui.text(g, Component.m_237115_(K + "squads"), x0 + 7, y0 + 19, 0xFFF2E8CC);
        Ui.text(g, Component.m_237115_(K + "train"), x0 + 229, y0 + 19, 0xFFF2E8CC);

        squads(g, mx, my);

        for (Slot s : f_97732_.f_38839_) {
            // Each slot frame is drawn one pixel outside the 16-pixel slot and highlighted while
            // hovered.
            Ui.slot(g, x0 + s.f_40220_ - 1, y0 + s.f_40221_ - 1, m_6774_(s.f_40220_, s.f_40221_, 16, 16, mx, my));
        }

        int cx = x0 + 229, cw = f_97726_ - 229 - 7;
        Ui.text(g, Component.m_237115_("alvidor.character.with_you"), cx, y0 + 99 - 11, 0xFFF2E8CC);
        int by = bottomY();
        String dist = I18n.m_118938_("alvidor.raid.distance", view.distance() / 100 * 100);
        // Travel time is shown only once some fighters are picked; otherwise the idle variant of
        // the key shows target and distance alone.
        Component road = fighters() > 0
                ? Component.m_237110_(intercept() ? K + "road_intercept" : K + "road",
                        Names.of(view.target()), dist, minutes())
                : Component.m_237110_((intercept() ? K + "road_intercept" : K + "road") + ".idle",
                        Names.of(view.target()), dist);
        Ui.text(g, Ui.fit(road, f_97726_ - 14), x0 + 7, by, 0xFFF2E8CC);

        // Notes start below the choice row: 14 pixels of choice height plus a 4-pixel gap.
        int ny = choiceY() + 14 + 4;
        if (view.captureBlocked() && !intercept()) Ui.para(g,
                Component.m_237110_(view.captureKey(), Names.of(view.target())), x0 + 7, ny, 216, 0xFFC4B698, false);
        Ui.para(g, stanceText(), cx, ny, cw, 0xFFC4B698, false);

        // The status is cut to fit the width left of the dispatch button.
        if (status != null) Ui.text(g, Ui.fit(status, f_97726_ - 14 - BTN_W - 4), x0 + 7, btnY() + 6,
                statusBad ? 0xFFE8745C : 0xFFC4B698);
    }

    private void squads(GuiGraphics g, int mx, int my) {
        hits.clear();
        int x = f_97735_ + 7, y = f_97736_ + 30, lw = 216, lh = 145;
        Ui.dark(g, x, y, lw, lh);

        if (view.squads().isEmpty()) {
            Ui.para(g, Component.m_237115_(K + "no_squads"), x + 5, y + 5, lw - 10, 0xFFB0A088, false);
            return;
        }

        int vh = lh - 2;
        // Uses the height from the previous draw; with 8 rows, total is 200 and vh is 143, so
        // scroll is held between 0 and 57.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - vh)));
        // Drawing and hit areas are both limited to the visible list area, so rows scrolled out of
        // view are neither drawn nor clickable.
        g.m_280588_(x + 1, y + 1, x + lw - 1, y + 1 + vh);
        hits.clip(x + 1, y + 1, lw - 2, vh);
        int ry = y + 1 - scroll;
        for (MusterView.SquadRow r : view.squads()) {
            // Six pixels are kept free on the right for the scrollbar.
            squad(g, mx, my, x + 1, ry, lw - 2 - 6, r);
            ry += ROW + 1;
        }
        // Height of all rows, independent of the current scroll.
        total = ry + scroll - (y + 1);
        hits.unclip();
        g.m_280618_();
        // Passes the scroll position as a 0 to 1 fraction and the visible share of the list for
        // the thumb size.
        if (total > vh) Ui.scrollbar(g, x + lw - 1 - 6, y + 1, vh, scroll / (float) Math.max(1, total - vh), vh / (float) total);
    }

    private void squad(GuiGraphics g, int mx, int my, int x, int y, int w, MusterView.SquadRow r) {
        boolean sel = picked.contains(r.id());
        boolean fit = r.fit();
        // Unfit rows never show the hover highlight.
        Ui.row(g, x, y, w, ROW, fit && Ui.in(mx, my, x, y, w, ROW), sel);
        Ui.toggle(g, x + 4, y + 3, sel, !fit);

        // Fighter count on the right; the name is fitted into the space left of it.
        Component right = Component.m_237110_(K + "fighters", r.fighters());
        // Text starts after the toggle box; the name gets what is left once the fighter count and
        // a 4-pixel gap are taken off.
        int tx = x + 8 + 18, tw = w - (tx - x) - 4;
        Ui.textLit(g, Ui.fit(Component.m_237113_(r.name()), tw - Ui.font().m_92852_(right) - 4), tx, y + 3,
                fit ? 0xFFE6DCC3 : 0xFFB0A088);
        Ui.textRight(g, right, x + w - 4, y + 3, 0xFFB0A088, false);

        Component sub;
        int sc;
        // Sub-line priority: an away squad, then the unfit reason, else its health state.
        if (r.away()) { sub = Component.m_237115_(K + "away"); sc = 0xFFB0A088; }
        else if (!fit) { sub = Component.m_237110_(r.unfitKey(), r.unfitArg()); sc = 0xFFBEB840; }
        else {
            sub = state(r);
            sc = r.wounded() > 0 || r.hungry() > 0 ? 0xFFBEB840 : 0xFFB0A088;
        }
        Ui.textLit(g, Ui.fit(sub, tw), tx, y + 13, sc);

        // Only fit rows can be clicked; a click removes the id if present, otherwise adds it.
        if (fit) hits.add(x, y, w, ROW, () -> {
            if (!picked.remove(r.id())) picked.add(r.id());
        });
    }

    /**
     * Joins the wound and hunger counts with a dot, falls back to healthy when neither is set, and
     * adds skill when it is zero or more; 2 wounded, 0 hungry and skill 5 give wounded, skill.
     */
    private static Component state(MusterView.SquadRow r) {
        MutableComponent out = Component.m_237119_();
        if (r.wounded() > 0) out.m_7220_(Component.m_237110_(K + "wounded", r.wounded()));
        if (r.hungry() > 0) {
            // Checks the parts already added so the separator only goes between two entries.
            if (!out.m_7360_().isEmpty()) out.m_130946_(" · ");
            out.m_7220_(Component.m_237110_(K + "hungry", r.hungry()));
        }
        if (out.m_7360_().isEmpty()) out.m_7220_(Component.m_237115_(K + "healthy"));
        if (r.skill() >= 0) out.m_130946_(" · ").m_7220_(Component.m_237110_(K + "skill", r.skill()));
        return out;
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        // Left clicks reach the squad rows before the container's own handling.
        if (b == 0 && hits.click(mx, my)) return true;
        return super.m_6375_(mx, my, b);
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        if (Ui.in(mx, my, f_97735_ + 7, f_97736_ + 30, 216, 145)) {
            // Each wheel notch moves half a row, 12 pixels, up for positive d; the limits are
            // applied at the next draw.
            scroll -= (int) Math.signum(d) * (ROW / 2);
            return true;
        }
        return super.m_6050_(mx, my, d);
    }
}
