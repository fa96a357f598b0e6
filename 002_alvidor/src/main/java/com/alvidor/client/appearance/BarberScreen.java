/*
 * Lets the player pick a hairstyle, beard and hair colour from scrolling lists, previews the pick
 * on the player's own model, and sends it to the server. The window starts from the owned hair and
 * kats balance in the open packet. Each pick sets a selection field and calls refresh, which
 * pushes the preview and re-prices the buy button. A successful status makes the pick the owned
 * hair and deducts its cost locally, and closing the window clears the preview.
 */
package com.alvidor.client.appearance;

import com.alvidor.appearance.Barber;
import com.alvidor.appearance.Beard;
import com.alvidor.appearance.Hair;
import com.alvidor.appearance.HairColor;
import com.alvidor.appearance.Hairstyle;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.BarberOpenPacket;
import com.alvidor.network.BarberPacket;
import com.alvidor.network.KenshiPackets;

import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class BarberScreen extends KWindow {

    /**
     * Pixel sizes: list column width, width of the turnable preview well, row height and column
     * header height.
     */
    private static final int LIST_W = 104, DOLL_W = 112, ROW = 16, HEAD = 12;

    private final BarberOpenPacket data;
    private Hair owned;
    private long kats;
    private Hairstyle style;
    private Beard beard;
    private HairColor color;
    private float yaw;
    /**
     * Pixel offsets that list clamps and writes back each frame, so the wheel handler may push
     * them out of range freely.
     */
    private int styleScroll, beardScroll, colorScroll;
    private final Hits hits = new Hits();
    private KButton buy;

    public static void open(BarberOpenPacket p) { Minecraft.m_91087_().m_91152_(new BarberScreen(p)); }

    private BarberScreen(BarberOpenPacket p) {
        super(Component.m_237115_("alvidor.barber.title"), 456, 208);
        this.data = p;
        this.owned = Hair.unpack(p.hair());
        this.kats = p.kats();
        this.style = owned.style();
        this.beard = owned.beard();
        this.color = owned.color();
        titleRight(p.free() ? Component.m_237115_("alvidor.barber.free") : Fmt.kats(kats));
    }

    private Hair chosen() { return new Hair(style, beard, color); }

    private int cost() { return Barber.cost(owned, chosen(), data.free()); }

    /**
     * Window height minus title strip, header, padding and button row; with h = 208 this gives
     * 208-17-12-7-20-6 = 146.
     */
    private int listH() { return h - 17 - HEAD - 7 - 20 - 6; }

    /**
     * Column x positions: col(0) = left+7, col(1) = left+117, col(2) = left+227.
     */
    private int col(int i) { return left + 7 + i * (LIST_W + 6); }

    @Override
    protected void build() {
        int by = top + h - 7 - 20;
        int dollX = col(2);
        int dy = top + 17 + HEAD + listH() - 14 - 4;
        m_142416_(KButton.small(dollX + 4, dy, 20, Component.m_237113_("<"), b -> yaw -= 45));
        m_142416_(KButton.small(dollX + DOLL_W - 24, dy, 20, Component.m_237113_(">"), b -> yaw += 45));
        m_142416_(KButton.of(left + w - 7 - 130 - 4 - 70, by, 70,
                Component.m_237115_("gui.cancel"), b -> m_7379_()));
        // The label starts empty and refresh fills it, which is why refresh runs only after buy is
        // assigned.
        buy = m_142416_(KButton.primary(left + w - 7 - 130, by, 130,
                Component.m_237119_(), b -> send((KButton) b, () -> KenshiPackets.CHANNEL.sendToServer(
                        new BarberPacket(data.barber(), chosen().pack())))));
        refresh();
    }

    private void refresh() {
        HairClient.preview(chosen());
        int c = cost();
        buy.m_93666_(c > 0 ? Component.m_237110_("alvidor.barber.buy", c)
                : Component.m_237115_("alvidor.barber.buy_free"));
        // Checks run in order, so an unchanged look shows the same-look reason even when it would
        // cost nothing; otherwise the shortfall is shown, e.g. cost 50 with 30 kats gives 20.
        if (chosen().equals(owned)) buy.disable(Component.m_237115_("alvidor.barber.same"));
        else if (c > kats) buy.disable(Component.m_237110_("alvidor.barber.no_kats", c - kats));
        else buy.disable(null);
    }

    @Override
    protected void onStatus(boolean ok) {
        if (!ok) return;
        // Cost must be read before owned is overwritten, because it compares owned with the pick.
        kats -= cost();
        owned = chosen();
        // In free mode the title keeps its free label instead of a balance.
        if (!data.free()) titleRight(Fmt.kats(kats));
        refresh();
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        int y0 = top + 17 + HEAD, lh = listH();
        String[] heads = {"alvidor.barber.col.style", "alvidor.barber.col.beard",
                "alvidor.barber.col.look", "alvidor.barber.col.color"};
        // The colour header is shifted 8 px because that list sits at col(2)+118 rather than
        // col(3) = col(2)+110.
        for (int i = 0; i < 4; i++) Ui.text(g, Component.m_237115_(heads[i]),
                col(i) + (i == 3 ? 8 : 0) + 1, top + 18, Tok.TEXT_MUTED);

        styleScroll = list(g, mx, my, col(0), y0, lh, Hairstyle.all().length, styleScroll, i -> {
            Hairstyle h = Hairstyle.all()[i];
            return new Row(Component.m_237115_(h.langKey()), h == style, h == owned.style(), 0, () -> { style = h; refresh(); });
        });
        beardScroll = list(g, mx, my, col(1), y0, lh, Beard.all().length, beardScroll, i -> {
            Beard be = Beard.all()[i];
            return new Row(Component.m_237115_(be.langKey()), be == beard, be == owned.beard(), 0, () -> { beard = be; refresh(); });
        });

        int dx = col(2);
        Ui.well(g, dx, y0, DOLL_W, lh);
        LocalPlayer pl = Minecraft.m_91087_().f_91074_;
        if (pl != null) Ui.entityTurned(g, dx + DOLL_W / 2, y0 + lh - 28, 52, yaw, pl);

        // Placed after the 112 px preview well plus a 6 px gap.
        int wellDx = col(2) + 112 + 6;
        colorScroll = list(g, mx, my, wellDx, y0, lh, HairColor.all().length, colorScroll, i -> {
            HairColor c = HairColor.all()[i];
            // The alpha bits keep the swatch nonzero even for black, since zero means no swatch in
            // list.
            return new Row(Component.m_237115_(c.langKey()), c == color, c == owned.color(), 0xFF000000 | c.rgb,
                    () -> { color = c; refresh(); });
        });
    }

    private record Row(Component label, boolean sel, boolean worn, int swatch, Runnable pick) {}

    /**
     * Draws one clipped list, registers click areas for pickable rows and returns the clamped
     * scroll.
     */
    private int list(GuiGraphics g, int mx, int my, int x, int y, int h, int n, int scroll, IntFunction<Row> row) {
        Ui.dark(g, x, y, LIST_W, h);
        int total = n * ROW, inner = h - 4;
        // E.g. 12 rows give total 192; with inner 142 scroll is limited to 0..50.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - inner)));
        // Reserves 7 px for the scrollbar only when rows overflow.
        int rw = LIST_W - 6 - (total > inner ? 7 : 0);
        g.m_280588_(x + 1, y + 2, x + LIST_W - 1, y + 2 + inner);
        hits.clip(x + 1, y + 2, LIST_W - 2, inner);
        for (int i = 0; i < n; i++) {
            int ry = y + 2 - scroll + i * ROW;
            // Skips rows wholly outside the list so offscreen rows build no Row and add no hit
            // area.
            if (ry + ROW < y || ry > y + h) continue;
            Row r = row.apply(i);
            boolean hover = r.pick() != null && Ui.in(mx, my, x + 3, ry, rw, ROW - 1);
            Ui.row(g, x + 3, ry, rw, ROW - 1, hover, r.sel());
            int tx = x + 7;
            if (r.swatch() != 0) { Ui.swatch(g, tx, ry + 3, r.swatch()); tx += 13; }
            int col = r.pick() == null ? Tok.TEXT_LIGHT_MUTED : Tok.TEXT_LIGHT;
            // Leaves 30 px at the right for the worn marker.
            Ui.textLit(g, Ui.fit(r.label(), rw - (tx - x) - 30), tx, ry + 4, col);
            if (r.worn()) Ui.textRight(g, Component.m_237115_("alvidor.barber.now"),
                    x + 3 + rw - 3, ry + 4, Tok.TEXT_LIGHT_MUTED, true);
            Runnable pick = r.pick();
            if (pick != null) hits.add(x + 3, ry, rw, ROW - 1, () -> { Sounds.click(); pick.run(); });
        }
        hits.unclip();
        g.m_280618_();
        if (total > inner) Ui.scrollbar(g, x + LIST_W - 2 - 6, y + 2, inner,
                (float) scroll / Math.max(1, total - inner), (float) inner / total);
        return scroll;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Positive delta scrolls up by one 16 px row.
        int step = (int) -Math.signum(delta) * ROW;
        // The column under the pointer takes the wheel; over the preview well it turns the model
        // instead.
        if (mx < col(1)) styleScroll += step;
        else if (mx < col(2)) beardScroll += step;
        else if (mx < col(2) + DOLL_W) yaw += (float) delta * 20;
        else colorScroll += step;
        return true;
    }

    @Override
    protected Hits hits() {
        return hits;
    }

    @Override
    public void m_7861_() {
        // Clears the preview so the player's real hair shows again.
        HairClient.preview(null);
        super.m_7861_();
    }
}
