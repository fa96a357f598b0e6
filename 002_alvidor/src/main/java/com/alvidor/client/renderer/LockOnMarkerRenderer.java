/*
 * Draws four translucent gold corner brackets around the currently locked combat target once per
 * frame, after translucent blocks. The handler interpolates the target's position by the partial
 * tick and sizes the brackets from its hitbox. It then moves to the body centre relative to the
 * camera and turns to face the camera. Blend, cull and depth-write state is changed for one quad
 * batch and restored after the draw.
 */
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
 * A targeting bracket drawn around the locked foe — four corner brackets around the foe's
 * body, drawn as thin translucent quads.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class LockOnMarkerRenderer {

    /**
     * Bar thickness in blocks; CORNER is the share of each bracket half-extent that one arm
     * covers, doubled below.
     */
    private static final float THICK = 0.045F;
    private static final float CORNER = 0.3F;
    private static final float PAD = 0.22F;   // bracket offset outside the hitbox
    private static final float ALPHA = 0.62F;

    private LockOnMarkerRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        LivingEntity target = CombatLockOn.target();
        if (target == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float pt = event.getPartialTick();
        // Linear interpolation between the previous and current position by partial tick keeps the
        // marker smooth between game ticks.
        double ex = Mth.m_14139_(pt, target.f_19790_, target.m_20185_());
        double ey = Mth.m_14139_(pt, target.f_19791_, target.m_20186_());
        double ez = Mth.m_14139_(pt, target.f_19792_, target.m_20189_());
        float h = target.m_20206_();
        // Floors the width at 45% of height so slim entities still get a square-ish frame: height
        // 1.8 and width 0.6 give 0.81.
        float w = Math.max(target.m_20205_(), h * 0.45F);
        // Bracket half-extents around the body centre, padded outside the hitbox.
        float brX = w * 0.5F + PAD;
        // With those numbers brX = 0.405+0.22 = 0.625 and brY = 0.9+0.22 = 1.12.
        float brY = h * 0.5F + PAD;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        ps.m_85837_(ex - cam.f_82479_, ey - cam.f_82480_ + h * 0.5, ez - cam.f_82481_);
        // Camera-facing orientation.
        ps.m_252781_(mc.m_91290_().m_253208_());

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because mirroring corners by sign flips the quad winding, which would
        // otherwise hide some bars; depth writes are off so the translucent bars don't occlude
        // later geometry.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f m = ps.m_85850_().m_252922_();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Continuing the example, the horizontal arm is 0.375 long and the vertical arm 0.672.
        float armX = brX * CORNER * 2.0F;
        float armY = brY * CORNER * 2.0F;
        // sx and sy take only -1 and 1, visiting the four corners; arms and thickness point back
        // toward the centre via -sx and -sy.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float x = brX * sx;
                float y = brY * sy;
                // Horizontal + vertical arm of each corner, as thin bars.
                quad(buf, m, x, y, -sx * armX, -sy * THICK);
                quad(buf, m, x, y, -sx * THICK, -sy * armY);
            }
        }
        // Ends the batch and draws it with the state set above, so it must run before that state
        // is restored.
        tess.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        ps.m_85849_();
    }

    /** One thin-bar quad from (x, y) spanning (dx, dy) — in the marker's own plane. */
    private static void quad(BufferBuilder buf, Matrix4f m, float x, float y, float dx, float dy) {
        vertex(buf, m, x, y);
        vertex(buf, m, x + dx, y);
        vertex(buf, m, x + dx, y + dy);
        vertex(buf, m, x, y + dy);
    }

    /** A corner vertex — warm gold, translucent. */
    private static void vertex(BufferBuilder buf, Matrix4f m, float x, float y) {
        buf.m_252986_(m, x, y, 0.0F).m_85950_(1.0F, 0.93F, 0.75F, ALPHA).m_5752_();
    }
}
