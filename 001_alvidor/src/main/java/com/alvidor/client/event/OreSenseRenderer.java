package com.alvidor.client.event;

import com.alvidor.client.gui.OreSenseOverlay;
import com.alvidor.network.OreSensePacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws labelled tags for the "Sense Resources" ore reveal: floating camera-facing text at each point —
 * a see-through pass for wall occlusion stacked under the depth-tested pass for full-strength in-world read.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class OreSenseRenderer {

    // World-space size of the label glyphs (Font units -> blocks).
    private static final float SCALE = 0.025f;

    private OreSenseRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<OreSensePacket.P> points = OreSenseOverlay.active();
        if (points.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        Vec3 cam = event.getCamera().m_90583_();
        Quaternionf cameraOrientation = mc.m_91290_().m_253208_();
        Font font = mc.f_91062_;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Dim backing box behind the text.
        int bgColor = (int) (mc.f_91066_.m_92141_(0.25f) * 255.0f) << 24;
        int packed = 15728880; // full-bright light

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        for (OreSensePacket.P p : points) {
            // A leading marker makes each found ore unmistakable; the label names it in its ore colour.
            Component label = Component.m_237113_("\u25CF ").m_7220_(Component.m_237115_(p.descriptionId()));
            // Each label gets its own push/pop so its translate, rotate and scale do not build up
            // across points.
            poseStack.m_85836_();
            // Centres the label in the ore block.
            poseStack.m_85837_(p.pos().m_123341_() + 0.5, p.pos().m_123342_() + 0.5, p.pos().m_123343_() + 0.5);
            // Rotating by the camera orientation keeps the text facing the viewer.
            poseStack.m_252781_(cameraOrientation);
            poseStack.m_85841_(-SCALE, -SCALE, SCALE); // negative X/Y to un-mirror the camera-facing quad
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            // Half the text width to the left centres the label on the block; the leading marker
            // counts toward that width.
            float x = -font.m_92852_(label) / 2.0f;
            // A see-through pass so it reads through walls,
            // then the normal depth-tested pass so it renders at full strength in-world.
            font.m_272077_(label, x, 0, p.color(), false, pose, buffers,
                    Font.DisplayMode.SEE_THROUGH, bgColor, packed);
            font.m_272077_(label, x, 0, p.color(), false, pose, buffers,
                    Font.DisplayMode.NORMAL, bgColor, packed);
            poseStack.m_85849_();
        }

        // Flushes every buffer once after all labels, including both text passes.
        buffers.m_109911_();
        poseStack.m_85849_();
    }
}
