/*
 * Draws floating text labels over every damaged block position in the current debug snapshot, once
 * per frame at the after-particles render stage. The render handler does the shared setup once:
 * the camera offset, the camera-facing rotation, the background colour and the buffer. It then
 * calls label for each position in the three lists, and each list has its own fixed colour and
 * label string. All labels are flushed in one batch at the end.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.DamageDebugOverlay;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Рисует debug-ярлыки над повреждёнными BlockPos-ами из snapshot'а
 * {@link DamageDebugOverlay#active()}.
 *
 * <p>Ярлык — мелкий ТЕКСТ: «Пролом» / «Трещина» / «Урон города». Рендерится
 * billboard-текстом на стадии AFTER_PARTICLES, в том числе через
 * DisplayMode.SEE_THROUGH — видно даже за стенами.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class DamageDebugRenderer {

    /** Масштаб шрифта в мировых единицах. */
    private static final float SCALE = 0.025F;

    /** Цвет пролома (красный). */
    private static final int BREACH_COLOR = 0xFF3319;

    /** Цвет трещины (розовый). */
    private static final int CRACK_COLOR  = 0xFF8CBF;

    /** Цвет урона по городу (фиолетовый). */
    private static final int CITY_COLOR   = 0xB233FF;

    private DamageDebugRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        DamageDebugOverlay.Snapshot snap = DamageDebugOverlay.active();
        // This check runs before any other setup, so a frame with an empty snapshot costs nothing
        // more.
        if (snap.breaches().isEmpty() && snap.cracks().isEmpty()
                && snap.cityDamage().isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        Vec3 cam = event.getCamera().m_90583_();
        Quaternionf rotation = mc.m_91290_().m_253208_();
        Font font = mc.f_91062_;
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

        // The text background opacity setting is scaled to 0..255 and placed in the alpha byte
        // with zero RGB. For example, an opacity of 0.25 gives (int) 63.75 = 63, which is
        // 0x3F000000.
        int bgColor = ((int) (mc.f_91066_.m_92141_(0.25F) * 255F)) << 24;
        // Packed light with both block and sky light at maximum, so every label is fully bright
        // wherever it stands.
        int light = 0xF000F0;

        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Label positions are world coordinates, so the stack is shifted by minus the camera
        // position to make them camera-relative.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        for (BlockPos p : snap.breaches()) label(ps, font, buffer, rotation, bgColor, light,
            p, "\u25cf \u041f\u0440\u043e\u043b\u043e\u043c", BREACH_COLOR);
        for (BlockPos p : snap.cracks())   label(ps, font, buffer, rotation, bgColor, light,
            p, "\u25cf \u0422\u0440\u0435\u0449\u0438\u043d\u0430", CRACK_COLOR);
        for (BlockPos p : snap.cityDamage()) label(ps, font, buffer, rotation, bgColor, light,
            p, "\u25cf \u0423\u0440\u043e\u043d \u0433\u043e\u0440\u043e\u0434\u0430", CITY_COLOR);

        // All labels are drawn into the shared buffer and flushed together here, before the outer
        // pose is restored.
        buffer.m_109911_();
        ps.m_85849_();
    }

    private static void label(PoseStack ps, Font font, MultiBufferSource.BufferSource buffer,
            Quaternionf rotation, int bgColor, int light,
            BlockPos pos, String text, int color) {
        Component comp = Component.m_237113_(text);
        // Billboard: поворот к камере, отрицательный масштаб по X/Y
        // разворачивает текст лицом к игроку.
        ps.m_85836_();
        // Anchors the label at the horizontal centre of the block, three quarters of the way up.
        ps.m_85837_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.75, pos.m_123343_() + 0.5);
        ps.m_252781_(rotation);
        // At 0.025 world units per font pixel, a 9-pixel-high line is about 0.225 blocks tall.
        ps.m_85841_(-SCALE, -SCALE, SCALE);
        Matrix4f mat = ps.m_85850_().m_252922_();
        // Moves the text left by half its width, so the string is centred on the anchor.
        float x = -font.m_92852_(comp) / 2F;
        // Сначала SEE_THROUGH — текст виден сквозь стены, затем обычный проход
        // поверх. Без тени.
        font.m_272077_(comp, x, 0F, color, false, mat, buffer,
            Font.DisplayMode.SEE_THROUGH, bgColor, light);
        font.m_272077_(comp, x, 0F, color, false, mat, buffer,
            Font.DisplayMode.NORMAL, bgColor, light);
        ps.m_85849_();
    }
}
