/*
 * Replaces the vanilla death screen with a centred panel showing the cause text, a dark box of
 * gain and loss lines, and two buttons. The loss lines are taken from KenshiPauseScreen.losses()
 * when the screen object is built. m_7856_ sizes the panel from the wrapped text and places the
 * buttons. The per-tick method counts ticks and enables the buttons, and m_88315_ draws a dim
 * backdrop, a double-size title above the panel, and then the panel.
 */
package com.alvidor.client.menu;

import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Death screen: shows the cause of death and the losses; "Main menu" quits to
 * the title, "New game" respawns. Both buttons stay disabled for the first
 * 20 ticks.
 */
public class KenshiDeathScreen extends Screen {

    /**
     * Panel width in pixels; with 7 px padding on each side, the content width is 286.
     */
    private static final int W = 300;

    private final Component cause;
    /**
     * Initialised once per screen instance, so the lines stay fixed while the screen is open.
     */
    private final List<Confirm.Line> lines = KenshiPauseScreen.losses();

    private int left;
    private int top;
    private int h;
    /**
     * Never reset in m_7856_, so a re-layout such as a resize keeps the count; that is why m_7856_
     * checks it with >= 20.
     */
    private int delay;

    public KenshiDeathScreen(Component cause) {
        super(Component.m_237115_("alvidor.death.title"));
        this.cause = cause;
    }

    public static boolean shouldReplace(Screen s) {
        return s instanceof DeathScreen;
    }

    /**
     * The wrap width 266 (300 - 14 - 20) matches the width m_88315_ uses when drawing each line,
     * so the box height fits the drawn text.
     */
    private int linesH() {
        int h = 6;
        for (Confirm.Line l : this.lines) h += Ui.paraHeight(l.text(), W - 14 - 20);
        return h;
    }

    @Override
    protected void m_7856_() {
        int pad = 7;
        int inner = W - pad * 2;
        // Sums 17 for the title strip, the cause text, a 6 gap, the losses box, a 6 gap, a 20 px
        // button row and 7 of bottom padding; for example, with a 10 px cause and a 30 px box, h =
        // 17+10+6+30+6+20+7 = 96.
        this.h = 17 + Ui.paraHeight(this.cause, inner) + 6 + linesH() + 6 + 20 + pad;
        this.left = (this.f_96543_ - W) / 2;
        // Centred and then shifted 20 px down, but never above y = 40, leaving room for the
        // enlarged title; for example, height 480 and h 96 give top = 192 + 20 = 212.
        this.top = Math.max(40, (this.f_96544_ - this.h) / 2 + 20);

        // The button row sits 7 px above the panel's lower edge.
        int by = this.top + this.h - pad - 20;
        int menuW = 141;
        KButton menu = m_142416_(KButton.of(this.left + pad, by, menuW,
                Component.m_237115_("alvidor.menu.pause.quit"),
                b -> KenshiPauseScreen.quitToTitle(this.f_96541_)));
        // Takes the remaining width, 286 - 141 - 4 = 141, so both buttons are equally wide.
        KButton again = m_142416_(KButton.primary(this.left + pad + menuW + 4, by, inner - menuW - 4,
                Component.m_237115_("alvidor.death.new"),
                b -> {
                    this.f_96541_.f_91074_.m_7583_();
                    this.f_96541_.m_91152_(null);
                }));
        // Both buttons stay disabled until 20 ticks have passed; tick() enables them at that point.
        again.f_93623_ = this.delay >= 20;
        menu.f_93623_ = this.delay >= 20;
    }

    @Override
    public void m_86600_() {
        this.delay++;
        // Testing for exactly 20 enables the buttons once; later ticks only increment the counter.
        if (this.delay == 20) {
            for (GuiEventListener c : m_6702_()) {
                if (c instanceof KButton b) b.f_93623_ = true;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, -1606416380);

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);
        // Under the 2x scale, positions are halved: width/4 is the screen centre, and (top - 30)/2
        // puts the title 30 screen pixels above the panel.
        Ui.textCenter(g, this.f_96539_, this.f_96543_ / 4, (this.top - 30) / 2, Tok.BAD, true);
        g.m_280168_().m_85849_();

        Ui.window(g, left, top, W, h);
        Ui.title(g, left, top, Component.m_237115_("alvidor.death.cause"));
        int pad = 7;
        int y = top + 17;
        y += Ui.para(g, cause, left + pad, y, W - pad * 2, Tok.TEXT, false) + 6;
        Ui.dark(g, left + pad, y, W - pad * 2, linesH());
        // Rows start 4 px inside the box; the sign is at x + 4 and the wrapped text at x + 14.
        int ly = y + 4;
        for (Confirm.Line l : lines) {
            Ui.textLit(g, l.gain() ? "+" : "-", left + pad + 4, ly,
                    l.gain() ? Tok.GOOD : Tok.BAD);
            ly += Ui.para(g, l.text(), left + pad + 14, ly, W - pad * 2 - 20, Tok.TEXT_LIGHT, false);
        }

        // The buttons are drawn after the panel, so they appear on top of it.
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
