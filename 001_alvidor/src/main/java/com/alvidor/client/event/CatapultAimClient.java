/*
 * Handles the catapult on the client side: a launch entry point sets the local player's motion, a
 * right-click handler asks the server for a self-launch, and a render handler draws the predicted
 * path while the player sits on a catapult. The preview starts at the catapult's aim start, with
 * the aim direction normalized and scaled by its launch power. It is then stepped one tick at a
 * time using the constants in Flight. Drawing stops at the first point inside a non-air block, or
 * after MAX_TICKS segments.
 */
package com.alvidor.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

/**
 * Catapult client side: applies launch velocity to the local player, sends
 * the self-launch request, and draws the predicted trajectory arc while
 * seated. The arc steps the launch velocity with the drag and gravity in
 * {@link Flight} until it hits a non-air block.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CatapultAimClient {

    private CatapultAimClient() {}

    /**
     * Constants used only by the preview. MAX_TICKS caps the arc at 120 segments, so a shot that
     * never lands just ends in mid-air.
     */
    private static final class Flight {
        static final int MAX_TICKS = 120;
        static final float DRAG = 0.99f;
        static final float GRAVITY_PER_SQ = 0.0258f; // subtracted per tick
    }

    /** Applies a launch velocity to the local player and puts it airborne. */
    public static void applyLaunchVelocity(double vx, double vy, double vz) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        mc.f_91074_.m_20334_(vx, vy, vz);
        mc.f_91074_.f_19812_ = true;
        mc.f_91074_.f_19789_ = 0.0F;
        mc.f_91074_.m_6853_(false);
    }

    /** Right-clicking air with an empty main hand while seated on a catapult
     *  requests a self-launch from the server. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onRightClickEmpty(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickEmpty event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own empty-hand clicks count, and only while it rides a catapult
        // with nothing in the main hand.
        if (mc.f_91074_ == null || event.getEntity() != mc.f_91074_) return;
        if (!(mc.f_91074_.m_20202_() instanceof com.alvidor.entity.siege.CatapultEntity)) return;
        if (!mc.f_91074_.m_21205_().m_41619_()) return;
        com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
                new com.alvidor.network.CatapultSelfLaunchPacket());
    }

    /** Trajectory polyline while seated on a catapult. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onRenderLevel(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        if (event.getStage()
                != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        if (!(mc.f_91074_.m_20202_() instanceof com.alvidor.entity.siege.CatapultEntity cat)) {
            return;
        }

        Vec3 p = cat.aimStart(mc.f_91074_);
        // Normalizing first makes launchPower the speed in blocks per tick, whatever length aimDir
        // returns.
        Vec3 v = cat.aimDir(mc.f_91074_).m_82541_().m_82490_(cat.launchPower());

        PoseStack pose = event.getPoseStack();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110504_());

        pose.m_85836_();
        // Shifting by the negative camera position lets line() take plain world coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        var matrix = pose.m_85850_().m_252922_();
        var normal = pose.m_85850_().m_252943_();

        Vec3 prev = p;
        for (int i = 0; i < Flight.MAX_TICKS; i++) {
            Vec3 next = prev.m_82549_(v);
            // Position moves first, then velocity takes drag and gravity. For example, v = (0, 1,
            // 0) becomes (0, 0.99 - 0.0258, 0) = (0, 0.9642, 0) for the next step.
            v = v.m_82490_(Flight.DRAG).m_82492_(0.0, Flight.GRAVITY_PER_SQ, 0.0);
            // The segment entering a solid block is still drawn, so the arc ends at the impact
            // cell before the loop breaks.
            if (!mc.f_91073_.m_8055_(BlockPos.m_274446_(next)).m_60795_()) {
                line(vc, matrix, normal, prev, next);
                break;
            }
            line(vc, matrix, normal, prev, next);
            prev = next;
        }

        // The pose is popped and the buffer flushed at once, so the lines draw in this stage, not
        // with later batches.
        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110504_());
    }

    private static void line(VertexConsumer vc, org.joml.Matrix4f m,
            org.joml.Matrix3f n, Vec3 a, Vec3 b) {
        float nx = (float) (b.f_82479_ - a.f_82479_);
        float ny = (float) (b.f_82480_ - a.f_82480_);
        float nz = (float) (b.f_82481_ - a.f_82481_);
        // The 1.0e-4 floor avoids dividing by zero when two points coincide, for example at zero
        // launch power.
        float len = Math.max(1.0e-4f, (float) Math.sqrt(nx * nx + ny * ny + nz * nz));
        nx /= len;
        ny /= len;
        nz /= len;
        // Each segment emits two opaque red vertices that share the same unit direction as their
        // normal.
        vc.m_252986_(m, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_6122_(255, 40, 40, 255).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_6122_(255, 40, 40, 255).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
