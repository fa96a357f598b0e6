package com.alvidor.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * "z z z" sleep bubbles above an entity. Three letterforms cycle staggered upward,
 * fading in at the bottom and out at the top, drawn screen-aligned like vanilla nametags.
 */
public final class SleepZzzRenderer {

    private SleepZzzRenderer() {}

    private static final String[] LETTERS = {"z", "Z", "z"};
    private static final float CYCLE = 90f;        // ticks for one rise cycle
    private static final float RISE = 0.55f;       // blocks above the head
    private static final int TINT = 0xCFE4FF;

    public static void render(Entity entity, PoseStack ps, MultiBufferSource buffer,
                              Font font, EntityRenderDispatcher dispatcher) {
        double distSq = dispatcher.m_114471_(entity);
        // Skipped beyond 32 blocks, compared squared so no square root is needed.
        if (distSq > 32.0 * 32.0) return;

        // Fractions of the entity's height, so the letters scale with it. A height of 1.8 gives
        // 1.33.
        float base = entity.m_20206_() * 0.6f + 0.25f;
        // A per-entity offset keeps nearby sleepers from pulsing in step.
        float time = entity.f_19797_ + entity.m_19879_() * 7f;

        for (int i = 0; i < LETTERS.length; i++) {
            // Each letter occupies a phase of the shared cycle.
            float phase = (time + i * (CYCLE / LETTERS.length)) % CYCLE / CYCLE;
            float alpha = (float) Math.sin(phase * Math.PI);   // fade in, build, fade out
            // Phases near 0 or 1 are skipped because they are nearly invisible.
            if (alpha <= 0.05f) continue;
            // Peak alpha is 200, not 255, so the letters never turn fully opaque.
            int argb = ((int) (alpha * 200f) << 24) | TINT;

            ps.m_85836_();
            // A small sideways sway, up to 0.13 blocks, as the letter rises by up to RISE.
            ps.m_85837_(Math.sin(phase * 4.0) * 0.13, base + phase * RISE, 0.0);
            ps.m_252781_(dispatcher.m_253208_());              // billboard toward camera
            float scale = 0.018f + phase * 0.016f;             // grow as it drifts away
            // Negative X and Y flip the glyphs upright and unmirrored, as with nametags.
            ps.m_85841_(-scale, -scale, scale);

            Matrix4f m = ps.m_85850_().m_252922_();
            String s = LETTERS[i];
            // Centred on its own width and drawn at full brightness, whatever the light level.
            font.m_271703_(s, -font.m_92895_(s) / 2f, 0f, argb, false, m,
                    buffer, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            ps.m_85849_();
        }
    }
}
