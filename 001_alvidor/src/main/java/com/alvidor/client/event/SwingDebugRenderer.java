package com.alvidor.client.event;

import com.alvidor.network.SwingDebugPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side consumer for {@link SwingDebugPacket}. Maintains a bounded
 * buffer of received line segments and AABBs, and renders them as
 * colour-coded debug geometry each frame. The colour is picked by the
 * kind value stored in each entry:
 *
 * <ul>
 *   <li>1 = red</li>
 *   <li>2 = yellow</li>
 *   <li>3 = grey</li>
 *   <li>4 = cyan</li>
 *   <li>anything else = translucent white</li>
 * </ul>
 *
 * Entries expire after a fixed number of ticks (client-side lifetime) so
 * stale geometry doesn't pile up when the server stops broadcasting. A cap
 * on the buffer size guards against unbounded growth.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SwingDebugRenderer {

    /**
     * In ticks of the local player's tick counter. An entry is dropped once its age exceeds 25.
     */
    private static final int LIFETIME       = 25;
    /**
     * When over the cap, the oldest entries are dropped first.
     */
    private static final int MAX_ENTRIES    = 400;

    private SwingDebugRenderer() {}

    /**
     * v holds x0,y0,z0,x1,y1,z1, then kind at index 6, so it needs at least 7 floats. For boxes
     * the two corners are the AABB bounds.
     */
    private record Entry(float[] v, boolean box, int bornTick) {}

    /**
     * accept and onRenderLevel both mutate this plain deque, so both must run on the same thread.
     */
    private static final Deque<Entry> ENTRIES = new ArrayDeque<>();
    private static int clientTick = 0;

    public static void accept(SwingDebugPacket pkt) {
        var mc = Minecraft.m_91087_();
        // Without a player, the previous tick is reused as the birth tick.
        clientTick = mc.f_91074_ != null ? mc.f_91074_.f_19797_ : clientTick;
        // Within one packet, segments are queued before boxes, so trimming removes segments first.
        for (float[] v : pkt.segs)  ENTRIES.addLast(new Entry(v, false, clientTick));
        for (float[] v : pkt.boxes) ENTRIES.addLast(new Entry(v, true,  clientTick));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ENTRIES.isEmpty()) return;

        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        int now = mc.f_91074_.f_19797_;
        // Entries live for ages 0 to 25. For example, one born at tick 100 is removed at tick 126.
        ENTRIES.removeIf(e -> (now - e.bornTick()) > LIFETIME || now < e.bornTick());
        if (ENTRIES.isEmpty()) return;

        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        var vc = buffer.m_6299_(RenderType.m_110504_());

        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // Iterate a snapshot of the current entries.
        List<Entry> snapshot = new ArrayList<>(ENTRIES);
        for (var e : snapshot) {
            // Fade is 1 at birth and 0.2 at age 20. It is floored at 0.1, so a kind-2 line at age
            // 20 has alpha 0.9 × 0.2 = 0.18.
            float fade = 1.0f - (float)(now - e.bornTick()) / (float)LIFETIME;
            // Kind is stored as a float and truncated to a byte, so 1.0 and 1.7 both map to red.
            float[] c = color((byte) e.v()[6]);
            float a = c[3] * Math.max(0.1f, fade);
            if (e.box()) {
                LevelRenderer.m_109646_(ps, vc,
                        new AABB(e.v()[0], e.v()[1], e.v()[2], e.v()[3], e.v()[4], e.v()[5]),
                        c[0], c[1], c[2], a);
            } else {
                line(ps, vc, e.v(), c[0], c[1], c[2], a);
            }
        }

        // Flushes the lines while the camera-relative pose is still pushed.
        buffer.m_109912_(RenderType.m_110504_());
        ps.m_85849_();
    }

    private static void line(PoseStack ps, VertexConsumer vc, float[] v,
                             float r, float g, float b, float a) {
        Matrix4f m = ps.m_85850_().m_252922_();
        // Normal = direction of line (good enough for debug geometry)
        float dx = v[3] - v[0], dy = v[4] - v[1], dz = v[5] - v[2];
        // The floor keeps a zero-length segment from dividing by zero.
        float len = Math.max(1e-4f, (float) Math.sqrt(dx*dx + dy*dy + dz*dz));
        dx /= len; dy /= len; dz /= len;
        vc.m_252986_(m, v[0], v[1], v[2]).m_85950_(r, g, b, a).m_252939_(ps.m_85850_().m_252943_(), dx, dy, dz).m_5752_();
        vc.m_252986_(m, v[3], v[4], v[5]).m_85950_(r, g, b, a).m_252939_(ps.m_85850_().m_252943_(), dx, dy, dz).m_5752_();
    }

    /**
     * Each call returns a new array, so callers may read it freely.
     */
    private static float[] color(byte kind) {
        if (kind == 1) return new float[] { 1f, 0.2f, 0.2f, 1.0f }; // red
        if (kind == 2) return new float[] { 1f, 0.85f, 0.2f, 0.9f }; // yellow
        if (kind == 3) return new float[] { 0.6f, 0.6f, 0.6f, 0.9f }; // grey
        if (kind == 4) return new float[] { 0.3f, 0.7f, 1.0f, 1.0f }; // cyan
        return new float[] { 1f, 1f, 1f, 0.45f }; // default (unknown) -> white
    }
}
