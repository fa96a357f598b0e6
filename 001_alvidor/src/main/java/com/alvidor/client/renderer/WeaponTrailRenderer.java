/*
 * Draws fading translucent ribbons behind weapon swings from points recorded by
 * WeaponTrailCapture, tinting a ribbon red while its attacker's hit flash lasts. At the AFTER_SKY
 * stage the capture is handed the view matrix and camera position to begin a frame. At
 * AFTER_TRANSLUCENT_BLOCKS every tracked ribbon is drawn in one batched position-colour quad
 * buffer. Hit flashes are kept per attacker UUID as the last capture frame they show.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.layer.WeaponTrailCapture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Weapon-swing trail ribbons, drawn from the points recorded by {@link WeaponTrailCapture}.
 * A capture frame starts at AFTER_SKY; the ribbons are drawn after translucent blocks.
 * <p>Hit-flash: the ribbon turns red while the attacker's hit flash lasts.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WeaponTrailRenderer {

    /**
     * Flash length in capture frames; a flash set on frame 100 shows through frame 106 inclusive.
     */
    private static final int HIT_FLASH_FRAMES = 6;

    private WeaponTrailRenderer() {}

    /** Attacker UUID → last frame the hit flash shows. */
    private static final Map<UUID, Integer> HIT_UNTIL = new HashMap<>();

    /**
     * Flashing the same attacker again overwrites its end frame, extending the flash rather than
     * stacking it; entries leave the map only through clear.
     */
    public static void flashHit(UUID attacker) {
        HIT_UNTIL.put(attacker, WeaponTrailCapture.frame() + HIT_FLASH_FRAMES);
    }

    /**
     * Drops every hit flash and every captured trail point together.
     */
    public static void clear() { HIT_UNTIL.clear(); WeaponTrailCapture.clear(); }

    @SubscribeEvent
    public static void onBeforeEntities(RenderLevelStageEvent event) {
        // Start a new capture frame after the sky; draw after translucent blocks.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            WeaponTrailCapture.beginFrame(event.getPoseStack().m_85850_().m_252922_(),
                event.getCamera().m_90583_());
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        draw(event);
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Collect the ribbons and their hit state before drawing.
        List<List<WeaponTrailCapture.Point>> todo = new ArrayList<>();
        List<Boolean> hits = new ArrayList<>();
        for (int id : WeaponTrailCapture.tracked()) {
            List<WeaponTrailCapture.Point> pts = WeaponTrailCapture.pointsOf(id);
            if (pts == null) continue;
            Entity e = mc.f_91073_.m_6815_(id);
            // An id that the client level cannot resolve never flashes, and an attacker with no
            // entry falls back to Integer.MIN_VALUE.
            boolean hit = e != null && HIT_UNTIL.getOrDefault(e.m_20148_(), Integer.MIN_VALUE) >= WeaponTrailCapture.frame();
            todo.add(pts);
            hits.add(hit);
        }
        if (todo.isEmpty()) return;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Translating by the negated camera position places the world-space points relative to the
        // camera in the event's pose.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = ps.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so each ribbon quad shows from both sides; blend, cull and depth writes
        // are set back after the batch is drawn.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false); // translucent: depth-test but don't write depth
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < todo.size(); i++) ribbon(buf, m, todo.get(i), hits.get(i));
        tess.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        ps.m_85849_();
    }

    private static void ribbon(BufferBuilder buf, Matrix4f m, List<WeaponTrailCapture.Point> pts, boolean hit) {
        // Each consecutive pair of points yields one quad, so a list with fewer than two points
        // draws nothing.
        for (int i = 1; i < pts.size(); i++) {
            WeaponTrailCapture.Point prev = pts.get(i - 1);
            WeaponTrailCapture.Point cur = pts.get(i);
            // Negative fade values are clamped to zero, so expired points give zero alpha rather
            // than a negative one.
            float fa = Math.max(0, WeaponTrailCapture.fade(prev));
            float fb = Math.max(0, WeaponTrailCapture.fade(cur));
            // faint at the hilt edge, stronger at the tip edge
            vertex(buf, m,  prev.hilt(), 0.04f * fa, hit);
            vertex(buf, m,  cur.hilt(),  0.04f * fb, hit);
            vertex(buf, m,  cur.tip(),   0.22f * fb, hit);
            vertex(buf, m,  prev.tip(),  0.22f * fa, hit);
        }
    }

    private static void vertex(BufferBuilder buf, Matrix4f m, Vec3 p, float alpha, boolean hit) {
        buf.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_85950_(1f, hit ? 0.15f : 1f, hit ? 0.15f : 1f, Math.max(0, Math.min(1, alpha))).m_5752_();
    }
}
