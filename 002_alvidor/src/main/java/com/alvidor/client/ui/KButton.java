/*
 * A button that keeps vanilla's press and focus handling but draws itself through Ui.button and
 * Ui.buttonLabel in one of the Ui.Kind styles. The factories only choose the height and the kind.
 * disable() sets the active flag and a tooltip together and keeps the reason readable. waiting()
 * blocks presses without disabling the button, and while it is set the label is drawn as three
 * dots.
 */
package com.alvidor.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A menu button drawn in the mod's own style instead of vanilla's.
 */
public class KButton extends Button {

    private final Ui.Kind kind;
    private Component reason;
    private boolean waiting;

    public KButton(int x, int y, int w, boolean small, Component label,
                   Ui.Kind kind, Button.OnPress onPress) {
        // The height is 20, or 14 when small; the label and the press handler go to the
        // superclass.
        super(x, y, w, small ? 14 : 20, label, onPress, f_252438_);
        this.kind = kind;
    }

    public static KButton of(int x, int y, int w, Component label, Button.OnPress p) {
        return new KButton(x, y, w, false, label, Ui.Kind.NORMAL, p);
    }
    public static KButton small(int x, int y, int w, Component label, Button.OnPress p) {
        return new KButton(x, y, w, true, label, Ui.Kind.NORMAL, p);
    }
    public static KButton primary(int x, int y, int w, Component label, Button.OnPress p) {
        return new KButton(x, y, w, false, label, Ui.Kind.PRIMARY, p);
    }
    public static KButton danger(int x, int y, int w, Component label, Button.OnPress p) {
        return new KButton(x, y, w, false, label, Ui.Kind.DANGER, p);
    }
    public static KButton of(int x, int y, int w, boolean small, Component label,
                             Ui.Kind kind, Button.OnPress p) {
        return new KButton(x, y, w, small, label, kind, p);
    }

    /** Disable, saying why in a tooltip; null enables again. */
    public KButton disable(Component why) {
        this.reason = why;
        // The active flag and the tooltip follow the same null test, so after this call they
        // agree.
        this.f_93623_ = why == null;
        m_257544_(why == null ? null : Tooltip.m_257550_(why));
        return this;
    }

    /** While waiting, the label shows dots and presses are ignored. */
    public void waiting(boolean w) { waiting = w; }

    @Override
    public void m_5691_() {
        // A waiting button stays active and still shows hover; only the press is dropped here.
        if (waiting) return;
        super.m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
        boolean off = !f_93623_;
        // A disabled button never draws pressed or hovered. The pressed look also needs f_93622_
        // and the two other checks.
        boolean pressed = m_198029_() && !off && Minecraft.m_91087_().f_91067_.m_91560_() && f_93622_;
        Ui.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_,
                kind, f_93622_ && !off, pressed, off);
        Ui.buttonLabel(g, m_252754_(), m_252907_(), f_93618_, f_93619_,
                waiting ? Component.m_237113_("\u00b7 \u00b7 \u00b7") : m_6035_(), pressed, off);
        // The focus frame is skipped while f_93622_ is set, the same flag that drives the hover
        // look above.
        if (m_93696_() && !f_93622_) Ui.focus(g, m_252754_(), m_252907_(), f_93618_, f_93619_);
    }

    /** Why the button is disabled, or null. */
    public Component reason() { return reason; }
}
