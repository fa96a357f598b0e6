package com.alvidor.client.event;

import com.alvidor.client.gui.StealthEyeHud;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side debug view of the stealth system: draws on the ground, for
 * each threat reported by {@link StealthEyeHud}, its awareness ring and,
 * once the threat is alerted, its sight wedge.
 * <p>
 * Only drawn while sneaking; switched on and off with {@link #toggle()}.
 * Colours only - never touches gameplay state.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StealthVisionRenderer {

    private StealthVisionRenderer() {}

    /** Debug overlay, off by default. */
    private static boolean DEBUG = false;

    /** Angular size of one arc segment, in degrees. */
    private static final double STEP_DEG = 3.0;
    /**
     * Half-width of the band. Quads span r-band to r+band, so the wedge band is 0.64 blocks wide
     * and the ring band 0.36.
     */
    private static final double BAND_WEDGE = 0.32;
    private static final double BAND_RING = 0.18;
    /**
     * Vertices sit this far above the surface height so the fill lies on the ground rather than
     * inside it.
     */
    private static final double LIFT = 0.06;
    /**
     * Squared distance: 4096 is 64 blocks.
     */
    private static final double DRAW_DIST_SQ = 4096.0;
    /**
     * Colours are 0xRRGGBB. Alpha is supplied separately per draw.
     */
    private static final int C_DANGER = 0xE04430;
    private static final int C_ALERT = 0xE7A83C;

    /**
     * Flips the static flag and returns the new state: true means the overlay is now on.
     */
    public static boolean toggle() {
        DEBUG = !DEBUG;
        return DEBUG;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Filtering on one stage makes the overlay draw once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!DEBUG) return;
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!mc.f_91074_.m_6144_()) return; // only while sneaking
        List<int[]> threats = StealthEyeHud.threats();
        if (threats.isEmpty()) return;
        float fade = StealthEyeHud.ease();
        // Below this fade everything would be near-invisible, so the frame is skipped.
        if (fade <= 0.02F) return;

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack ps = event.getPoseStack();
        // Pushed and shifted by minus the camera position so vertices can use world coordinates.
        // Pairs with the pop at the end.
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f mat = ps.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_269166_());

        // Each threat is {entity id, awareness radius in tenths, alert level}. For example, {id,
        // 125, 2} gives a 12.5-block radius at level 2.
        for (int[] t : threats) {
            Entity e = mc.f_91073_.m_6815_(t[0]);
            if (e == null || e.m_20280_(mc.f_91074_) > DRAW_DIST_SQ) continue;
            double radius = t[1] / 10.0;
            // Skip threats with no meaningful awareness radius.
            if (radius < 1.0) continue;
            int level = t[2];

            double cx = e.m_20185_(), cz = e.m_20189_();

            // Awareness ring around the threat.
            ring(vc, mat, mc.f_91073_, cx, cz, radius, BAND_RING, C_ALERT, alpha(60, level, fade));

            // Sight wedge centred on the threat's facing, half-angle acos(0.55).
            if (level >= 1) {
                float yaw = e.m_146908_();
                double look = Math.toRadians(-yaw);
                // acos(0.55) is about 56.6 degrees, so the wedge spans about 113 degrees.
                double half = Math.acos(0.55);
                int col = level >= 2 ? C_DANGER : C_ALERT;
                arc(vc, mat, mc.f_91073_, cx, cz, radius, BAND_WEDGE, look - half, look + half, col,
                        alpha(150, level, fade));
                edge(vc, mat, mc.f_91073_, cx, cz, radius, look - half, col, alpha(110, level, fade));
                edge(vc, mat, mc.f_91073_, cx, cz, radius, look + half, col, alpha(110, level, fade));
            }
        }

        // Flushes this batch while the camera-relative pose is still pushed.
        buf.m_109912_(RenderType.m_269166_());
        ps.m_85849_();
    }

    /** Alpha scaled by the threat's alert level and the HUD fade. */
    private static int alpha(int base, int level, float fade) {
        // Multipliers are 0.55, 0.80, 1.0 and 1.25 for levels 0, 1, 2 and 3 or more. For example,
        // base 150 at level 3 with full fade gives 187. The result is clamped to 0..255.
        float k = level >= 3 ? 1.25f : (level == 2 ? 1.0f : (level == 1 ? 0.80f : 0.55f));
        return Math.max(0, Math.min(255, (int) (base * k * fade)));
    }

    private static void ring(VertexConsumer vc, Matrix4f m, Level lvl,
                             double cx, double cz, double r, double band, int rgb, int a) {
        arc(vc, m, lvl, cx, cz, r, band, 0.0, Math.PI * 2.0, rgb, a);
    }

    /** Flat ground band between two radii over an angle range. */
    private static void arc(VertexConsumer vc, Matrix4f m, Level lvl,
                            double cx, double cz, double r, double band,
                            double from, double to, int rgb, int a) {
        // Alpha of 2 or less is treated as invisible and draws nothing.
        if (a <= 2) return;
        // Segment count is degrees / 3, with at least 8. A full ring gives 120 segments; the
        // 113-degree wedge gives 37.
        int steps = Math.max(8, (int) (Math.toDegrees(to - from) / STEP_DEG));
        // Each quad spans [r-band, r+band] radially.
        double prevA = from;
        for (int i = 1; i <= steps; i++) {
            double ang = from + (to - from) * i / steps;
            quadBetween(vc, m, lvl, cx, cz, prevA, ang, r - band, r + band, rgb, a);
            prevA = ang;
        }
    }

    /** A thin radial strip from the centre out to {@code r} at angle {@code ang}. */
    private static void edge(VertexConsumer vc, Matrix4f m, Level lvl,
                             double cx, double cz, double r, double ang, int rgb, int a) {
        if (a <= 2) return;
        // Split into pieces of about 2 blocks, at least 4, so each vertex can follow the terrain
        // height. Radius 12.5 gives 6 pieces.
        int steps = Math.max(4, (int) (r / 2.0));
        // Half-width, so the line is about 0.45 blocks wide.
        double w = 0.22399999999999998; // half-width in blocks of the radial line
        for (int i = 0; i < steps; i++) {
            double r0 = r * i / steps, r1 = r * (i + 1) / steps;
            double sx = Math.sin(ang), sz = Math.cos(ang);
            double ox = sz * w, oz = -sx * w; // perpendicular
            put(vc, m, lvl, cx + sx * r0 - ox, cz + sz * r0 - oz, rgb, a);
            put(vc, m, lvl, cx + sx * r0 + ox, cz + sz * r0 + oz, rgb, a);
            put(vc, m, lvl, cx + sx * r1 + ox, cz + sz * r1 + oz, rgb, a);
            put(vc, m, lvl, cx + sx * r1 - ox, cz + sz * r1 - oz, rgb, a);
        }
    }

    private static void quadBetween(VertexConsumer vc, Matrix4f m, Level lvl,
                                    double cx, double cz,
                                    double a0, double a1, double rIn, double rOut,
                                    int rgb, int a) {
        double s0 = Math.sin(a0), c0 = Math.cos(a0);
        double s1 = Math.sin(a1), c1 = Math.cos(a1);
        put(vc, m, lvl, cx + s0 * rIn, cz + c0 * rIn, rgb, a);
        put(vc, m, lvl, cx + s0 * rOut, cz + c0 * rOut, rgb, a);
        put(vc, m, lvl, cx + s1 * rOut, cz + c1 * rOut, rgb, a);
        put(vc, m, lvl, cx + s1 * rIn, cz + c1 * rIn, rgb, a);
    }

    /** Lift to the local ground so the fill tracks rolling terrain. */
    private static void put(VertexConsumer vc, Matrix4f m, Level lvl,
                            double x, double z, int rgb, int a) {
        // Height is sampled at the floored block column of each vertex. A quad crossing a height
        // step is stretched between the two levels.
        double y = lvl.m_6924_(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(x), (int) Math.floor(z))
                + LIFT;
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a)
                .m_5752_();
    }
}
