package com.alvidor.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;

/**
 * Kenshi's overhead <b>speech widget</b>: the quote drawn over an opaque black plate
 * above the speaker's head. Color and size follow the speaker's mood: normal = white,
 * aggressive = orange and larger, very aggressive = red, larger still and shaking.
 */
public final class KenshiSpeechBubble {

    /** Opaque black backing painted behind the glyphs. */
    private static final int BG_COLOR = 0xFF000000;

    /** Widget text palette, by speaker mood. */
    private static final int COLOR_NORMAL = 0xFFFFFFFF;     // normal (white)
    private static final int COLOR_AGGRESSIVE = 0xFFFF7A1A; // aggressive (orange)
    private static final int COLOR_RAGE = 0xFFFF2020;       // very aggressive (red)

    /** Font scale per mood tier. */
    private static final float SCALE_NORMAL = 0.025f;
    /**
     * Against normal: aggressive is 1.24× and very aggressive 1.84×.
     */
    private static final float SCALE_AGGRESSIVE = 0.031f;
    private static final float SCALE_RAGE = 0.046f;

    /** Backing plate padding around the text, in font pixels. */
    private static final float PAD_X = 4.0f;
    private static final float PAD_Y = 3.0f;

    /** Rage-bubble shake amplitude in blocks; the phase comes from the tick count plus
     *  the entity id so a crowd doesn't shake in unison. */
    private static final double SHAKE_AMPLITUDE = 0.07d;

    private KenshiSpeechBubble() {}

    /**
     * Draw {@code text} as an overhead speech widget over {@code entity}. No-op when the
     * entity is past the nameplate render distance. {@code moodOrdinal} selects color and
     * size: 0 normal, 1 aggressive, 2 very aggressive.
     */
    public static void render(Entity entity, Component text, byte moodOrdinal, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight,
                              Font font, EntityRenderDispatcher dispatcher) {
        final int color;
        final float scale;
        // The mask reads the byte as unsigned; every value except 1 and 2 falls to normal.
        switch (moodOrdinal & 0xFF) {
            case 1: // aggressive — orange, slightly larger
                color = COLOR_AGGRESSIVE;
                scale = SCALE_AGGRESSIVE;
                break;
            case 2: // very aggressive — red, larger still
                color = COLOR_RAGE;
                scale = SCALE_RAGE;
                break;
            default: // normal — white
                color = COLOR_NORMAL;
                scale = SCALE_NORMAL;
                break;
        }

        double distSq = dispatcher.m_114471_(entity);
        // Same eligibility gate as the vanilla nameplate (Forge's render-distance check).
        if (!net.minecraftforge.client.ForgeHooksClient.isNameplateInRenderDistance(entity, distSq)) return;

        // Match the nametag's see-through behavior.
        boolean seeThrough = !entity.m_20163_();

        poseStack.m_85836_();
        // Anchor at the entity's nametag height, facing the camera.
        poseStack.m_85837_(0.0D, entity.m_278726_(), 0.0D);
        poseStack.m_252781_(dispatcher.m_253208_());
        // Only mood 2 shakes. The offset comes before the scale, so it is in blocks.
        if (moodOrdinal == 2) {
            // Rage shake with a per-entity phase.
            double t = (entity.f_19797_ + entity.m_19879_()) * 0.9d;
            float sx = (float) (Math.sin(t) * SHAKE_AMPLITUDE);
            float sy = (float) (Math.cos(t * 1.7d) * SHAKE_AMPLITUDE * 0.5d);
            poseStack.m_85837_(sx, sy, 0.0d);
        }
        // Negative x and y turn the text upright for the camera. At 0.025 the plate's 15 font
        // pixels (-3 to 12) come to 0.375 blocks.
        poseStack.m_85841_(-scale, -scale, scale);

        // Taken after shake and scale, so the glyphs and the plate share one transform.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        int textWidth = font.m_92852_(text);
        // Centers the text: a width of 50 gives x = -25.
        int x = -textWidth / 2;

        // Opaque black backing plate behind the text.
        Matrix4f frame = poseStack.m_85850_().m_252922_();
        // The render type follows seeThrough, like the text passes.
        VertexConsumer fvc = buffer.m_6299_(seeThrough
                ? net.minecraft.client.renderer.RenderType.m_269508_()
                : net.minecraft.client.renderer.RenderType.m_269058_());
        // Width 50 gives a plate from -29 to 29.
        float x0 = x - PAD_X, x1 = x + textWidth + PAD_X;
        float y0 = -PAD_Y, y1 = 12;
        float z = 0.01f; // just behind the glyphs
        fvc.m_252986_(frame, x0, y1, z).m_6122_(0, 0, 0, 0xFF).m_85969_(packedLight).m_5752_();
        fvc.m_252986_(frame, x1, y1, z).m_6122_(0, 0, 0, 0xFF).m_85969_(packedLight).m_5752_();
        fvc.m_252986_(frame, x1, y0, z).m_6122_(0, 0, 0, 0xFF).m_85969_(packedLight).m_5752_();
        fvc.m_252986_(frame, x0, y0, z).m_6122_(0, 0, 0, 0xFF).m_85969_(packedLight).m_5752_();

        // 1) see-through pass so the quote shows through walls (dim, like nametags).
        if (seeThrough) {
            // Keeps the RGB and sets alpha to 0x20, so the through-wall copy is faint.
            int dimmed = (color & 0x00FFFFFF) | 0x20000000;
            font.m_272077_(text, x, 0f, dimmed, false, pose, buffer,
                    Font.DisplayMode.SEE_THROUGH, 0, packedLight);
        }
        // 2) normal opaque pass.
        font.m_272077_(text, x, 0f, color, false, pose, buffer,
                Font.DisplayMode.NORMAL, 0, packedLight);

        // Matches the push above.
        poseStack.m_85849_();
    }
}
