/*
 * A centred confirmation panel for buying a house from a sign. It shows the price and offers Buy
 * and Cancel. open() replaces the current screen with a new instance. Buy sends only the sign's
 * position to the server, then closes; Cancel closes without sending anything.
 */
package com.alvidor.client.gui;

import com.alvidor.network.HouseBuyConfirmPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Purchase-confirmation modal for a "for sale" house-deed sign. Buy sends a
 * {@link HouseBuyConfirmPacket} naming the sign, Cancel just closes.
 */
public final class HouseBuyScreen extends ScaledScreen {
    private static final int PANEL_W = 240, PANEL_H = 96;
    private static final int BG = 0xE0141210, FRAME = 0xFFE7A83C, TEXT = 0xFFE8DFC8;

    private final BlockPos signPos;
    private final int price;

    private HouseBuyScreen(BlockPos signPos, int price) {
        super(Component.m_237115_("alvidor.gui.house.title"));
        this.signPos = signPos;
        this.price = price;
    }

    /**
     * Builds the modal and sets it as the client's current screen, replacing whatever screen was
     * open.
     */
    public static void open(BlockPos signPos, int price) {
        Minecraft.m_91087_().m_91152_(new HouseBuyScreen(signPos, price));
    }

    @Override
    protected void layout() {
        // Both buttons sit 30 px above the panel's bottom edge. Buy spans cx-110 to cx+10 and
        // Cancel spans cx+20 to cx+110, so both fit inside the 240-wide panel, whose edges are at
        // cx±120.
        int cx = this.f_96543_ / 2;
        int top = (this.f_96544_ - PANEL_H) / 2;
        this.m_142416_(Button.m_253074_(
                        Component.m_237110_("alvidor.gui.house.buy", new Object[]{price}), b -> {
                    // The price is not sent, only the sign's position; the price shown here is
                    // display text.
                    KenshiPackets.CHANNEL.sendToServer(new HouseBuyConfirmPacket(signPos));
                    this.m_7379_();
                }).m_252987_(cx - 110, top + PANEL_H - 30, 120, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("alvidor.gui.cancel"), b -> this.m_7379_())
                .m_252987_(cx + 20, top + PANEL_H - 30, 90, 20).m_253136_());
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int cx = this.f_96543_ / 2;
        int left = cx - PANEL_W / 2;
        int top = (this.f_96544_ - PANEL_H) / 2;

        // Flat panel with a thin frame.
        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, BG);
        g.m_280509_(left, top, left + PANEL_W, top + 1, FRAME);
        g.m_280509_(left, top + PANEL_H - 1, left + PANEL_W, top + PANEL_H, FRAME);
        g.m_280509_(left, top, left + 1, top + PANEL_H, FRAME);
        g.m_280509_(left + PANEL_W - 1, top, left + PANEL_W, top + PANEL_H, FRAME);

        g.m_280137_(this.f_96547_,
                I18n.m_118938_("alvidor.gui.house.title"), cx, top + 10, FRAME);
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("alvidor.gui.house.confirm", price), cx, top + 32, TEXT);
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("alvidor.gui.house.desc"), cx, top + 46, 0xFF9A9081);

        // Called last, so the buttons are drawn on top of the panel.
        renderVanilla(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}
