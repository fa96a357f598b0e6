package com.alvidor.client.menu;

import com.alvidor.client.gui.tabs.TabStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The start-up splash.
 * <p>
 * Drawn on the menu backdrop: the Alvidor logo fades up, holds, then fades out and
 * hands off to the Kenshi title.
 * <p>
 * Skippable at any time: a key, a click, or the scroll wheel. The whole thing is
 * paced against real time rather than ticks, so it plays the same at any frame rate.
 */
@OnlyIn(Dist.CLIENT)
public class SplashScreen extends Screen {
    private static final int IN_MS = 700;
    private static final int HOLD_MS = 1600;
    private static final int OUT_MS = 600;
    /**
     * 700 + 1600 + 600 = 2900 ms from construction to hand-off.
     */
    private static final int TOTAL_MS = IN_MS + HOLD_MS + OUT_MS;

    /** The skip hint is withheld briefly so a muscle-memory keypress never catches it. */
    private static final int HINT_DELAY = 1100;

    /** Logo scale relative to its base menu width. */
    private static final float ZOOM = 1.15f;

    private final long born;
    private boolean done;

    public SplashScreen() {
        super(Component.m_237115_("alvidor.menu.splash.narrator"));
        this.born = MenuStyle.now();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // Backdrop goes down before the timeout check, so the frame that triggers the hand-off is
        // not left blank.
        MenuStyle.backdrop(g, this.f_96543_, this.f_96544_);

        long t = MenuStyle.since(born);
        if (t >= TOTAL_MS) {
            // Return straight away, so nothing is drawn after the screen switch has been
            // requested.
            finish();
            return;
        }

        // Fade up with an ease-out, then fade down along a quadratic curve after the hold.
        float in = MenuStyle.easeOut(MenuStyle.phase(born, 0, IN_MS));
        float out = MenuStyle.phase(born, IN_MS + HOLD_MS, OUT_MS);
        // The smaller of the two factors wins. During the fade-out, out = 0.5 gives 1 - 0.25 =
        // 0.75.
        float alpha = Math.min(in, 1f - out * out);

        int logoW = Math.round(MenuStyle.logoW(this.f_96543_) * ZOOM);
        int logoH = MenuStyle.logoH(logoW);

        // Centred horizontally, slightly above the vertical middle.
        int cx = this.f_96543_ / 2;
        // Shifts the logo 6 pixels up from true centre.
        int top = (this.f_96544_ - logoH) / 2 - 6;
        MenuStyle.drawLogo(g, cx, top, logoW, alpha);

        // A skip hint that waits a beat before it appears.
        float hint = MenuStyle.easeOut(MenuStyle.phase(born, HINT_DELAY, 320));
        // Taking min(hint, alpha) makes the hint fade out together with the logo.
        if (hint > 0.01f) {
            g.m_280653_(this.f_96547_, Component.m_237115_("alvidor.menu.splash.skip"),
                    cx, this.f_96544_ - 24,
                    TabStyle.alpha(0xFFB0A088, Math.round(Math.min(hint, alpha) * 255)));
        }
    }

    /** Hands off to the Kenshi title, once. */
    private void finish() {
        // Render and every input handler can call this. The flag makes only the first call switch
        // screens.
        if (done) return;
        done = true;
        Minecraft.m_91087_().m_91152_(new KenshiTitleScreen());
    }

    // -- Skippable, by anything, immediately. --

    @Override
    public boolean m_7933_(int key, int scan, int mods) { finish(); return true; }

    @Override
    public boolean m_6375_(double mx, double my, int button) { finish(); return true; }

    @Override
    public boolean m_6050_(double mx, double my, double delta) { finish(); return true; }

    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics g) { }
}
