package com.alvidor.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Container screens drawn over the mod's scrim instead of vanilla's
 * background, with vanilla's own labels turned off.
 */
public abstract class KContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    protected KContainerScreen(M menu, Inventory inv, Component title, int w, int h) {
        super(menu, inv, title);
        this.f_97726_ = w;
        this.f_97727_ = h;
        // Push vanilla's title and inventory labels off-screen; subclasses draw their own.
        this.f_97731_ = Integer.MIN_VALUE;
        this.f_97729_ = Integer.MIN_VALUE;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // Replaces vanilla's background with the mod's scrim.
        Ui.scrim(g, f_96543_, f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The scrim goes first so slots and items are drawn over it.
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);   // tooltips above the slots, not behind them
    }

    /** No vanilla labels. */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {}
}
