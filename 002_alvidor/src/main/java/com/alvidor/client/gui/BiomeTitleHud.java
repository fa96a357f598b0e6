package com.alvidor.client.gui;

import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.Ui;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * A big title banner across the top of the screen when you enter a new area, plus urgent alerts
 * (a wrapped plate) and omens (an oversized flickering title with a second line).
 *
 * <p>Area titles are rate-limited:
 * <ul>
 *   <li>the same name still on screen (within {@link #SHOW_MS}) is ignored,</li>
 *   <li>any title within {@link #COOLDOWN} of the last one is dropped,</li>
 *   <li>the <b>same</b> zone is not re-announced within {@link #SAME_ZONE_MS}, so bouncing across a
 *       boundary doesn't keep firing.</li>
 * </ul>
 */
public final class BiomeTitleHud {
    private BiomeTitleHud() {}

    private static final long SHOW_MS = 4000;
    private static final long FADE_MS = 700;
    /** Minimum gap between two area titles. */
    private static final long COOLDOWN = 6000;
    /** Re-announcing the <b>same</b> zone is suppressed for this long — the boundary-bounce guard. */
    private static final long SAME_ZONE_MS = 60_000;
    /** Last zone we showed, and when — for the same-zone guard. */
    private static String lastZone = "";
    private static long lastZoneAt;

    private static volatile String text = "";   // zone name, or an alert message
    private static volatile long shownAt = 0;
    private static long lastTrigger = 0;        // when we last fired (for the burst gate)

    /** Y (screen px) of the title banner. */
    public static final int TITLE_Y = 80;

    /** True while the current {@link #text} is an {@link #alert} (drawn as a small wrapped plate)
     *  rather than an area name. */
    private static boolean isAlert;

    public static void show(String biome) {
        if (biome == null || biome.isBlank()) return;
        // All guard comparisons below use the name after Names.of, not the raw argument.
        biome = Names.of(biome);
        isAlert = false;                          // an area title, not an urgent warning
        long now = System.currentTimeMillis();
        // Still on screen and same name → nothing to do.
        if (biome.equals(text) && now - shownAt < SHOW_MS) return;
        // Too soon after the last title → ignore.
        if (now - lastTrigger < COOLDOWN) return;
        // Never re-announce the same zone too soon — the A→B→A boundary flip-flop case.
        if (biome.equals(lastZone) && now - lastZoneAt < SAME_ZONE_MS) return;
        // The same-zone clock only advances when a title is actually shown; a dropped title leaves
        // the earlier announcement's time in place.
        lastZone = biome; lastZoneAt = now;
        text = biome;
        shownAt = now;
        lastTrigger = now;
    }

    /** Show an urgent warning as a small word-wrapped plate. Not subject to the area-title guards. */
    public static void alert(String message) {
        if (message == null || message.isBlank()) return;
        text = message;
        omenSub = "";                           // an alert replaces any live omen
        shownAt = System.currentTimeMillis();
        // Alerts and omens also start the COOLDOWN, so an arrival title within 6 s after them is
        // dropped.
        lastTrigger = shownAt;                  // suppress arrival titles just after an alert
        isAlert = true;
    }

    // ---- The OMEN — an oversized title with a second line ---------------------------------------
    /** The omen's second line. */
    private static volatile String omenSub = "";
    private static volatile long omenAt = 0;
    /** How long the omen holds, in ms. */
    private static final long OMEN_MS = 7000;

    /** Show {@code title} as an oversized omen with a smaller {@code sub} beneath it. */
    public static void omen(String title, String sub) {
        text = title;
        omenSub = sub;
        omenAt = System.currentTimeMillis();
        isAlert = false;
        // Shifting shownAt 3000 ms ahead makes the 4000 ms SHOW_MS expiry land at omenAt+7000,
        // i.e. exactly OMEN_MS. Keep 3000 + SHOW_MS equal to OMEN_MS.
        shownAt = omenAt + 3000;               // keeps the text alive until the omen is over
        lastTrigger = omenAt;
    }


    /** Clear the banner and all guards immediately, so nothing carries over into the next world. */
    public static void reset() { text = ""; shownAt = 0; lastTrigger = 0; isAlert = false; lastZone = ""; lastZoneAt = 0; omenSub = ""; omenAt = 0; }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        boolean preview = HudEditContext.active();   // the HUD editor previews with a sample banner
        if (text.isEmpty() && !preview) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // A live omen overrides the normal banner and alert plate for its whole 7 s.
        if (!omenSub.isEmpty() && System.currentTimeMillis() - omenAt <= OMEN_MS) {
            renderOmen(g, mc, sw);
            return;
        }
        omenSub = "";   // an expired omen must not leave its second line to ride the next plain show
        long age = System.currentTimeMillis() - shownAt;
        // Clearing text makes later frames return at the first check instead of recomputing the
        // fade.
        if (!preview && age > SHOW_MS) { text = ""; return; }

        String shown = text.isEmpty() ? I18n.m_118938_("alvidor.hud.biome_title.preview") : text;
        // Fades in over the first 700 ms and out over the last 700 ms. E.g. age 350 gives 0.5, and
        // age 3650 also gives 0.5.
        float alpha = text.isEmpty() ? 1f
                : age < FADE_MS ? age / (float) FADE_MS
                : age > SHOW_MS - FADE_MS ? (SHOW_MS - age) / (float) FADE_MS
                : 1f;
        alpha = Math.max(0f, Math.min(1f, alpha));
        int a = (int) (alpha * 255f);
        // Nearly transparent frames are skipped rather than drawn.
        if (a < 8 && !preview) return;
        if (a < 8) a = 255;                     // previews stay visible at full brightness
        int col = (a << 24) | 0xF0E4D4;

        int x = sw / 2, y = TITLE_Y;
        if (isAlert && !text.isEmpty()) {
            // A warning is a word-wrapped text block on a plate, at normal text size.
            int w = Math.min(300, sw - 40);
            List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(Component.m_237113_(shown), w - 12);
            int lw = 0; for (FormattedCharSequence l : lines) lw = Math.max(lw, mc.f_91062_.m_92724_(l));
            // Each wrapped line is 10 px, plus 4 px padding above and below.
            int ph = lines.size() * 10 + 8;
            HudPos.reportRect("biome_title", x - lw / 2 - 6, y, lw + 12, ph);
            RenderSystem.enableBlend();
            Ui.hudPlate(g, x - lw / 2 - 6, y, lw + 12, ph);
            int bad = (a << 24) | 0xBEB840;                 // urgent gold
            for (int i = 0; i < lines.size(); i++)
                g.m_280649_(mc.f_91062_, lines.get(i), x - mc.f_91062_.m_92724_(lines.get(i)) / 2, y + 4 + i * 10, bad, true);
            RenderSystem.disableBlend();
            return;
        }
        int tw = mc.f_91062_.m_92895_(shown);
        // At 2x scale the text is tw*2 wide and centred on x, so the box runs from x-tw to x+tw.
        HudPos.reportRect("biome_title", x - tw, y, tw * 2, 18);   // the box it occupies (drag handle)
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0f);
        pose.m_85841_(2f, 2f, 1f);
        RenderSystem.enableBlend();          // blend on for the faded alpha
        // -tw/2 is in scaled units; after the 2x scale it centres the title on x.
        g.m_280056_(mc.f_91062_, shown, -tw / 2, 0, col, true);
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /** The OMEN — a 3x title, dark red over a black offset, fading in and out with a constant
     *  flicker and a slight tremor, above a small grey second line. */
    private static void renderOmen(GuiGraphics g, Minecraft mc, int sw) {
        long age = System.currentTimeMillis() - omenAt;
        float in = Math.min(1f, age / 1400f);                       // fade in over 1.4 s
        float out = Math.min(1f, (OMEN_MS - age) / 1400f);          // fade out over the last 1.4 s
        float alpha = Math.max(0f, Math.min(in, out));
        // The flicker — a low, irregular brightness wobble.
        double t = age / 1000.0;
        float flick = (float) (0.78 + 0.22 * Math.sin(t * 7.3) * Math.sin(t * 2.9));
        // One 170 ms slot in every 11, about every 1.87 s, drops the brightness to a quarter.
        if ((age / 170) % 11 == 0) flick *= 0.25f;                  // an occasional hard dip
        int a = (int) (255f * alpha * flick);
        if (a < 6) return;

        String title = text, sub = omenSub;
        int tw = mc.f_91062_.m_92895_(title);
        // A faint tremor on the title itself.
        float jx = (float) (Math.sin(t * 31) * 1.2 * alpha), jy = (float) (Math.cos(t * 27) * 0.9 * alpha);
        int x = sw / 2, y = TITLE_Y;
        // The box is three times the unscaled width, centred on x, to match the 3x title.
        HudPos.reportRect("biome_title", x - tw * 3 / 2, y, tw * 3, 30);
        RenderSystem.enableBlend();
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x + jx, y + jy, 0f);
        pose.m_85841_(3f, 3f, 1f);
        // Black offset first, then the red title over it.
        g.m_280056_(mc.f_91062_, title, -tw / 2 + 1, 1, (a << 24) | 0x000000, false);
        g.m_280056_(mc.f_91062_, title, -tw / 2, 0, (a << 24) | 0x9A1212, false);
        pose.m_85849_();
        int sa = (int) (a * 0.8f);
        // Drawn after the pose is popped, so the second line is normal size, centred 34 px below
        // the title.
        g.m_280137_(mc.f_91062_, sub, x, y + 34, (sa << 24) | 0x8E8E96);
        RenderSystem.disableBlend();
    }
}
