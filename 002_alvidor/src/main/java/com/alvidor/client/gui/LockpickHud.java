package com.alvidor.client.gui;

import com.alvidor.client.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Client-side HUD bar for an in-progress lockpick: a chance label and a thin
 * progress strip below the centre of the screen.
 */
public final class LockpickHud {
    private LockpickHud() {}

    private static volatile float progress = 0f;
    /** Chance to open, in percent, shown in the label. */
    private static volatile int chancePct = 0;
    private static volatile String label = "";
    private static volatile boolean active = false;
    private static volatile long lastUpdateMs = 0L;

    /** Updates the displayed lockpick state. */
    public static void update(float p, int chance, String l, boolean a) {
        progress = p;
        chancePct = chance;
        label = l;
        active = a;
        lastUpdateMs = System.currentTimeMillis();
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        // Move mode still draws the bar so the user can position it.
        boolean preview = HudEditContext.active();
        if (!active && !preview) return;
        // Stale-update guard: if no update in the last 700ms, hide the bar.
        if (!preview && System.currentTimeMillis() - lastUpdateMs > 700L) {
            // Clearing active makes later frames return at the first check until the next update
            // arrives.
            active = false;
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // The bar sits 34 px below screen centre. The reported rect is 18 px tall, covering the
        // label row and the 5 px strip at +11.
        int barY = sh / 2 + 34;
        int barW = 140;
        int barX = sw / 2 - barW / 2;
        HudPos.reportRect("lockpick_hud", barX, barY, barW, 18);
        // Move-mode preview uses placeholders: 42 %, a 55 % fill and no label suffix.
        String lbl = preview ? "" : label;
        // The label key is translated only when it is non-empty.
        Component txt = Component
                .m_237110_("alvidor.hud.lockpick.chance", preview ? 42 : chancePct)
                .m_130946_(lbl.isEmpty() ? "" : " (" + I18n.m_118938_(lbl) + ")");
        Ui.textCenter(g, txt, sw / 2, barY, 0xFFF2E8CC, true);
        Ui.bar(g, barX, barY + 11, barW, 5, preview ? 0.55f : progress, 0xFFF2E8CC);
    }
}
