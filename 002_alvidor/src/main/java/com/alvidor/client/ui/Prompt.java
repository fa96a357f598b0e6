/*
 * A small modal screen asks the user for one line of text and returns it through a callback. Each
 * init centres a fixed 240×66 window and rebuilds the edit box and the Cancel and OK buttons. OK
 * or Enter strips the text, ignores it if empty, switches back to the parent screen, and only then
 * passes the value to the callback.
 */
package com.alvidor.client.ui;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Tiny modal: title + one text box + OK/Cancel. */
public class Prompt extends Screen {
    private static final int W = 240, H = 66;

    private final @Nullable Screen parent;
    private final String initial;
    private final int maxLen;
    private final Component ok;
    private final Consumer<String> onOk;

    private EditBox box;
    private KButton okBtn;
    private int left, top;

    public Prompt(@Nullable Screen parent, Component title, String initial,
                  int maxLen, Component ok, Consumer<String> onOk) {
        super(title);
        this.parent = parent;
        this.initial = initial;
        this.maxLen = maxLen;
        this.ok = ok;
        this.onOk = onOk;
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;

        // Init runs again when the screen is rebuilt, so any text already typed carries over
        // instead of resetting to the initial value.
        String text = box == null ? initial : box.m_94155_();
        box = new EditBox(f_96547_, left + 7, top + 17, W - 14, 16, f_96539_);
        box.m_94199_(maxLen);
        box.m_94144_(text);
        m_142416_(box);
        m_264313_(box);

        int by = top + H - 7 - 20;
        // The two buttons split the inner width: (240 - 14 - 4) / 2 = 111 for Cancel, and OK gets
        // the remaining 240 - 14 - 111 - 4 = 111.
        int bw = (W - 14 - 4) / 2;
        m_142416_(KButton.of(left + 7, by, bw,
                Component.m_237115_("alvidor.ui.cancel"), b -> m_7379_()));
        okBtn = m_142416_(KButton.primary(left + 7 + bw + 4, by, W - 14 - bw - 4, ok, b -> accept()));
    }

    private void accept() {
        String v = box.m_94155_().strip();
        if (v.isEmpty()) return;
        // The parent is restored before the callback runs, so a screen the callback opens is not
        // replaced afterwards.
        Minecraft.m_91087_().m_91152_(parent);
        onOk.accept(v);
    }

    @Override
    public void m_86600_() {
        // This is checked every tick, so OK greys out with a reason while the box is blank.
        okBtn.disable(box.m_94155_().isBlank() ? Component.m_237115_("alvidor.ui.empty") : null);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int mods) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            accept();
            return true;
        }
        return super.m_7933_(key, scanCode, mods);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The parent is drawn with the mouse at (-1, -1) so none of its widgets show hover under
        // the modal.
        if (parent != null) parent.m_88315_(g, -1, -1, pt);
        Ui.scrim(g, f_96543_, f_96544_);
        Ui.window(g, left, top, W, H);
        Ui.title(g, left, top, f_96539_);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
