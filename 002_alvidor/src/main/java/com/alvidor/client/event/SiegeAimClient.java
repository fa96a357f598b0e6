package com.alvidor.client.event;

import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.siege.SiegeRig;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeBallistics;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SiegeTensionPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SiegeAimClient {

    private SiegeAimClient() {}

    @Nullable private static Vec3 impact;
    private static double impactDist = -1;
    @Nullable private static Vec3 target;   // the look-ray endpoint the shot is aimed at
    private static boolean reachable;
    private static float spread;
    private static boolean readyNow;

    /** Distance to the predicted impact, or {@code -1} when there is no solution. */
    public static double impactDistance() { return impactDist; }

    /**
     * Set the local player's velocity to the given launch velocity.
     *
     * <p>Set rather than added, with fall distance reset and the player marked airborne.</p>
     */
    public static void applyLaunchVelocity(double vx, double vy, double vz) {
        // Does nothing when there is no local player.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The new velocity replaces the current one rather than adding to it.
        mc.f_91074_.m_20334_(vx, vy, vz);
        mc.f_91074_.f_19812_ = true;   // mark the impulse so the velocity is applied
        mc.f_91074_.f_19789_ = 0f;     // reset fall distance
        mc.f_91074_.m_6853_(false);    // no longer on the ground
    }

    /** Shift-scroll while seated at a siege engine to raise or lower its tension. The change is sent to the
     *  server for the turret. Outside such a seat the scroll is left alone. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignored while any screen is open, so a GUI keeps the wheel.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return; // no GUI eats the wheel
        if (!Screen.m_96639_()) return; // shift only; plain scroll is the hotbar

        // Only a seat whose station is a siege engine takes the scroll. Anywhere else the event
        // passes on untouched.
        if (!(mc.f_91074_.m_20202_() instanceof StationSeatEntity seat)
                || !(seat.station() instanceof SiegeEngineBlockEntity)) return;

        // A zero delta returns before cancelling, so it still reaches other handlers.
        if (e.getScrollDelta() == 0) return;
        e.setCanceled(true);
        // Only the sign is sent, one step per event, however far the wheel moved.
        KenshiPackets.CHANNEL.sendToServer(
                new SiegeTensionPacket(seat.turretPos(), e.getScrollDelta() > 0 ? 1 : -1));
    }

    /** One lob solve per client tick shared by the render and the banner, instead of one per frame per consumer. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Solves once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Cleared before every early return, so leaving the seat or losing the world removes the
        // marker on the next tick.
        impact = null;
        target = null;
        impactDist = -1;
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        if (!(mc.f_91074_.m_20202_() instanceof StationSeatEntity seat)
                || !(seat.station() instanceof SiegeEngineBlockEntity be) || !be.viewInit) return;
        CatapultTier tier = be.tier();
        // No aim marker for the medium tier.
        if (tier == CatapultTier.MEDIUM) return;

        // Aim by the look ray and solve the lob toward it.
        target = SiegeBallistics.lookTarget(mc.f_91074_, 1f);
        SiegeBallistics.Lob lob = SiegeBallistics.lob(mc.f_91073_, tier,
                be.launchPower(), SiegeRig.muzzle(tier, be.m_58899_(), be.viewYaw, 0f), be.viewYaw, target);
        impact = lob.impact();
        // A solution counts as reachable only when the lob lands under 3 blocks from the aim
        // point.
        reachable = impact != null && lob.miss() < 3.0;
        // With no impact, spread and readyNow keep their old values. The render skips them because
        // impact is null.
        if (impact == null) return; // no solution: no marker

        impactDist = Math.sqrt(impact.m_82557_(be.position()));
        // heavy: ring grows with distance (5 degree cone, at least 2 blocks); others a fixed 1.6.
        spread = tier == CatapultTier.HEAVY
                ? (float) Math.max(2.0, impactDist * Math.tan(Math.toRadians(5.0)))
                : 1.6f;
        readyNow = be.cooldown() == 0;
    }

    /** Whether the shot under the aim is a shot the machine will book. */
    public static boolean reachable() { return impact != null && reachable; }

    // Impact marker drawn after particles.
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The render draws only what the tick solved. A null impact draws nothing, including the
        // out-of-reach cross.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || impact == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // red when out of reach, amber once loaded, dull while reloading.
        int col = !reachable ? 0xCC4444 : readyNow ? 0xE7A83C : 0x8A7A58;
        // Time moves 0.04 per tick, smoothed by the partial tick. The triangle turns once every
        // 157 ticks or so.
        float t = (mc.f_91073_.m_46467_() + event.getPartialTick()) * 0.04f;

        PoseStack pose = event.getPoseStack();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // The pose is camera-relative, so the impact is offset by the camera position. The 0.06
        // lift keeps the marker off the ground surface.
        pose.m_85837_(impact.f_82479_ - cam.f_82479_, impact.f_82480_ - cam.f_82480_ + 0.06, impact.f_82481_ - cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        int r = col >> 16 & 0xFF, g = col >> 8 & 0xFF, b = col & 0xFF;

        // A translucent, pulsing, rotating triangle fill.
        float pulse = 0.22f + 0.08f * Mth.m_14031_(t * 3f);
        VertexConsumer q = buffers.m_6299_(RenderType.m_269166_());
        float tr = 1.1f;
        float[][] v = new float[3][];
        for (int i = 0; i < 3; i++) {
            float a = t + i * (float) (Math.PI * 2) / 3;
            v[i] = new float[] { Mth.m_14089_(a) * tr, Mth.m_14031_(a) * tr };
        }
        // The pulse swings between 0.14 and 0.30, giving an alpha of 35 to 76.
        int qa = (int) (pulse * 255);
        quad(q, m, v[0], v[1], v[2], r, g, b, qa);
        // The fill batch is flushed before the line buffer is fetched, so the strokes draw over
        // it.
        buffers.m_109912_(RenderType.m_269166_());

        VertexConsumer l = buffers.m_6299_(RenderType.m_110504_());
        Matrix3f n = pose.m_85850_().m_252943_();

        // The rim + tip strokes ride their own LINES pass on top of the fill.
        for (int i = 0; i < 3; i++) {
            float[] a = v[i], c = v[(i + 1) % 3];
            seg(l, m, n, a[0], a[1], c[0], c[1], r, g, b, 255);
            // a little stroke off each tip
            float len = Mth.m_14116_(a[0] * a[0] + a[1] * a[1]);
            // Every corner sits at radius tr, so dividing by len gives a unit direction. Each
            // stroke runs outward from 1.375 to 2.0.
            seg(l, m, n, a[0] * 1.25f, a[1] * 1.25f, a[0] / len * (tr + 0.9f), a[1] / len * (tr + 0.9f), r, g, b, 255);
        }

        // The landing ring — the spread of the shot. Segmented dash so the turning scatter reads.
        int segs = 32;
        // Stepping by 2 draws 16 dashes, each 1/32 of a turn, with equal gaps. The ring turns the
        // opposite way at half the triangle's speed.
        for (int i = 0; i < segs; i += 2) {
            float a0 = -t * 0.5f + i * (float) (Math.PI * 2) / segs;
            float a1 = -t * 0.5f + (i + 1) * (float) (Math.PI * 2) / segs;
            seg(l, m, n, Mth.m_14089_(a0) * spread, Mth.m_14031_(a0) * spread,
                    Mth.m_14089_(a1) * spread, Mth.m_14031_(a1) * spread, r, g, b, 170);
        }

        pose.m_85849_();

        // Out of reach: a cross on the look-point the shot is aimed at.
        if (!reachable && target != null) {
            pose.m_85836_();
            pose.m_85837_(target.f_82479_ - cam.f_82479_, target.f_82480_ - cam.f_82480_ + 0.06, target.f_82481_ - cam.f_82481_);
            Matrix4f mm = pose.m_85850_().m_252922_();
            Matrix3f nn = pose.m_85850_().m_252943_();
            seg(l, mm, nn, -0.7f, -0.7f, 0.7f, 0.7f, r, g, b, 200);
            seg(l, mm, nn, -0.7f, 0.7f, 0.7f, -0.7f, r, g, b, 200);
            pose.m_85849_();
        }

        buffers.m_109912_(RenderType.m_110504_());
    }

    private static void seg(VertexConsumer vc, Matrix4f m, Matrix3f n,
                            float x0, float z0, float x1, float z1, int r, int g, int b, int a) {
        float nx = x1 - x0, nz = z1 - z0;
        // The floor on the length avoids dividing by zero for a zero-length segment.
        float len = Math.max(1e-4f, Mth.m_14116_(nx * nx + nz * nz));
        // The normal carries the segment's direction in the XZ plane, so both ends get the same
        // value.
        vc.m_252986_(m, x0, 0, z0).m_6122_(r, g, b, a).m_252939_(n, nx / len, 0, nz / len).m_5752_();
        vc.m_252986_(m, x1, 0, z1).m_6122_(r, g, b, a).m_252939_(n, nx / len, 0, nz / len).m_5752_();
    }

    private static void quad(VertexConsumer vc, Matrix4f m,
                             float[] a, float[] beta, float[] c, int r, int g, int b, int alpha) {
        // The third point is sent twice. The four vertices form a quad whose last edge has no
        // length, which fills the triangle a, beta, c.
        vc.m_252986_(m, a[0], 0, a[1]).m_6122_(r, g, b, alpha).m_5752_();
        vc.m_252986_(m, beta[0], 0, beta[1]).m_6122_(r, g, b, alpha).m_5752_();
        vc.m_252986_(m, c[0], 0, c[1]).m_6122_(r, g, b, alpha).m_5752_();
        vc.m_252986_(m, c[0], 0, c[1]).m_6122_(r, g, b, alpha).m_5752_();
    }
}
