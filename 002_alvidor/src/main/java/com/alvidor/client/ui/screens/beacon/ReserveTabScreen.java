/*
 * Draws a settler reserve tab from the last server snapshot and sends the player's choices back as
 * reserve requests. Construction selects tab 6 and asks the server for a snapshot with an OPEN
 * request. Each frame, content rebuilds every clickable button in hits: a list of nearby settlers
 * with a store button that opens a confirmation, and a list of pooled settlers with a take button.
 * The two scroll offsets are static and shared between content, which applies them, and the wheel
 * handler, which clamps them against the same list heights. A click goes to the base window first
 * and then to hits for the left button.
 */
package com.alvidor.client.ui.screens.beacon;

import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.reserve.ReservePacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Вкладка «Запас» в окне столпа. Данные приходят от сервера снимком
 * (фракция, поселенцы рядом со столпом, запас и содержание), а экран только рисует
 * их и шлёт обратно одно из трёх намерений — открыть, отправить или забрать.
 *
 * <p>Без права ранга или вдали от столпа кнопки серые, а причина пишется внизу окна.
 */
public class ReserveTabScreen extends KWindow implements BeaconSession.BeaconWindow {

    /**
     * The window is 600 by 300, and each list row is ROW = 26 px tall, drawn 24 px high so rows
     * keep a 2 px gap.
     */
    private static final int W = 600;
    private static final int H = 300;
    private static final int ROW = 26;

    /** Последний снимок от сервера. */
    private static CompoundTag data = new CompoundTag();
    /**
     * These offsets are static, so they last across instances of this screen.
     */
    private static int leftScroll;
    private static int rightScroll;

    /**
     * Hits is cleared at the start of each frame and refilled while drawing, so clicks are tested
     * against the buttons drawn last.
     */
    private final Hits hits = new Hits();

    public ReserveTabScreen() {
        super(Component.m_237115_("alvidor.reserve.title"), W, H,
                BeaconSession.tabs(), 6);
        // Kept equal to the tab index passed to the super constructor.
        BeaconSession.tab = 6;
        // Запрашиваем у сервера снимок для этой вкладки.
        KenshiPackets.CHANNEL.sendToServer(new ReservePacket.Request(
                ReservePacket.Action.OPEN, new UUID(0L, 0L)));
    }

    /** Принимает свежий снимок от сервера. */
    public static void receive(CompoundTag tag) {
        // The whole snapshot is replaced with no merging; the next frame draws from it.
        data = tag;
    }

    @Override
    protected void build() {
        // Виджетов нет: всё рисуется каждый кадр из последнего снимка.
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        // The field is read once, so one frame is drawn from a single snapshot even if receive
        // runs during it.
        CompoundTag t = data;
        int y0 = top + 17;
        int ph = h - 24;
        // The left panel is a fixed 284 px wide and the right panel takes the rest; with w = 600,
        // rw = 600 - 14 - 284 - 6 = 296.
        int lw = 284;
        int rx = left + 7 + lw + 6;
        int rw = w - 14 - lw - 6;
        int lx = left + 7;

        Ui.dark(g, lx, y0, lw, ph);
        Ui.dark(g, rx, y0, rw, ph);

        // A missing key reads as false, so an empty snapshot, as before the first reply, also
        // shows the no-faction text.
        if (!t.m_128471_("ok")) {
            // Нет фракции — показываем только пояснение.
            Ui.para(g, Component.m_237115_("alvidor.reserve.no_faction"),
                    lx + 6, y0 + 6, lw - 12, Tok.TEXT_LIGHT_MUTED, false);
            return;
        }

        boolean may = t.m_128471_("may");
        boolean here = t.m_128471_("here");
        // Rank is checked before distance, so only the rank reason shows when both fail.
        Component why = !may ? Component.m_237115_("alvidor.reserve.refuse.rank")
                : !here ? Component.m_237115_("alvidor.reserve.refuse.far") : null;

        int count = t.m_128451_("count");
        int cap = t.m_128451_("cap");
        // A missing cap reads as 0, which makes the pool count as full and disables every store
        // button.
        boolean full = count >= cap;

        // ── Слева — поселенцы рядом, то есть всё, что можно отправить в запас ──
        Ui.textLit(g, Component.m_237115_("alvidor.reserve.near"), lx + 5, y0 + 3, Tok.TEXT);
        int listH = 108;
        // Type 10 selects compound entries, and each entry is cast to CompoundTag below.
        ListTag near = t.m_128437_("near", 10);
        g.m_280588_(lx + 1, y0 + 14, lx + lw - 1, y0 + 14 + listH);
        // The hit clip matches the scissor region, so a button scrolled outside the list cannot be
        // clicked.
        hits.clip(lx + 1, y0 + 14, lw - 2, listH);
        int y = y0 + 16 - leftScroll;
        if (near.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.reserve.near_none"),
                    lx + 6, y + 2, Tok.TEXT_LIGHT_MUTED);
        }
        for (Tag raw : near) {
            CompoundTag c = (CompoundTag) raw;
            row(g, lx + 4, y, lw - 8 - 6, c, mx, my);
            // The id and name are read per row so that each button's lambda keeps its own settler.
            UUID id = c.m_128342_("id");
            String name = c.m_128461_("name");
            boolean off = why != null || full;
            // The button is 68 px wide and starts 72 px from the row's right edge, leaving a 4 px
            // margin.
            hits.button(g, lx + 4 + lw - 8 - 6 - 72, y + 3, 68, Ui.Kind.PRIMARY,
                    Component.m_237115_("alvidor.reserve.store"), mx, my, off,
                    // Отправка в запас идёт через окно подтверждения.
                    () -> f_96541_.m_91152_(new Confirm(this,
                            Component.m_237110_("alvidor.reserve.store_q", name),
                            null,
                            List.of(Confirm.Line.loss(
                                            Component.m_237115_("alvidor.reserve.store_l1")),
                                    Confirm.Line.loss(
                                            Component.m_237115_("alvidor.reserve.store_l2")),
                                    Confirm.Line.gain(
                                            Component.m_237115_("alvidor.reserve.store_l3")),
                                    Confirm.Line.gain(
                                            Component.m_237115_("alvidor.reserve.store_l4"))),
                            Component.m_237115_("alvidor.ui.no"),
                            Component.m_237115_("alvidor.reserve.store"),
                            Ui.Kind.PRIMARY,
                            () -> KenshiPackets.CHANNEL.sendToServer(new ReservePacket.Request(
                                    ReservePacket.Action.STORE, id)))));
            y += ROW;
        }
        hits.unclip();
        // Ends the scissor started for the left list, before the upkeep block is drawn unclipped.
        g.m_280618_();

        int sy = y0 + 14 + listH + 4;
        // The cursor moves down by the value para returns plus a 4 px gap.
        sy += Ui.para(g, Component.m_237115_("alvidor.reserve.hint_store"),
                lx + 5, sy, lw - 10, Tok.TEXT_LIGHT_MUTED, false) + 4;
        Ui.sep(g, lx + 3, sy, lw - 6);
        sy += 4;
        Ui.textLit(g, Component.m_237115_("alvidor.reserve.upkeep"), lx + 5, sy, Tok.TEXT);
        sy += 12;
        int days = t.m_128451_("days");
        int per = t.m_128451_("perDay");
        Ui.kv(g, lx + 5, sy, lw - 10, Component.m_237115_("alvidor.reserve.per_day"),
                Component.m_237113_(String.valueOf(per)), Tok.TEXT_LIGHT_MUTED, Tok.TEXT_LIGHT, true);
        sy += 10;
        Ui.kv(g, lx + 5, sy, lw - 10, Component.m_237115_("alvidor.reserve.days_left"),
                per <= 0 ? Component.m_237113_("-")
                        : Component.m_237110_("alvidor.reserve.days", days),
                Tok.TEXT_LIGHT_MUTED, per > 0 && days < 3 ? Tok.BAD : Tok.GOOD, true);
        sy += 12;
        // Шкала краснеет, когда оплаченных дней меньше трёх.
        Ui.bar(g, lx + 5, sy, lw - 10, 5, per <= 0 ? 1.0F : Math.min(1.0F, days / 10.0F),
                per > 0 && days < 3 ? Tok.BAD : Tok.GOOD);
        sy += 10;
        // Any hungry count above zero swaps the general rule text for the current warning in the
        // bad colour.
        Ui.textLit(g, Component.m_237115_(t.m_128451_("hungry") > 0
                        ? "alvidor.reserve.hungry_now" : "alvidor.reserve.hungry_rule"),
                lx + 5, sy, t.m_128451_("hungry") > 0 ? Tok.BAD : Tok.TEXT_LIGHT_MUTED);

        // ── Справа — запас, то есть те, кого столп уже держит ──
        Ui.textLit(g, Component.m_237115_("alvidor.reserve.pool"), rx + 5, y0 + 3, Tok.TEXT);
        Ui.textRight(g, Component.m_237110_("alvidor.reserve.count", count, cap),
                rx + rw - 6, y0 + 3, Tok.GOOD, true);
        ListTag pool = t.m_128437_("pool", 10);
        // оставляем место под подсказку снизу
        int plist = ph - 20 - 36;
        g.m_280588_(rx + 1, y0 + 14, rx + rw - 1, y0 + 14 + plist);
        hits.clip(rx + 1, y0 + 14, rw - 2, plist);
        int py = y0 + 16 - rightScroll;
        if (pool.isEmpty()) {
            Ui.textLit(g, Component.m_237115_("alvidor.reserve.pool_none"),
                    rx + 6, py + 2, Tok.TEXT_LIGHT_MUTED);
        }
        for (Tag raw : pool) {
            CompoundTag c = (CompoundTag) raw;
            row(g, rx + 4, py, rw - 8 - 6, c, mx, my);
            UUID id = c.m_128342_("id");
            // An entry without a state is treated as HERE, which gives the default take label and
            // the primary style.
            String st = c.m_128441_("st") ? c.m_128461_("st") : "HERE";
            int mins = c.m_128451_("mins");
            boolean moving = st.equals("COMING") || st.equals("LEAVING");
            // A settler that is coming or leaving cannot be taken again until the move ends.
            boolean off = why != null || moving;
            Component label;
            switch (st) {
                case "AWAY" -> label = Component.m_237110_(
                        "alvidor.reserve.call", mins);
                case "COMING" -> label = Component.m_237110_(
                        "alvidor.reserve.coming", mins);
                case "LEAVING" -> label = Component.m_237110_(
                        "alvidor.reserve.leaving", mins);
                default -> label = Component.m_237115_("alvidor.reserve.take");
            }
            // The button is 78 px wide and starts 82 px from the row's right edge, and the label
            // is fitted to 74 px.
            hits.button(g, rx + 4 + rw - 8 - 6 - 82, py + 3, 78,
                    st.equals("HERE") ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL,
                    Ui.fit(label, 74), mx, my, off,
                    () -> KenshiPackets.CHANNEL.sendToServer(new ReservePacket.Request(
                            ReservePacket.Action.TAKE, id)));
            py += ROW;
        }
        hits.unclip();
        g.m_280618_();

        // The hint sits in the 34 px above the panel bottom that the shortened list leaves free.
        int hy = y0 + ph - 34;
        Ui.para(g, Component.m_237115_("alvidor.reserve.hint_take"),
                rx + 5, hy, rw - 10, Tok.TEXT_LIGHT_MUTED, false);
        // The reason is drawn once at the bottom of the window, under both panels.
        if (why != null) Ui.textLit(g, why, lx + 5, top + h - 12, Tok.BAD);
    }

    /**
     * Draws the shared row body: name, race and skill, and wounded state. The caller adds the
     * button.
     */
    private void row(GuiGraphics g, int x, int y, int w, CompoundTag c, int mx, int my) {
        boolean hover = Ui.in(mx, my, x, y, w, ROW - 2);
        Ui.row(g, x, y, w, ROW - 2, hover, false);
        // The name is fitted to w - 160 px, so it ends before the status text, which starts 150 px
        // from the right.
        Ui.textLit(g, Ui.fit(Component.m_237113_(c.m_128461_("name")), w - 160),
                x + 5, y + 3, Tok.TEXT_LIGHT);
        Ui.textLit(g, Component.m_237110_("alvidor.reserve.row_b",
                        Component.m_237115_(c.m_128461_("race")),
                        c.m_128451_("skill")),
                x + 5, y + 13, Tok.TEXT_LIGHT_MUTED);
        Ui.textLit(g, Component.m_237115_(c.m_128471_("wounded")
                        ? "alvidor.reserve.wounded" : "alvidor.reserve.healthy"),
                x + w - 150, y + 3, c.m_128471_("wounded") ? Tok.WARN : Tok.GOOD);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int lx = left + 7, lw = 284;
        CompoundTag t = data;
        // The maximum is the content height minus the view height; 5 rows give 2 + 130 - 108 = 24
        // px, and short lists give 0.
        int leftMax = Math.max(0, 2 + t.m_128437_("near", 10).size() * ROW - 108);
        int rightMax = Math.max(0, 2 + t.m_128437_("pool", 10).size() * ROW - (h - 24 - 20 - 36));
        // The pointer's x decides which list scrolls. Each wheel notch moves 18 px, and the offset
        // stays between zero and the end of the list.
        if (mx < lx + lw) {
            // A positive delta, with the wheel turned up, lowers the offset and scrolls toward the
            // top.
            leftScroll = Math.min(leftMax, Math.max(0, leftScroll - (int) Math.signum(delta) * 18));
        } else {
            rightScroll = Math.min(rightMax, Math.max(0, rightScroll - (int) Math.signum(delta) * 18));
        }
        // The scroll is always consumed, even when the offset does not change.
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The base window handles its own controls first, such as the tabs, and hits sees only the
        // clicks it does not take.
        if (super.m_6375_(mx, my, button)) return true;
        // Only the left button fires buttons, using the regions registered in the last frame.
        return button == 0 && hits.click(mx, my);
    }
}
