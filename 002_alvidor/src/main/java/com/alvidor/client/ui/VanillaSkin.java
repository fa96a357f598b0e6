package com.alvidor.client.ui;

import com.alvidor.client.menu.MenuPanorama;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dresses vanilla screens so they read as part of the alvidor UI: themed backdrop,
 * themed buttons, sliders, checkboxes, edit boxes and lists, and themed tooltip frames.
 *
 * Each helper fully paints its widget; nothing calls back into vanilla. Per-frame work,
 * so cheap calls only.
 */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VanillaSkin {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private VanillaSkin() {
    }

    /** The behind-everything surface. With no world loaded the menu panorama is drawn
     *  first; the scrim always goes on top. */
    public static void backdrop(GuiGraphics g, int w, int h, float pt) {
        if (Minecraft.m_91087_().f_91073_ == null) MenuPanorama.render(pt, 1f);
        Ui.scrim(g, w, h);
    }

    /** Full skin: normal-kind button chrome + themed label. Call INSTEAD of vanilla's
     *  button rendering. Inactive/hover/focus ride the shared chrome's own visuals. */
    public static void button(GuiGraphics g, AbstractWidget w) {
        boolean off = !w.m_142518_();
        // Hover is suppressed while inactive, so a disabled button never shows the hover look.
        boolean hov = w.m_274382_() && !off;
        Ui.button(g, w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_(), Ui.Kind.NORMAL, hov, false, off);
        Ui.buttonLabel(g, w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_(), w.m_6035_(), false, off);
        // the chrome already marks hover itself; the focus brackets only show when not hovered
        if (w.m_93696_() && !w.m_274382_()) Ui.focus(g, w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_());
    }

    /** A vanilla slider: pressed track, with a square knob riding the value.
     *  {@code value} is the 0..1 position, clamped here. */
    public static void slider(GuiGraphics g, AbstractWidget w, double value) {
        int x = w.m_252754_(), y = w.m_252907_(), ww = w.m_5711_(), hh = w.m_93694_();
        boolean off = !w.m_142518_();
        // The track is never hovered; hover shows on the knob alone.
        Ui.button(g, x, y, ww, hh, Ui.Kind.NORMAL, false, true, off);
        // The track width less the 8-px knob keeps the knob inside the track. For example, ww =
        // 150 and value 0.5 gives x + 71; value 1 gives x + 142, so the knob's right edge sits at
        // x + 150.
        int kx = x + (int) Math.round((ww - 8) * Math.max(0, Math.min(1, value)));
        Ui.button(g, kx, y, 8, hh, Ui.Kind.NORMAL, w.m_274382_() && !off, false, off);
        // The label goes on last, so the knob never covers it.
        Ui.buttonLabel(g, x, y, ww, hh, w.m_6035_(), false, off);
        if (w.m_93696_() && !w.m_274382_()) Ui.focus(g, x, y, ww, hh);
    }

    /** A vanilla checkbox as a themed toggle pip. The label is drawn only when asked. */
    public static void checkbox(GuiGraphics g, AbstractWidget w, boolean selected, boolean showLabel) {
        boolean off = !w.m_142518_();
        // Centers the 9-px pip with integer division. A 20-px widget gives y + 5.
        int y = w.m_252907_() + (w.m_93694_() - 9) / 2;
        Ui.toggle(g, w.m_252754_() + 1, y, selected, off);
        // The text starts at x + 24, past the pip, and is fitted to the width minus 26. An 8-px
        // line in a 20-px widget sits at y + 6.
        if (showLabel) Ui.textLit(g, Ui.fit(w.m_6035_(), w.m_5711_() - 26),
                w.m_252754_() + 18 + 6, w.m_252907_() + (w.m_93694_() - 8) / 2,
                off ? 0xFFB0A088 : 0xFFE6DCC3);
    }

    /** A vanilla EditBox's fill. Vanilla's black inner fill becomes a dark themed one;
     *  any other (border) color becomes a focus-dependent tint. */
    public static void editBox(GuiGraphics g, AbstractWidget w, int x0, int y0, int x1, int y1, int color) {
        // This is an exact match on opaque black. Any other value, translucent black included,
        // takes the focus-tint branch.
        if (color == 0xFF000000) {
            g.m_280509_(x0, y0, x1, y1, 0xFF0C0704);
            return;
        }
        g.m_280509_(x0, y0, x1, y1, w.m_93696_() ? 0xFF7A6448 : 0xFF1C140D);
    }

    /** A scrollable list's sunken well. The shader color is reset to white first so a
     *  leftover tint can't darken the fill. */
    public static void listWell(GuiGraphics g, int x, int y, int w, int h) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280509_(x, y, x + w, y + h, 0xC017100A);
    }

    /** A scrolling list's band over vanilla's masks: {@code top} is the band above the
     *  list (edge line at its bottom), else below (edge line at its top). */
    public static void listBand(GuiGraphics g, int x, int y, int w, int h, boolean top) {
        if (w <= 0 || h <= 0) return;
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280509_(x, y, x + w, y + h, 0xFF0C0704);
        // The 1-px edge line lies inside the band, on the side facing the list.
        if (top) g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF0B0704);
        else g.m_280509_(x, y, x + w, y + 1, 0xFF0B0704);
    }

    /** Maps a list scrollbar's vanilla track/thumb tones onto the skin's colors; unknown
     *  tones pass through. */
    public static int scrollColor(int vanilla) {
        // These are exact ARGB matches. The same tones at another alpha pass through unchanged.
        if (vanilla == 0xFF000000) return 0xFF0C0704;
        if (vanilla == 0xFF808080) return 0xFF4A3A28;
        if (vanilla == 0xFFC0C0C0 || vanilla == 0xFFBCBCC0) return 0xFFB8A684;
        return vanilla;
    }

    /** The selected-row highlight, replacing vanilla's stock band. */
    public static void listSelection(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        if (w <= 0 || h <= 0) return;
        Ui.row(g, x, y, w, h, false, true);
        // The focus box is inset 2 px per side, so a 20-px row gets a 16-px box.
        if (focused) Ui.focus(g, x + 2, y + 2, w - 4, h - 4);
    }

    @SubscribeEvent
    public static void onTooltipColor(RenderTooltipEvent.Color e) {
        e.setBackground(0xF0140A06);
        // Start and end are the same color, so the tooltip border has no gradient.
        e.setBorderStart(0xFF6B2F1A);
        e.setBorderEnd(0xFF6B2F1A);
    }

    @SubscribeEvent
    public static void onBackground(ScreenEvent.BackgroundRendered e) {
        Screen s = e.getScreen();
        // Screens that fail the filter keep their own background.
        if (!paintable(s)) return;
        GuiGraphics g = e.getGuiGraphics();
        backdrop(g, g.m_280182_(), g.m_280206_(), Minecraft.m_91087_().m_91296_());
    }

    /** Vanilla, Realms and Forge screens get the backdrop; own windows, the title and pause
     *  screens, inventories and chat do not. */
    static boolean paintable(Screen s) {
        // Own windows, title and pause are excluded by type, whatever package they live in.
        if (s == null || s instanceof KWindow
                || s instanceof TitleScreen
                || s instanceof PauseScreen) return false;
        // This tests the runtime class, so a subclass declared outside these packages fails even
        // if it extends a vanilla screen.
        String n = s.getClass().getName();
        if (!n.startsWith("net.minecraft.client.gui.screens.")
                && !n.startsWith("com.mojang.realmsclient.")
                && !n.startsWith("net.minecraftforge.client.gui.")) return false;
        // Inventory screens pass the vanilla prefix, so they are excluded here after it. Chat is
        // excluded by type.
        return !n.startsWith("net.minecraft.client.gui.screens.inventory.")
                && !(s instanceof ChatScreen);
    }
}
