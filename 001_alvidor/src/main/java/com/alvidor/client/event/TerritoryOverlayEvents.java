package com.alvidor.client.event;

import com.alvidor.client.gui.TerritoryOverlay;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TerritoryOutlinePacket;
import com.alvidor.network.TerritoryViewRequestPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side feeds for the territory overlay.
 *
 * <p>While the overlay is shown, asks the server for territory data every
 * 20 game ticks.
 *
 * <p>Renders a flat cross on each outlined block, plus two crossed vertical
 * planes fading upward so the marker is visible from any camera angle.
 */
@Mod.EventBusSubscriber(modid = "alvidor",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class TerritoryOverlayEvents {

    private TerritoryOverlayEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire once per phase; acting only on END keeps this to one check per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without both a world and a player there is nothing to poll for.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!KenshiKeyBindings.territoryShown()) return;
        // Poll the server once every 20 game ticks.
        if ((mc.f_91073_.m_46467_() % 20L) != 0L) return;
        KenshiPackets.CHANNEL.sendToServer(new TerritoryViewRequestPacket());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This handler is called for every render stage; drawing only at AFTER_PARTICLES draws the
        // markers once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!KenshiKeyBindings.territoryShown()) return;

        List<TerritoryOutlinePacket.P> pts = TerritoryOverlay.active();
        // With nothing to draw, return before any render state is changed, so nothing needs
        // restoring.
        if (pts.isEmpty()) return;

        Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // The vertices below are in world coordinates; shifting by the negated camera position
        // makes them relative to the camera.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Blending lets the alpha fades show. Culling is off so the quads are seen from both
        // sides. Depth writes are off so the translucent markers don't hide each other.
        RenderSystem.depthMask(false);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();
        // QUADS mode turns every four vertices into one quad, so each block adds four quads (16
        // vertices) in the order below.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (TerritoryOutlinePacket.P p : pts) {
            int color = p.color();
            // The colour is read as packed 0xRRGGBB, so 0x3366CC gives r=51, g=102, b=204; any
            // bits above the low 24 are ignored.
            int cr = (color >> 16) & 0xFF;
            int cg = (color >> 8) & 0xFF;
            int cb = color & 0xFF;

            // Each outlined block gets:
            //   - a flat cross of two strips lying just above the block's Y;
            //   - two perpendicular vertical planes that fade out upward,
            //     giving a 3D "post" silhouette from any direction.
            float x = p.x() + 0.5f;
            float z = p.z() + 0.5f;
            float y = (float) p.y() + RIBBON_LIFT;
            float half = 0.5f; // half of a block

            // Ground cross: one strip along X, one along Z.
            builder.m_252986_(matrix, x - half, y, z - half * 0.32f).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x - half, y, z + half * 0.32f).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x + half, y, z + half * 0.32f).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x + half, y, z - half * 0.32f).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x - half * 0.32f, y, z - half).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x - half * 0.32f, y, z + half).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x + half * 0.32f, y, z + half).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();
            builder.m_252986_(matrix, x + half * 0.32f, y, z - half).m_6122_(cr, cg, cb, GROUND_ALPHA).m_5752_();

            // Pillar — two perpendicular quads going up 1.1 blocks.
            float gy2 = y + GLOW_H;
            // Plane along X.
            builder.m_252986_(matrix, x - half, y, z).m_6122_(cr, cg, cb, GLOW_ALPHA).m_5752_();
            builder.m_252986_(matrix, x + half, y, z).m_6122_(cr, cg, cb, GLOW_ALPHA).m_5752_();
            // The top vertices get alpha 0, so the plane fades from GLOW_ALPHA at the base to
            // clear at y + GLOW_H.
            builder.m_252986_(matrix, x + half, gy2, z).m_6122_(cr, cg, cb, 0).m_5752_();
            builder.m_252986_(matrix, x - half, gy2, z).m_6122_(cr, cg, cb, 0).m_5752_();
            // Plane along Z.
            builder.m_252986_(matrix, x, y, z - half).m_6122_(cr, cg, cb, GLOW_ALPHA).m_5752_();
            builder.m_252986_(matrix, x, y, z + half).m_6122_(cr, cg, cb, GLOW_ALPHA).m_5752_();
            builder.m_252986_(matrix, x, gy2, z + half).m_6122_(cr, cg, cb, 0).m_5752_();
            builder.m_252986_(matrix, x, gy2, z - half).m_6122_(cr, cg, cb, 0).m_5752_();
        }

        tess.m_85914_();

        // Put back the depth, cull and blend state changed above; leaving it changed would affect
        // whatever renders after this stage.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Closes the nesting opened before the camera shift; every path past that point must reach
        // this line.
        poseStack.m_85849_();
    }

    /** Ground cross alpha. */
    private static final int GROUND_ALPHA = 210;
    /** Pillar opacity at the base — fades to 0 at the top. */
    private static final int GLOW_ALPHA = 120;
    /** Pillar height above the ground cross (in blocks). */
    private static final float GLOW_H = 1.1f;
    /** Half-width of each ground cross strip. */
    private static final float HALF_W = 0.16f;
    /** Vertical lift of the ground cross above the block's Y. */
    private static final float RIBBON_LIFT = 0.08f;
}
