/*
 * Draws a camera-facing speech bubble above an entity, made of a dark plate with centred text,
 * with colour and size chosen by a mood byte and a shaking motion for rage. The single render call
 * exits early while the trailer camera is active or the entity is outside nameplate distance. It
 * then saves the pose stack, positions, orients and scales it, and emits the plate quad. Next come
 * the text passes, and the pose stack is restored at the end.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.talk.TalkText;
import com.alvidor.dev.TrailerClock;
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
 * 3D speech bubble — a dark plate with the talk text, floating above an entity while it talks.
 * Drawn in the same style as the vanilla nametag.
 */
public final class KenshiSpeechBubble {

    // ARGB; the backdrop plate colour.
    private static final int BG_COLOR = 0xFF000000;
    // Text colours per mood: normal white, aggressive orange, rage red.
    private static final int COLOR_NORMAL = 0xFFFFFFFF;
    private static final int COLOR_AGGRESSIVE = 0xFFFF7A1A;
    private static final int COLOR_RAGE = 0xFFFF2020;

    private static final float SCALE_NORMAL = 0.025F;
    private static final float SCALE_AGGRESSIVE = 0.031F;
    private static final float SCALE_RAGE = 0.046F;

    private static final float PAD_X = 4.0F;
    private static final float PAD_Y = 3.0F;

    /**
     * Added as a translation before the scale call, so it is in block units: 0.07 on x and 0.035
     * on y.
     */
    private static final double SHAKE_AMPLITUDE = 0.07; // applied before scaling

    private KenshiSpeechBubble() {}

    /**
     * Renders the bubble. {@code moodOrdinal} is the mood's ordinal — 1 aggressive (larger,
     * orange), 2 rage (largest, red, shaking).
     */
    public static void render(Entity entity, Component text, byte moodOrdinal, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight, Font font,
                              EntityRenderDispatcher dispatcher) {
        // Hidden while the trailer camera is active.
        if (TrailerClock.camActive) {
            return;
        }
        text = TalkText.resolve(text);
        // Masking reads the byte as unsigned, so a negative byte such as -1 becomes 255 and falls
        // to the normal style; only 1 and 2 select the other moods.
        int mood = moodOrdinal & 0xFF;
        int color = switch (mood) {
            case 1 -> COLOR_AGGRESSIVE;
            case 2 -> COLOR_RAGE;
            default -> COLOR_NORMAL;
        };
        // Scale converts font pixels to blocks: 0.025 gives 40 pixels per block, while rage at
        // 0.046 draws text nearly twice as large.
        float scale = switch (mood) {
            case 1 -> SCALE_AGGRESSIVE;
            case 2 -> SCALE_RAGE;
            default -> SCALE_NORMAL;
        };

        double sqDist = dispatcher.m_114471_(entity);
        if (!ForgeHooksClient.isNameplateInRenderDistance(entity, sqDist)) {
            return;
        }

        // Decides both the plate's render type and whether the faint see-through text pass runs.
        boolean seeThrough = !entity.m_20163_();
        float offsetY = entity.m_278726_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, offsetY, 0.0);
        poseStack.m_252781_(dispatcher.m_253208_()); // face the camera
        // Sine at rate 1 on x and cosine at rate 1.7 on y keep the offset from tracing a simple
        // repeating loop.
        if (mood == 2) {
            // Rage shakes — a two-frequency wobble in camera-facing space.
            double t = (entity.f_19797_ + entity.m_19879_()) * 0.9;
            float sx = (float)(Math.sin(t) * SHAKE_AMPLITUDE);
            float sy = (float)(Math.cos(t * 1.7) * SHAKE_AMPLITUDE * 0.5);
            poseStack.m_85837_(sx, sy, 0.0);
        }
        // Negative x and y flip the font's screen-style axes so text reads left to right and
        // upright; the same factor keeps proportions.
        poseStack.m_85841_(-scale, -scale, scale);
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        int textWidth = font.m_92852_(text);
        // Centres the text on the entity, so a 40-pixel string starts at -20.
        int textX = -textWidth / 2;

        // Dark backdrop plate.
        VertexConsumer background = buffer.m_6299_(seeThrough ? RenderType.m_269508_() : RenderType.m_269058_());
        // The plate pads 4 pixels on each side horizontally and spans from 3 above the text line
        // to 12 below it; for width 40 it covers x -24..24.
        float x0 = textX - PAD_X;
        float x1 = textX + textWidth + PAD_X;
        float y0 = -PAD_Y;
        float y1 = 12.0F;
        // Four corners in order (x0,y1), (x1,y1), (x1,y0), (x0,y0) form one quad; alpha is fixed
        // at 255 regardless of the colour constant's alpha byte.
        background.m_252986_(pose, x0, y1, BG_COLOR_BG_Z).m_6122_(R(BG_COLOR), G(BG_COLOR), B(BG_COLOR), 255).m_85969_(packedLight).m_5752_();
        background.m_252986_(pose, x1, y1, BG_COLOR_BG_Z).m_6122_(R(BG_COLOR), G(BG_COLOR), B(BG_COLOR), 255).m_85969_(packedLight).m_5752_();
        background.m_252986_(pose, x1, y0, BG_COLOR_BG_Z).m_6122_(R(BG_COLOR), G(BG_COLOR), B(BG_COLOR), 255).m_85969_(packedLight).m_5752_();
        background.m_252986_(pose, x0, y0, BG_COLOR_BG_Z).m_6122_(R(BG_COLOR), G(BG_COLOR), B(BG_COLOR), 255).m_85969_(packedLight).m_5752_();

        if (seeThrough) {
            // The faint pass keeps the mood's RGB but forces alpha to 0x20, so rage 0xFFFF2020
            // becomes 0x20FF2020 and shows dimly through walls beneath the normal pass.
            font.m_272077_(text, textX, 0, (color & 0x00FFFFFF) | 0x20000000, false, pose, buffer,
                    Font.DisplayMode.SEE_THROUGH, 0, packedLight);
        }
        font.m_272077_(text, textX, 0, color, false, pose, buffer, Font.DisplayMode.NORMAL, 0, packedLight);

        poseStack.m_85849_();
    }

    /**
     * Offsets the plate's depth from the text at z 0 so the two surfaces do not fight.
     */
    private static final float BG_COLOR_BG_Z = 0.01F;

    /**
     * Channel extractors for a packed ARGB int; for 0xFF000000 all three return 0.
     */
    private static int R(int c) { return (c >> 16) & 255; }
    private static int G(int c) { return (c >> 8) & 255; }
    private static int B(int c) { return c & 255; }
}
