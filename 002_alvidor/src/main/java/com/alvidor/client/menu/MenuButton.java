package com.alvidor.client.menu;

import com.alvidor.client.gui.UiFx;
import com.alvidor.client.ui.Ui;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Bouton du menu : AbstractWidget vanilla, fond et &#233;tiquette dessin&#233;s
 * par {@link Ui}, survol par {@link UiFx} (tween partag&#233;), apparition en
 * cascade &#224; l'ouverture du menu (fondu d&#233;cal&#233; par index).
 */
public class MenuButton extends AbstractWidget {

    public static final int H = 22;
    private final Runnable onClick;
    private final int index;
    private final long born;
    private final String key;

    public MenuButton(int x, int y, int w, String label, int index, Runnable onClick) {
        super(x, y, w, H, Component.m_237113_(label));
        this.onClick = onClick;
        this.index = index;
        this.born = MenuStyle.now();
        // The identity hash keeps hover tweens apart when two buttons share a label, since UiFx
        // tracks hover by this key.
        this.key = "menu:" + label + ':' + System.identityHashCode(this);
    }

    @Override
    public void m_5716_(double mx, double my) {
        UiFx.click();
        onClick.run();
    }

    @Override
    protected void m_7435_(SoundManager sounds) {
        // pas de son vanilla : le clic est jou&#233; par UiFx.click()
    }

    /** Facteur d'apparition 0..1 avec d&#233;calage par index (ease-out cubique). */
    protected float appear() {
        // Each button starts its fade index * 55 ms after it was built. Button 3 starts at 165 ms
        // and is fully shown at 485 ms (165 + 320).
        float t = MenuStyle.phase(born, index * MenuStyle.STAGGER_MS, MenuStyle.FADE_MS);
        return MenuStyle.easeOut(t);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        float in = appear();
        // Nothing is drawn while the fade is practically zero.
        if (in <= 0.001f) return;
        float hov = UiFx.hover(key, this.m_198029_() && this.f_93623_);
        int x = this.m_252754_(), y = this.m_252907_();

        RenderSystem.enableBlend();
        // The fade is applied as shader alpha, so Ui.button and Ui.buttonLabel fade without taking
        // an alpha argument.
        RenderSystem.setShaderColor(1f, 1f, 1f, in);

        Minecraft mc = Minecraft.m_91087_();
        boolean pressed = hov > 0.5f && mc.f_91067_.m_91560_();
        // fond et &#233;tiquette partag&#233;s Ui, teint&#233;s par l'alpha d'apparition
        Ui.button(g, x, y, this.f_93618_, this.f_93619_, Ui.Kind.NORMAL,
                hov > 0.5f, pressed, !this.f_93623_);

        // The label is fitted to the width minus 16 px of padding.
        Ui.buttonLabel(g, x, y, this.f_93618_, this.f_93619_,
                Ui.fit(this.m_6035_(), this.f_93618_ - 16), pressed,
                !this.f_93623_);

        // Colour and blend are reset here, or the widgets drawn next would keep this button's
        // alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    @Override
    protected void m_168797_(NarrationElementOutput narration) {
        this.m_168802_(narration);
    }
}
