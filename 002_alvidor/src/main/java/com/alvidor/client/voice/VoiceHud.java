package com.alvidor.client.voice;

import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Radio-style voice panel: a status row while you're engaged (always shows
 * what you're doing — idle or talking) plus a live "> name" row for every
 * player currently speaking.
 */
public final class VoiceHud {

    private VoiceHud() {}

    private static final int W = 112;
    private static final int ROW = 12;

    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        // Idle HUD only in the world; the editor keeps it live on its screen
        boolean preview = HudEditContext.active();
        // An open screen hides the panel, except the HUD editor, which previews it.
        if (mc.f_91080_ != null && !preview) return;

        // Left edge, vertically centred.
        int x = 6, y = sh / 2 - 30, top = y;

        VoiceMode mode = VoiceMode.get();
        if (mode != VoiceMode.OFF || preview) {
            boolean tx = VoiceClient.transmitting();
            boolean fail = VoiceClient.micFailed();
            // Priority: failure, then talking, then the idle mode hint.
            Component label = fail ? Component.m_237115_("alvidor.voice.hud.fail")
                    : tx ? Component.m_237115_("alvidor.voice.hud.talking")
                    : Component.m_237115_(mode == VoiceMode.PUSH
                            ? "alvidor.voice.hud.push" : "alvidor.voice.hud.voice");
            int dot = fail ? 0xFFCB4D4E : tx ? 0xFFA8B774 : 0xFFF0E4D4;

            Ui.hudPlate(g, x, y, W, 22);
            Ui.textLit(g, label, x + 5, y + 4, dot);
            // Live input-level bar.
            int bx = x + 5, by = y + 15, bw = W - 10;
            g.m_280509_(bx, by, bx + bw, by + 3, 0xFF1C140D);
            // inputLevel() is already clamped to 1 by the DSP, and min keeps the bar inside the
            // plate regardless.
            int fw = Math.round(bw * Math.min(1f, VoiceClient.inputLevel()));
            if (fw > 0) g.m_280509_(bx, by, bx + fw, by + 3, tx ? 0xFF6E9A2E : 0xFF9C7A2A);
            y += 24;
        }

        // "Speaking" rows — up to four names.
        // The preview shows you when nobody is speaking.
        int shown = 0;
        // Placeholder row is not counted in shown, so four real names can follow it.
        if (preview && VoiceClient.speakingIds().isEmpty()) {
            Ui.hudPlate(g, x, y, W, ROW + 2);
            Ui.textLit(g, "> " + mc.f_91074_.m_7755_().getString(), x + 5, y + 3, 0xFFA8B774);
            y += ROW + 4;
        }
        for (int id : VoiceClient.speakingIds()) {
            Entity e = mc.f_91073_.m_6815_(id);
            // Unresolved ids are skipped without using one of the four slots.
            if (e == null || shown >= 4) continue;
            Ui.hudPlate(g, x, y, W, ROW + 2);
            Ui.textLit(g, "> " + e.m_7755_().getString(), x + 5, y + 3, 0xFFA8B774);
            y += ROW + 4;
            shown++;
        }
        // Height is at least the status plate. Example: status plus one row gives 24 + 16 − 2 =
        // 38.
        HudPos.reportRect("voice_hud", 6, top, W, Math.max(22, y - top - 2));
    }
}
