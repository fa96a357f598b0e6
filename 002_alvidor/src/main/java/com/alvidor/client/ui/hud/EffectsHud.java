/*
 * Draws a left-aligned row of active effect icons with remaining time, placed 4 pixels above the
 * top of MountHud. The static flag is cleared on every render and set when a cell is drawn. top()
 * reads that flag, so it reflects the most recent render and lets elements above shift down when
 * the row is empty. The row's rectangle is reported to HudPos for the HUD editor.
 */
package com.alvidor.client.ui.hud;

import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.ui.Ui;
import com.alvidor.config.KenshiClientConfig;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Ряд активных эффектов над {@link MountHud}: иконка эффекта и оставшееся время
 * («сс» или «мм:сс», «∞» для бесконечных).
 */
public final class EffectsHud {

    private EffectsHud() {}

    /**
     * Minimum cell width; a wider time label widens its cell.
     */
    private static final int CELL = 20;
    private static boolean any;

    public static final int H = 31;

    /** Верхний край ряда эффектов, а если ряд пуст — верх {@link MountHud}. */
    public static int top(int sh) { return MountHud.top(sh) - (any ? 4 + H : 0); }

    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        any = false;
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!KenshiClientConfig.hudEffects) return;

        Collection<MobEffectInstance> effects = mc.f_91074_.m_21220_();
        boolean preview = HudEditContext.active();
        // With no effects, nothing is drawn. In editor preview, a 60-pixel placeholder rectangle
        // is still reported so the element stays placeable.
        if (effects.isEmpty()) {
            if (preview) HudPos.reportRect("effects_hud", 6, MountHud.top(sh) - 4 - H, 60, H);
            return;
        }

        int x = 6;
        int y = MountHud.top(sh) - 4 - H;
        int startX = x;
        for (MobEffectInstance e : effects) {
            // Effects failing this check are skipped and do not set the flag.
            if (!e.m_19575_()) continue;
            any = true;
            String t = e.m_267577_() ? "∞" : time(e.m_19557_());
            // Cell width is the larger of 20 and label width plus 2.
            int cw = Math.max(CELL, Ui.font().m_92895_(t) + 2);

            TextureAtlasSprite sp = mc.m_91306_().m_118732_(e.m_19544_());
            // Centres the 18-pixel icon within the cell.
            int ix = x + (cw - 18) / 2;
            // подложка, иконка и полоска снизу: цвет зависит от того, полезен ли эффект
            g.m_280509_(ix - 1, y + 1, ix + 19, y + 21, 0xFF3E240C);
            g.m_280159_(ix, y + 2, 0, 18, 18, sp);
            g.m_280509_(ix - 1, y + 21, ix + 19, y + 22,
                    e.m_19544_().m_19486_() ? 0xFFB8923E : 0xFFCB4D4E);
            Ui.textCenter(g, Component.m_237113_(t), x + cw / 2, y + CELL + 3,
                    e.m_19544_().m_19486_() ? 0xFFF0E4D4 : 0xFFE06A52, true);
            x += cw + 3;
            // Reported after every cell with the width so far, so the last call covers the whole
            // row.
            HudPos.reportRect("effects_hud", startX, y, x - startX, H);
        }
    }

    /**
     * Assumes 20 ticks per second: 900 ticks gives "45", and 1530 ticks gives 76 s, shown as
     * "1:16".
     */
    private static String time(int ticks) {
        int s = ticks / 20;
        return s < 60 ? String.valueOf(s) : (s / 60) + ":" + String.format("%02d", s % 60);
    }
}
