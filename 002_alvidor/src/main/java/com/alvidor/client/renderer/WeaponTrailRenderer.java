package com.alvidor.client.renderer;

import com.alvidor.client.layer.WeaponTrailCapture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws weapon swing trails: a translucent ribbon between the blade's hilt and tip points captured
 * by {@link WeaponTrailCapture}, splined through the stored samples and faded with their age.
 * Trails of attackers with a recent confirmed hit ({@link #flashHit}) flash red for a few frames.
 */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponTrailRenderer {

    private WeaponTrailRenderer() {}

    /** Hit flashes: attacker uuid → last flash frame. */
    private static final Map<UUID, Integer> HIT_UNTIL = new HashMap<>();
    private static final int HIT_FLASH_FRAMES = 6;

    /** A hit landed: flash the attacker's trail for {@link #HIT_FLASH_FRAMES} frames. */
    public static void flashHit(UUID attacker) {
        // A hit flashes while the capture frame is at most this value, which is the current frame
        // plus 6.
        HIT_UNTIL.put(attacker, WeaponTrailCapture.frame() + HIT_FLASH_FRAMES);
    }

    /** Clears hit flashes and captured trails. */
    public static void clear() {
        HIT_UNTIL.clear();
        WeaponTrailCapture.clear();
    }
    private static final int SUBDIV = 4;             // spline steps per segment between stored points
    private static final float INTENSITY = 0.5f;     // scale on the vertex alpha
    private static final float TIP_FROM = 0.6f;      // the inner edge lies at hilt + (tip - hilt) * this

    // ---- Gradient texture: white with an alpha ramp, tinted by the vertex colours ----

    private static ResourceLocation gradientLoc;

    @SubscribeEvent
    public static void onBeforeEntities(RenderLevelStageEvent event) {
        // Start this frame's capture with the view matrix and camera position.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The same handler sees every stage. Capture starts at AFTER_SKY, before the trails
            // are drawn at AFTER_TRANSLUCENT_BLOCKS.
            WeaponTrailCapture.beginFrame(event.getPoseStack().m_85850_().m_252922_(),
                    event.getCamera().m_90583_());
        }
        // Trails draw after translucent blocks, and not in the shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (com.alvidor.client.gfx.SunShadows.inShadowPass()) return;
        draw(event);
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Collect each tracked entity's points, hit flag and origin.
        List<List<WeaponTrailCapture.Point>> todo = new ArrayList<>();
        List<Boolean> hits = new ArrayList<>();
        List<net.minecraft.world.phys.Vec3> origins = new ArrayList<>();
        for (int id : WeaponTrailCapture.tracked()) {
            List<WeaponTrailCapture.Point> pts = WeaponTrailCapture.pointsOf(id);
            if (pts == null) continue;
            Entity e = mc.f_91073_.m_6815_(id);
            // Skip entities not in the level, and the body seen from its own eyes.
            if (e == null || e instanceof net.minecraft.world.entity.LivingEntity l
                    && com.alvidor.client.camera.FirstPersonBody.ownEyes(l)) continue;
            // An attacker with no entry gets Integer.MIN_VALUE and never flashes.
            boolean hit = e != null && HIT_UNTIL.getOrDefault(e.m_20148_(), Integer.MIN_VALUE)
                    >= WeaponTrailCapture.frame();
            todo.add(pts);
            hits.add(hit);
            // Captured points are relative to this origin, which ribbon adds back.
            origins.add(WeaponTrailCapture.origin(e));
        }
        // Returning before any render state changes leaves nothing to restore.
        if (todo.isEmpty()) return;

        net.minecraft.world.phys.Vec3 cam = event.getCamera().m_90583_();
        com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // The points are in world space, so shifting by the camera position makes them
        // camera-relative under the event's pose.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f pose = ps.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();      // the strips are transparent — back faces show too
        // The strips must not write depth: a trail is transparent, its own faces would
        // occlude each other, and crossing trails would stop blending.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172814_);
        RenderSystem.setShaderTexture(0, gradient());

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // Drawing in QUADS mode means ribbon must emit vertices in groups of four.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (int i = 0; i < todo.size(); i++) {
            ribbon(buf, pose, todo.get(i), hits.get(i), origins.get(i));
        }

        // The batch is drawn before depth writes are turned back on, so the depth-mask setting
        // applies to the trails.
        tess.m_85914_();
        RenderSystem.depthMask(true);

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        // This pops the push made before the camera shift.
        ps.m_85849_();
    }

    /**
     * One entity's ribbon: each quad joins the blade at two consecutive spline steps, with the
     * alpha taken from the age fade of the stored points.
     */
    private static void ribbon(BufferBuilder buf, Matrix4f pose, List<WeaponTrailCapture.Point> pts, boolean hit,
                               net.minecraft.world.phys.Vec3 origin) {
        final float inset = TIP_FROM;
        final float energy = 1f;

        // Catmull-Rom through the stored points, SUBDIV steps per segment; the end points are
        // repeated as the outer control points.
        final int count = pts.size();
        net.minecraft.world.phys.Vec3 prevHilt = null, prevTip = null;
        float prevFade = 0f;
        // Fewer than 2 points draw nothing. With 3 points there are 2 segments, giving 5 + 4
        // spline steps and 8 quads.
        for (int i = 0; i < count - 1; i++) {
            WeaponTrailCapture.Point p0 = pts.get(Math.max(0, i - 1));
            WeaponTrailCapture.Point p1 = pts.get(i);
            WeaponTrailCapture.Point p2 = pts.get(i + 1);
            // Clamping the indices repeats the end points as outer control points.
            WeaponTrailCapture.Point p3 = pts.get(Math.min(count - 1, i + 2));
            for (int s = 0; s <= SUBDIV; s++) {
                // The first step of a later segment repeats the previous segment's last one.
                if (i > 0 && s == 0) continue;
                float u = s / (float) SUBDIV;
                net.minecraft.world.phys.Vec3 tip = catmullRom(p0.tip(), p1.tip(), p2.tip(), p3.tip(), u).m_82549_(origin);
                net.minecraft.world.phys.Vec3 blade = catmullRom(p0.hilt(), p1.hilt(), p2.hilt(), p3.hilt(), u).m_82549_(origin);
                // The inner edge moves 60% of the way from hilt to tip, so the ribbon covers only
                // the outer 40% of the blade.
                blade = blade.m_82549_(tip.m_82546_(blade).m_82490_(inset));
                float fade = energy * Math.max(0f, WeaponTrailCapture.fade(p1) * (1f - u)
                        + WeaponTrailCapture.fade(p2) * u);
                if (prevHilt != null) {
                    // The texture's u is 1 − fade, so fresh samples use the opaque side of the age
                    // gradient. v runs from 0 at the inner edge to 1 at the tip.
                    vertex(buf, pose, prevHilt, prevFade, 1f - prevFade, 0f, hit);
                    vertex(buf, pose, blade, fade, 1f - fade, 0f, hit);
                    vertex(buf, pose, tip, fade, 1f - fade, 1f, hit);
                    vertex(buf, pose, prevTip, prevFade, 1f - prevFade, 1f, hit);
                }
                prevHilt = blade;
                prevTip = tip;
                prevFade = fade;
            }
        }
    }

    // Uniform Catmull-Rom spline — passes through the stored samples themselves, so the
    // ribbon threads its points instead of shortcutting between them.
    private static net.minecraft.world.phys.Vec3 catmullRom(
            net.minecraft.world.phys.Vec3 p0, net.minecraft.world.phys.Vec3 p1,
            net.minecraft.world.phys.Vec3 p2, net.minecraft.world.phys.Vec3 p3, float u) {
        float u2 = u * u, u3 = u2 * u;
        return new net.minecraft.world.phys.Vec3(
                0.5 * (2 * p1.f_82479_ + (-p0.f_82479_ + p2.f_82479_) * u
                        + (2 * p0.f_82479_ - 5 * p1.f_82479_ + 4 * p2.f_82479_ - p3.f_82479_) * u2
                        + (-p0.f_82479_ + 3 * p1.f_82479_ - 3 * p2.f_82479_ + p3.f_82479_) * u3),
                0.5 * (2 * p1.f_82480_ + (-p0.f_82480_ + p2.f_82480_) * u
                        + (2 * p0.f_82480_ - 5 * p1.f_82480_ + 4 * p2.f_82480_ - p3.f_82480_) * u2
                        + (-p0.f_82480_ + 3 * p1.f_82480_ - 3 * p2.f_82480_ + p3.f_82480_) * u3),
                0.5 * (2 * p1.f_82481_ + (-p0.f_82481_ + p2.f_82481_) * u
                        + (2 * p0.f_82481_ - 5 * p1.f_82481_ + 4 * p2.f_82481_ - p3.f_82481_) * u2
                        + (-p0.f_82481_ + 3 * p1.f_82481_ - 3 * p2.f_82481_ + p3.f_82481_) * u3));
    }

    /** One trail vertex: pale steel normally, red while flashing a hit; alpha = fade × 0.5. */
    private static void vertex(BufferBuilder buf, Matrix4f pose, net.minecraft.world.phys.Vec3 p,
                               float fade, float u, float v, boolean hit) {
        float r = hit ? 0.75f : 0.72f;
        float g = hit ? 0.12f : 0.76f;
        float b = hit ? 0.10f : 0.82f;
        // Alpha is clamped to 0..1 and then halved.
        buf.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, Math.max(0f, Math.min(1f, fade)) * INTENSITY)
                .m_7421_(Math.max(0f, Math.min(1f, u)), v)
                .m_5752_();
    }

    // ---- The gradient texture: computed once, cached GPU-side ----

    /** White gradient texture: x = age (alpha falls off as (1 - age)^1.6),
     *  y = hilt → tip across the blade (smooth rise over 0.45..0.95, slightly dimmed at the very edge). */
    private static ResourceLocation gradient() {
        // The texture is built once, on the first draw, and reused after that.
        if (gradientLoc != null) return gradientLoc;
        int w = 64, h = 32;
        NativeImage img = new NativeImage(w, h, true);
        for (int x = 0; x < w; x++) {
            float age = x / (float) (w - 1);
            // At age 0.5, along is 0.5^1.6 ≈ 0.33.
            float along = (float) Math.pow(1f - age, 1.6);
            for (int y = 0; y < h; y++) {
                float v = y / (float) (h - 1);
                // Alpha across the blade is 0 below v 0.45 and rises to 1 at 0.95. At the very
                // edge, v 1, it is halved to 0.5.
                float across = smooth(0.45f, 0.95f, v) * (1f - 0.5f * smooth(0.97f, 1f, v));
                float a = along * across;
                int gray = 0xFF;
                int alpha = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
                // Alpha is in the top byte. The three colour channels are equal, so their byte
                // order does not matter.
                img.m_84988_(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
            }
        }
        DynamicTexture tex = new DynamicTexture(img);
        tex.m_117960_(true, false); // linear filtering, no mipmaps
        gradientLoc = Minecraft.m_91087_().m_91097_()
                .m_118490_("alvidor_weapon_trail", tex);
        return gradientLoc;
    }

    private static float smooth(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }
}
