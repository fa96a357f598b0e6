/*
 * Draws a row of equal option cells, optionally after a left label, and turns clicks into an
 * option index. The selection is read from get on every draw and narration, and a click only
 * passes the index to set. bw(), bx() and cellW() are worked out again on each call and are shared
 * by drawing and clicking, so the cells that take clicks match the drawn cells.
 */
package com.alvidor.client.ui;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * One line of options instead of a cycling button, so every choice is visible.
 */
public class KChoice extends AbstractWidget {

    private final List<Component> opts;
    private final IntSupplier get;
    private final IntConsumer set;

    // Room reserved for the label, and the widest a single option cell grows.
    private static final int LABEL_W = 120;
    private static final int CELL_W = 84;

    public KChoice(int x, int y, int w, List<Component> opts, IntSupplier get, IntConsumer set) {
        super(x, y, w, 14, Component.m_237119_());
        this.opts = opts;
        this.get = get;
        this.set = set;
    }

    public KChoice(int x, int y, int w, Component label, List<Component> opts,
                   IntSupplier get, IntConsumer set) {
        this(x, y, w, opts, get, set);
        m_93666_(label);
    }

    private boolean labeled() { return !m_6035_().getString().isEmpty(); }
    private int bx() { return labeled() ? m_252754_() + f_93618_ - bw() : m_252754_(); }
    // Width of the option row; with a label it sits right-aligned after it.
    private int bw() {
        // With a label, the row takes the space left after 120px, at least 40, but no more than 84
        // per option. For w = 300 and three options that is min(max(40, 180), 252) = 180, placed
        // at x + 120.
        return labeled() ? Math.min(Math.max(40, f_93618_ - LABEL_W), opts.size() * CELL_W) : f_93618_;
    }
    /** Even cells with a 2px gap. */
    private int cellW() { return (bw() - (opts.size() - 1) * 2) / opts.size(); }

    @Override
    public void m_5716_(double mx, double my) {
        if (mx < bx()) return;   // clicks on the label select nothing
        // Each cell plus its gap spans cellW + 2. With cells of (180 - 4) / 3 = 58, a click 61px
        // into the row gives 61 / 60 = 1, the second option. A click in a gap goes to the cell on
        // its left.
        int i = (int) ((mx - bx()) / (cellW() + 2));
        if (i >= 0 && i < opts.size()) set.accept(i);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
        int cw = cellW();
        int sel = get.getAsInt();
        if (labeled()) {
            g.m_280614_(Ui.font(), Ui.fit(m_6035_(), f_93618_ - bw() - 6),
                    m_252754_(), m_252907_() + 3, f_93623_ ? Tok.TEXT_LIGHT : Tok.TEXT_OFF, false);
        }
        for (int i = 0; i < opts.size(); i++) {
            int x = bx() + i * (cw + 2);
            boolean s = i == sel;
            // Hover shows only when the widget is enabled and never on the selected cell, which is
            // drawn as PRIMARY and pressed instead.
            boolean h = f_93623_ && Ui.in(mx, my, x, m_252907_(), cw, f_93619_);
            Ui.button(g, x, m_252907_(), cw, f_93619_,
                    s ? Ui.Kind.PRIMARY : Ui.Kind.NORMAL, h && !s, s, !f_93623_);
            Ui.buttonLabel(g, x, m_252907_(), cw, f_93619_, opts.get(i), s, !f_93623_);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        int s = get.getAsInt();
        // A selection out of range, such as -1, narrates nothing.
        if (s >= 0 && s < opts.size()) {
            out.m_169146_(NarratedElementType.TITLE, opts.get(s));
        }
    }
}
