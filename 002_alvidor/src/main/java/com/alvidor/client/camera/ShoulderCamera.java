package com.alvidor.client.camera;

import com.alvidor.block.StationSeatEntity;
import com.alvidor.client.event.PlayerCameraEvents;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.mixin.render.CameraAccessor;
import com.alvidor.mount.Mounts;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Over-the-shoulder third-person camera: an offset from the player's eye that is pulled in
 * when blocks are in the way and eased on side swaps and mounting. Also provides
 * {@link #aimDirection()}, the direction from the eye toward what the camera is looking at.
 * Inactive outside the back third-person view, when disabled in the config, or on a station seat.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ShoulderCamera {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ShoulderCamera() {}

    /** Follow distance behind the eye, sideways shoulder offset and height offset. */
    private static final double DISTANCE = 3.0;
    private static final double SIDE = 0.75;
    private static final double UP = 0.25;

    /** Extra distance and height added while mounted. */
    private static final double MOUNT_DISTANCE = 1.4;
    private static final double MOUNT_UP = 0.45;

    /** Easing time constants in seconds: distance ease-out and side swap. */
    private static final double TAU_OUT = 0.25;
    private static final double TAU_SIDE = 0.15;

    /** Gap kept between the camera and a blocking surface. */
    private static final double SKIN = 0.15;

    /** Length of the aim ray in blocks. */
    private static final double AIM_RANGE = 48.0;

    /**
     * Set only by the shoulder-swap key; sideSmooth eases toward it, so the camera slides across
     * instead of jumping.
     */
    private static int side = 1;            // +1 right shoulder, -1 left
    private static double sideSmooth = 1.0; // signed collar width in [-1, 1]
    /**
     * A fraction of the offset in [0, 1]. A negative value makes the next frame snap straight to
     * the measured clearance.
     */
    private static double distSmooth = -1.0; // < 0 = uninitialised
    private static double mounted;          // 0 on foot .. 1 seated
    /**
     * 0 until the first active frame, which then uses a 60 fps step. It is not reset while
     * inactive, so the first frame after a pause takes the 0.1 s cap.
     */
    private static long lastNanos;

    /** Aim direction from the player's eye; null while the camera is inactive. */
    private static Vec3 aimDir;

    public static Vec3 aimDirection() {
        return aimDir;
    }

    public static void toggleSide() {
        side = -side;
    }

    /**
     * If any condition fails, the camera is off for this frame: the aim direction is cleared and
     * distance easing restarts.
     */
    private static boolean active(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        return KenshiClientConfig.shoulderCamera
                && p != null && mc.f_91073_ != null
                && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && mc.m_91288_() == p
                && !p.m_5833_() && !p.m_5803_() && !p.m_21255_()
                && !PlayerCameraEvents.localDown()
                && !(p.m_20202_() instanceof StationSeatEntity);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drains every queued press. Presses made while inactive are consumed and dropped, so they
        // cannot swap sides later.
        while (KenshiKeyBindings.SHOULDER_SWAP.m_90859_()) {
            if (active(mc)) toggleSide();
        }
    }

    /**
     * HIGH runs ahead of TurretCamera's LOW handler. The two never both move the camera, because
     * this one needs the back third-person view and no station seat.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active(mc)) {
            // A null aim tells callers the shoulder camera is off.
            aimDir = null;
            distSmooth = -1.0;
            return;
        }
        LocalPlayer p = mc.f_91074_;
        float pt = (float) event.getPartialTick();

        long now = System.nanoTime();
        // The 0.1 s cap limits each frame's easing step to at most 1 - exp(-0.1/0.15) ≈ 0.49 of
        // the side gap.
        double dt = lastNanos == 0 ? 0.016 : Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;

        // Look and right vectors from the camera angles.
        float yaw = event.getYaw() * 0.017453292F;
        float pitch = event.getPitch() * 0.017453292F;
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));

        Vec3 pivot = p.m_20299_(pt);

        // Ease the shoulder side and the mount blend, then build the camera offset from the eye.
        sideSmooth += (side - sideSmooth) * (1.0 - Math.exp(-dt / TAU_SIDE));
        double mountWant = Mounts.mounted(p) ? 1.0 : 0.0;
        // Mount blend time constant is 0.35 s.
        mounted += (mountWant - mounted) * (1.0 - Math.exp(-dt / 0.35));
        // On foot the offset is 3 back, 0.75 sideways and 0.25 up. Fully mounted it is 4.4 back,
        // 0.4125 sideways and 0.7 up.
        Vec3 offset = look.m_82490_(-(DISTANCE + MOUNT_DISTANCE * mounted))
                .m_82549_(right.m_82490_(SIDE * (1.0 - 0.45 * mounted) * sideSmooth))
                .m_82520_(0, UP + MOUNT_UP * mounted, 0);

        double free = clearance(mc, pivot, offset);
        // A closer obstruction is applied at once, so the camera never sits inside a block. Free
        // space is regained gradually, so the camera does not pop outward.
        if (distSmooth < 0 || free < distSmooth) {
            distSmooth = free; // snap in instantly
        } else {
            distSmooth += (free - distSmooth) * (1.0 - Math.exp(-dt / TAU_OUT)); // ease back out
        }

        Vec3 cam = pivot.m_82549_(offset.m_82490_(distSmooth));
        ((CameraAccessor) event.getCamera()).alvidor$setPosition(cam.f_82479_, cam.f_82480_, cam.f_82481_);

        // The aim ray starts from the final camera position, after collision pull-in.
        aimDir = aimFrom(mc, p, cam, look, pivot);
    }

    /** Largest fraction of {@code offset} the camera can travel before hitting a block,
     *  probed from 8 corner points around {@code from}. */
    static double clearance(Minecraft mc, Vec3 from, Vec3 offset) {
        double len = offset.m_82553_();
        // A near-zero offset cannot be blocked, and dividing by len would blow up.
        if (len < 1e-4) return 1.0;
        double best = 1.0;
        // The bits of i pick ±0.1 on each axis, giving the 8 corners of a 0.2 cube. For example, i
        // = 5 (binary 101) gives (+0.1, -0.1, +0.1).
        for (int i = 0; i < 8; i++) {
            double ox = ((i & 1) * 2 - 1) * 0.1;
            double oy = (((i >> 1) & 1) * 2 - 1) * 0.1;
            double oz = (((i >> 2) & 1) * 2 - 1) * 0.1;
            Vec3 a = from.m_82520_(ox, oy, oz);
            Vec3 b = a.m_82549_(offset);
            HitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                    a, b, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() == HitResult.Type.MISS) continue;
            // stop a skin-length short of the hit point
            double f = (hit.m_82450_().m_82554_(a) - SKIN) / len;
            best = Math.min(best, Math.max(0.0, f));
        }
        return best;
    }

    /** Direction from the eye toward what the camera ray hits: blocks first, then entities
     *  along the ray. Falls back to the look vector when the target is too close or behind. */
    private static Vec3 aimFrom(Minecraft mc, LocalPlayer p, Vec3 cam, Vec3 look, Vec3 eye) {
        // Ray end used as the target when nothing is hit within 48 blocks.
        Vec3 end = cam.m_82549_(look.m_82490_(AIM_RANGE));
        HitResult block = mc.f_91073_.m_45547_(new ClipContext(
                cam, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        Vec3 target = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();

        // Inflated by 1 so entities beside the ray are considered. They are searched only up to
        // the block hit, so one behind a wall is not picked.
        AABB area = new AABB(cam, target).m_82400_(1.0);
        EntityHitResult ent = ProjectileUtil.m_37287_(p, cam, target, area,
                e -> !e.m_5833_() && e.m_6087_() && e != p && !p.m_20365_(e)
                        && e.m_20202_() != p, cam.m_82557_(target));
        if (ent != null) target = ent.m_82450_();

        Vec3 d = target.m_82546_(eye);
        // Falls back when the target is within 0.5 blocks of the eye (squared 0.25), or lies at or
        // behind the eye relative to the look direction.
        if (d.m_82556_() < 0.25 || d.m_82526_(look) <= 0) return look;
        return d.m_82541_();
    }
}
