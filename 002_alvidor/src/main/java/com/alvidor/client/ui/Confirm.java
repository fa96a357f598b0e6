/*
 * Shows a confirmation modal over the screen that opened it: a title, an optional intro, a dark
 * box of effect lines marked + or -, and two buttons. m_7856_ works out the layout into left, top
 * and h and adds both buttons, and m_88315_ draws from those fields. The no button, the yes button
 * and m_7379_ all switch back to the parent; only yes then runs onYes.
 */
package com.alvidor.client.ui;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A small modal that asks before an act, listing what changes.
 * Drawn over whatever screen opened it; declining goes straight back.
 */
public class Confirm extends Screen {

    /** One effect line: a gain or a loss. */
    public record Line(boolean gain, Component text) {
        public static Line loss(Component t) { return new Line(false, t); }
        public static Line gain(Component t) { return new Line(true, t); }
    }

    /**
     * The inner width used throughout is W - 14 = 286, leaving a 7px margin on each side.
     */
    private static final int W = 300;

    private final @Nullable Screen parent;
    private final @Nullable Component intro;
    private final List<Line> lines;
    private final Component no, yes;
    private final Ui.Kind yesKind;
    private final Runnable onYes;

    private int left, top, h;
    private int introH;

    public Confirm(@Nullable Screen parent, Component question, @Nullable Component intro,
                   List<Line> lines, Component no, Component yes, Ui.Kind yesKind,
                   Runnable onYes) {
        super(question);
        this.parent = parent;
        this.intro = intro;
        this.lines = lines;
        this.no = no;
        this.yes = yes;
        this.yesKind = yesKind;
        this.onYes = onYes;
    }

    @Override
    protected void m_7856_() {
        int inner = W - 14;
        introH = intro == null ? 0 : Ui.paraHeight(intro, inner) + 4;

        // The height adds a 17px title band, the intro, the lines box, a 6px gap, the 20px button
        // row and a 7px bottom margin. With no intro and a 30px box, h = 17 + 0 + 30 + 6 + 20 + 7
        // = 80.
        h = 17 + introH + linesH() + 6 + 20 + 7;
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - h) / 2;

        int by = top + h - 7 - 20;
        // The yes button takes the rest of the width, 286 - 141 - 4 = 141, so both buttons match
        // with a 4px gap.
        int bw = 141;
        m_142416_(KButton.of(left + 7, by, bw, no, b -> m_7379_()));
        m_142416_(KButton.of(left + 7 + bw + 4, by, inner - bw - 4, false, yes, yesKind, b -> {
            // The parent comes back before onYes runs, so a screen that onYes opens is not
            // replaced by the parent.
            Minecraft.m_91087_().m_91152_(parent);
            onYes.run();
        }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The parent is drawn first, so the modal and its scrim cover it.
        if (parent != null) parent.m_88315_(g, -1, -1, pt);   // stays behind, no hover

        g.m_280168_().m_85836_();
        // The modal is lifted in depth so it covers the parent, and the matching call at the end
        // undoes the lift.
        g.m_280168_().m_252880_(0, 0, 500);                   // over the screen underneath

        Ui.scrim(g, f_96543_, f_96544_);
        Ui.window(g, left, top, W, h);
        Ui.title(g, left, top, f_96539_);

        int inner = W - 14;
        int y = top + 17;
        if (intro != null) {
            y += Ui.para(g, intro, left + 7, y, inner, Tok.TEXT, false) + 4;
        }

        Ui.dark(g, left + 7, y, inner, linesH());
        // Lines start 4px into the box; linesH starts from 6, which leaves 2px below the last
        // line.
        int ly = y + 4;
        for (Line l : lines) {
            Ui.textLit(g, l.gain() ? "+" : "-", left + 7 + 4, ly,
                    l.gain() ? Tok.GOOD : Tok.BAD);
            ly += Ui.para(g, l.text(), left + 7 + 14, ly, inner - 20, Tok.TEXT_LIGHT, false);
        }

        super.m_88315_(g, mx, my, pt);
        g.m_280168_().m_85849_();
    }

    /**
     * The text is measured at W - 34, the same width it is drawn at, so the box fits the wrapped
     * text.
     */
    private int linesH() {
        int h = 6;
        for (Line l : lines) h += Ui.paraHeight(l.text(), W - 14 - 20);
        return h;
    }

    @Override
    public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override
    public boolean m_7043_() { return parent != null && parent.m_7043_(); }
}
