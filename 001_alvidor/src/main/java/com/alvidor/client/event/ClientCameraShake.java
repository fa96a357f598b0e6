package com.alvidor.client.event;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera shake from two streams:
 *  - SUSTAINED level, 0..1, set via {@link #setSustained}.
 *  - IMPULSES that spike the shake and decay each tick.
 *
 * Applied in {@code ViewportEvent.ComputeCameraAngles}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientCameraShake {

    private ClientCameraShake() {
    }

    private static volatile float sustained = 0f; // 0..1
    private static volatile float impulse = 0f;

    private static final float IMPULSE_DECAY = 0.06F;   // per tick

    /** Slow yaw + pitch sway amplitudes, and the squared impulse crack. */
    private static final float SUSTAIN_YAW_DEG   = 2.6f;  // 0.045 rad
    private static final float SUSTAIN_PITCH_DEG = 1.4f;  // 0.025 rad
    private static final float IMPULSE_CRACK_DEG = 3.2f;  // 0.056 rad

    /** Sets the sustained shake level, clamped to 0..1. */
    public static void setSustained(float v) {
        sustained = Math.max(0f, Math.min(1f, v));
    }

    /** Spikes the shake; the impulse decays by IMPULSE_DECAY per tick. */
    public static void impulse(float v) {
        // Input is clamped to 0..1, and a weaker impulse never lowers a stronger one that is still
        // decaying.
        impulse = Math.max(impulse, Math.max(0f, Math.min(1f, v)));
    }

    /** Drop all live shake state. */
    public static void clear() { sustained = 0f; impulse = 0f; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (impulse > 0f) {
            // At 0.06 per tick, a full impulse of 1 fades out in 17 ticks.
            impulse = Math.max(0f, impulse - IMPULSE_DECAY);
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // The stronger of the two streams scales the sway; they are not summed.
        float k = Math.max(sustained, impulse);
        if (k <= 0f) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        // Wall-clock milliseconds drive the sway, so its speed does not depend on frame rate.
        long t = System.currentTimeMillis();
        // Yaw sways with a period of about 217 ms. Pitch, at 0.043, has a period of about 146 ms,
        // with a 1.2 rad phase offset.
        float yaw = (float) (Math.sin(t * 0.029) * SUSTAIN_YAW_DEG * k);
        float pitch = (float) (Math.sin(t * 0.043 + 1.2) * SUSTAIN_PITCH_DEG * k);
        if (impulse > 0f) {
            float crack = impulse * impulse; // hits read sharper than the sway
            // The crack only adds to pitch. For example, impulse 0.5 gives crack 0.25, up to 0.8
            // degrees.
            pitch += (float) (Math.sin(t * 0.19) * IMPULSE_CRACK_DEG * crack);
        }
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
    }
}
