/*
 * Each frame at the after-particles stage, the debug lines currently held by the overlay are drawn
 * into a single line buffer, which is flushed once at the end. Block coordinates are shifted by
 * the negated camera position, so every vertex is emitted relative to the camera. onRenderLevel
 * picks a colour and shape for each entry's kind. It hands segments to line, which writes one
 * two-vertex segment; tick builds a three-axis cross from three line calls. The colour arrays are
 * shared, read-only RGB triples.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.NavGraphDebugOverlay;
import com.alvidor.network.NavGraphDebugPacket;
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
 * Draws the nav-graph debug overlay: node markers (kinds 10-13) as vertical
 * columns topped by a cross, and every other kind as a coloured line between
 * two blocks, lifted above the floor. Kinds 1 and 2 get a white cross at their
 * end point. Only renders while the overlay has active lines.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NavGraphDebugRenderer {

    private NavGraphDebugRenderer() {}

    /**
     * Components are RGB in the 0..1 range, read as c[0], c[1] and c[2]; the alpha is always 0.9
     * and is added inside line.
     */
    private static final float[] GREEN = {0.25f, 0.95f, 0.35f};
    private static final float[] ORANGE = {1.0f, 0.6f, 0.1f};
    private static final float[] RED = {1.0f, 0.15f, 0.1f};
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    private static final float[] BLUE = {0.2f, 0.45f, 1.0f};
    private static final float[] YELLOW = {1.0f, 0.95f, 0.2f};
    private static final float[] MAGENTA = {0.85f, 0.25f, 1.0f};
    private static final float[] GREY = {0.55f, 0.55f, 0.55f};
    private static final float[] PALE = {0.75f, 0.8f, 0.75f};
    private static final float[] CYAN = {0.1f, 0.95f, 1.0f};
    private static final float[] PALE_CYAN = {0.6f, 0.9f, 0.95f};

    /**
     * Half-length of each cross arm, so every arm of a tick spans 0.3 blocks.
     */
    private static final float TICK_R = 0.15f;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the lines are drawn at this one stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<NavGraphDebugPacket.Line> edges = NavGraphDebugOverlay.active();
        // An empty list returns before the buffer or the pose stack is touched.
        if (edges.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Translating by the negated camera position makes block coordinates camera-relative: with
        // the camera at x=100.3, a block centre at x=100.5 lands at 0.2.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();

        for (NavGraphDebugPacket.Line e : edges) {
            int k = e.kind();
            // Node markers use only from(); their to() is ignored.
            if (k >= 10 && k <= 13) {
                // Node marker: a vertical column with a cross on top.
                float[] c = switch (k) {
                    case 11 -> BLUE;
                    case 12 -> YELLOW;
                    case 13 -> PALE;
                    default -> GREEN;
                };
                // The column runs from 0.05 above the block's floor up to 1.6 above it: for block
                // (4,64,7) it goes from (4.5,64.05,7.5) to (4.5,65.6,7.5).
                double x = e.from().m_123341_() + 0.5, y = e.from().m_123342_(),
                        z = e.from().m_123343_() + 0.5;
                line(vc, m, n, x, y + 0.05, z, x, y + 1.6, z, c);
                // tick adds 0.55 to the position above, so for block (4,64,7) the cross is centred
                // at y=65.55 and its vertical arm spans 65.4 to 65.7, crossing the column's top.
                tick(vc, m, n, e.from().m_7494_(), c);
                continue;
            }
            float[] c = switch (k) {
                case 1 -> RED;
                case 2 -> MAGENTA;
                case 3 -> ORANGE;
                case 4 -> YELLOW;
                case 5 -> GREY;
                case 20 -> CYAN;
                case 21 -> PALE_CYAN;
                default -> GREEN;
            };
            // Kinds 20 and up are drawn higher above the floor than the other lines.
            double lift = k >= 20 ? 1.2 : 0.55;
            // Ends are block centres in x and z. With lift 0.55, an edge from (0,64,0) to (3,64,0)
            // runs from (0.5,64.55,0.5) to (3.5,64.55,0.5).
            line(vc, m, n,
                e.from().m_123341_() + 0.5, e.from().m_123342_() + lift, e.from().m_123343_() + 0.5,
                e.to().m_123341_() + 0.5, e.to().m_123342_() + lift, e.to().m_123343_() + 0.5, c);
            // The cross is centred 0.55 above the end block's floor, the same height as these
            // kinds' lines, so it sits on the line's end point.
            if (k == 1 || k == 2) {
                tick(vc, m, n, e.to(), WHITE);
            }
        }

        // A single flush after the loop draws every queued segment together.
        buffer.m_109912_(RenderType.m_110504_());
        ps.m_85849_();
    }

    /**
     * Writes two vertices with the same colour and the same normal, which is the unit direction
     * from start to end.
     */
    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f n,
            double x0, double y0, double z0, double x1, double y1, double z1, float[] c) {
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For dx=3, dy=0, dz=4, len is 5 and the normal is (0.6,0,0.8). Segments shorter than
        // 1e-4, such as a zero-length one, get the upward normal (0,1,0) instead of a division by
        // almost zero.
        if (len > 1.0e-4f) { dx /= len; dy /= len; dz /= len; } else { dx = 0; dy = 1; dz = 0; }
        vc.m_252986_(m, (float) x0, (float) y0, (float) z0).m_85950_(c[0], c[1], c[2], 0.9f)
                .m_252939_(n, dx, dy, dz).m_5752_();
        vc.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(c[0], c[1], c[2], 0.9f)
                .m_252939_(n, dx, dy, dz).m_5752_();
    }

    /**
     * Three axis-aligned segments of length 2*TICK_R meet at a point centred in the block and 0.55
     * above its floor.
     */
    private static void tick(VertexConsumer vc, Matrix4f m, Matrix3f n, BlockPos p, float[] c) {
        double x = p.m_123341_() + 0.5, y = p.m_123342_() + 0.55, z = p.m_123343_() + 0.5;
        line(vc, m, n, x - TICK_R, y, z, x + TICK_R, y, z, c);
        line(vc, m, n, x, y, z - TICK_R, x, y, z + TICK_R, c);
        line(vc, m, n, x, y - TICK_R, z, x, y + TICK_R, z, c);
    }
}
