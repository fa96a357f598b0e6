package com.alvidor.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The big biome-name title that fades in near the top of the screen when a
 * new region is entered. Renders at title scale, then fades out.
 * HUD-editor aware so it can be moved.
 */
public final class BiomeTitleHud {

    private static final long SHOW_MS = 4000L;
    private static final long FADE_MS = 700L;
    /** minimum time between two titles, whatever their text */
    private static final long COOLDOWN = 6_000L;

    private static volatile String text = "";
    private static volatile long shownAt = 0L;
    private static long lastTrigger = 0L;

    private BiomeTitleHud() {}

    public static void show(String biome) {
        if (biome == null || biome.isBlank()) return;
        long now = System.currentTimeMillis();
        // same region still showing -> ignore; anything else waits for the cooldown
        if (biome.equals(text) && (now - shownAt) < SHOW_MS) return;
        // The cooldown also covers different text. Because 6 s is longer than the 4 s show time, a
        // new region within 6 s of the last title is dropped, not queued.
        if (now - lastTrigger < COOLDOWN) return;
        text = biome;
        shownAt = now;
        lastTrigger = now;
    }

    /** Show a transient message in the title slot. Shares the fade timer and
     *  restarts the cooldown. */
    public static void alert(String message) {
        if (message == null || message.isBlank()) return;
        text = message;
        shownAt = System.currentTimeMillis();
        // An alert skips the cooldown but restarts it, so a biome title within 6 s afterwards is
        // dropped.
        lastTrigger = shownAt;
    }

    /** Clear the text and all timers. */
    public static void reset() {
        text = "";
        shownAt = 0L;
        lastTrigger = 0L;
    }

    /** Draws the title and reports its bounds to the HUD editor. */
    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        boolean preview = HudEditContext.active();
        if (text.isEmpty() && !preview) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        long age = System.currentTimeMillis() - shownAt;
        // Expired text is cleared here, so later frames leave at the isEmpty check without timing
        // anything.
        if (!preview && age > SHOW_MS) { text = ""; return; }

        // Preview always shows something so the drag overlay reports real bounds
        // even when no biome has fired since the world opened.
        String shown = text.isEmpty() ? I18n.m_118938_("alvidor.hud.biome_title.preview") : text;

        // fade in, hold, fade out
        float alpha = text.isEmpty() ? 1f
                : age < FADE_MS ? age / (float) FADE_MS
                : age > SHOW_MS - FADE_MS ? (SHOW_MS - age) / (float) FADE_MS : 1f;
        // Clamped to 0..1 before scaling; at age 350 ms alpha is 0.5, giving a = 127, and the same
        // holds at 3650 ms on the way out.
        int a = (int) (Math.max(0f, Math.min(1f, alpha)) * 255);
        // Below 8 the text is treated as invisible and not drawn.
        if (a < 8 && !preview) return;
        if (a < 8) a = 255;                 // preview never fades out

        int col = (a << 24) | 0xE7C060;      // soft warm gold, fading
        int cx = sw / 2, cy = (int) (sh * 0.14f);   // upper area of the screen

        final float scale = 2.2f;
        // Measured unscaled. The reported rectangle multiplies by scale, so a 100 px width reports
        // 220 px, with its left edge at cx - 110.
        int tw = mc.f_91062_.m_92895_(shown);
        // report the on-screen box so the HUD editor knows where to move it
        HudPos.reportRect("biome_title",
                cx - (int) (tw * scale / 2f), cy,
                (int) (tw * scale), (int) (mc.f_91062_.f_92713_ * scale));
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0);           // translate to target, scale
        ps.m_85841_(scale, scale, 1f);
        // blending so the alpha fade is visible
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // Offsets by half the unscaled width because the pose is already scaled; this centres the
        // text on cx.
        g.m_280056_(mc.f_91062_, shown, -tw / 2, 0, col, true);   // shadowed, centred
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        // Pops the push made above; leaving it unbalanced would shift everything drawn after it.
        ps.m_85849_();
    }
}
