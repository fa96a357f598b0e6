package com.alvidor.client.renderer;

import com.alvidor.client.camera.CombatLockOn;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Lock-on target widget: four camera-facing corner brackets drawn around the entity
 * that {@link CombatLockOn} has locked, after translucent blocks, as plain
 * position-color quads with blending on and depth writes off.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class LockOnMarkerRenderer {

    private LockOnMarkerRenderer() {}

    /** All in block units, faced to the camera. */
    private static final float THICK = 0.045f;   // bracket bar thickness
    private static final float CORNER = 0.3f;    // bracket arm length, fraction of the full side
    private static final float PAD = 0.22f;      // slack outside the bounding box
    private static final float ALPHA = 0.62f;    // bracket opacity

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter keeps the brackets to a single draw per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        LivingEntity target = CombatLockOn.target();
        if (target == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // No level, as on menu screens, draws nothing.
        if (mc.f_91073_ == null) return;

        float partial = event.getPartialTick();
        double x = Mth.m_14139_(partial, target.f_19790_, target.m_20185_());
        double y = Mth.m_14139_(partial, target.f_19791_, target.m_20186_());
        double z = Mth.m_14139_(partial, target.f_19792_, target.m_20189_());
        float h = target.m_20206_();
        // Width is at least 45% of height. For h 1.8 and width 0.6 this gives 0.81, so halfW =
        // 0.625 and halfH = 1.12.
        float w = Math.max(target.m_20205_(), h * 0.45f);
        float halfW = w * 0.5f + PAD;
        float halfH = h * 0.5f + PAD;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Camera-relative, centered at mid-height.
        ps.m_85837_(x - cam.f_82479_, y - cam.f_82480_ + h * 0.5, z - cam.f_82481_);
        ps.m_252781_(mc.m_91290_().m_253208_());   // camera-facing

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The arm sweeps change sign with kx and ky, so the quads have mixed winding; culling
        // would drop some arms.
        RenderSystem.disableCull();
        // No depth writes, so the translucent brackets do not hide what is drawn after them.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f m = ps.m_85850_().m_252922_();
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // The format is position-color, so vertex() must supply exactly a position and a color.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Each corner gets two axis-aligned arms pointing inward.
        float cw = halfW * CORNER * 2f, ch = halfH * CORNER * 2f;
        for (int kx = -1; kx <= 1; kx += 2) {
            for (int ky = -1; ky <= 1; ky += 2) {
                float ox = halfW * kx, oy = halfH * ky;
                // The -kx and -ky signs point both arms from the corner toward the center.
                quad(buf, m, ox, oy, -kx * cw, -ky * THICK);   // horizontal arm
                quad(buf, m, ox, oy, -kx * THICK, -ky * ch);   // vertical arm
            }
        }
        tess.m_85914_();

        // Restores the state changed above, so later rendering is not drawn blended or without
        // culling.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        ps.m_85849_();
    }

    /** One axis-aligned quad from the corner at (ox, oy), swept by (dx, dy). */
    private static void quad(BufferBuilder buf, Matrix4f m, float ox, float oy, float dx, float dy) {
        vertex(buf, m, ox, oy);
        vertex(buf, m, ox + dx, oy);
        vertex(buf, m, ox + dx, oy + dy);
        vertex(buf, m, ox, oy + dy);
    }

    private static void vertex(BufferBuilder buf, Matrix4f m, float x, float y) {
        buf.m_252986_(m, x, y, 0f).m_85950_(1.0f, 0.93f, 0.75f, ALPHA).m_5752_();
    }
}
