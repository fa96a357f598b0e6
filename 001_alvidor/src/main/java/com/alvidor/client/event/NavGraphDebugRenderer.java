/*
 * Draws navigation-graph debug edges as world-space lines during the AFTER_PARTICLES stage. Each
 * edge in NavGraphDebugOverlay.active() runs between the centres of its two blocks, 0.55 above
 * their base. Climbs are orange, drops of two or more are red with a white three-axis cross at the
 * landing, and everything else is green. All vertices go into one shared buffer that is flushed at
 * the end. The pose stack is pushed and shifted by the negative camera position, then popped after
 * the flush, so block coordinates become camera-relative.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.NavGraphDebugOverlay;
import com.alvidor.worldgen.city.CityNavGraph;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the cached {@link com.alvidor.worldgen.city.CityNavGraph} edges (and a tick at each drop's landing)
 * as world lines. Renders {@link NavGraphDebugOverlay#active()}; no-op while it is empty.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NavGraphDebugRenderer {

    // Colours: climb = orange, drop of 2+ = red with a white landing tick, everything else = green.
    private static final float[] GREEN  = {0.25f, 0.95f, 0.35f};
    /**
     * Colours are RGB in 0..1; alpha is fixed at 0.9 inside line().
     */
    private static final float[] ORANGE = {1.00f, 0.60f, 0.10f};
    private static final float[] RED    = {1.00f, 0.15f, 0.10f};
    private static final float[] WHITE  = {1f, 1f, 1f};
    /**
     * Half-length of each tick arm in blocks, so each arm spans 0.3.
     */
    private static final float TICK_R = 0.15f;

    private NavGraphDebugRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so this restricts drawing to one pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<CityNavGraph.DebugEdge> edges = NavGraphDebugOverlay.active();
        if (edges.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Shifting by the negative camera position lets vertices be written in plain world
        // coordinates.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();

        for (CityNavGraph.DebugEdge e : edges) {
            // A climb takes precedence over drop depth. For a non-climb edge, dy = -3 gives red
            // plus a tick, and dy = -1 gives green.
            float[] c = e.climb() ? ORANGE : (e.dy() <= -2 ? RED : GREEN);
            line(vc, m, n, e.from().m_123341_() + 0.5, e.from().m_123342_() + 0.55, e.from().m_123343_() + 0.5,
                             e.to().m_123341_() + 0.5,   e.to().m_123342_() + 0.55,   e.to().m_123343_() + 0.5, c);
            if (!e.climb() && e.dy() <= -2) tick(vc, m, n, e.to(), WHITE); // landing tick
        }

        // Flushes the lines while the translated pose is still pushed.
        buffer.m_109912_(RenderType.m_110504_());
        ps.m_85849_();
    }

    /**
     * Writes one segment as two vertices that share a unit normal equal to the segment's
     * direction. From (0,0,0) to (3,4,0), l = 5 and the normal is (0.6, 0.8, 0). Near-zero length
     * falls back to straight up instead of dividing by almost nothing.
     */
    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             double x0, double y0, double z0, double x1, double y1, double z1, float[] c) {
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l > 1.0e-4f) { dx /= l; dy /= l; dz /= l; } else { dx = 0; dy = 1; dz = 0; }
        vc.m_252986_(m, (float) x0, (float) y0, (float) z0).m_85950_(c[0], c[1], c[2], 0.9f).m_252939_(n, dx, dy, dz).m_5752_();
        vc.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(c[0], c[1], c[2], 0.9f).m_252939_(n, dx, dy, dz).m_5752_();
    }

    /**
     * Three axis-aligned segments centred on the landing block, at the same 0.55 height as the
     * edge ends, so the cross meets the line's endpoint.
     */
    private static void tick(VertexConsumer vc, Matrix4f m, Matrix3f n, BlockPos p, float[] c) {
        double x = p.m_123341_() + 0.5, y = p.m_123342_() + 0.55, z = p.m_123343_() + 0.5;
        line(vc, m, n, x - TICK_R, y, z, x + TICK_R, y, z, c);
        line(vc, m, n, x, y, z - TICK_R, x, y, z + TICK_R, c);
        line(vc, m, n, x, y - TICK_R, z, x, y + TICK_R, z, c);
    }
}
