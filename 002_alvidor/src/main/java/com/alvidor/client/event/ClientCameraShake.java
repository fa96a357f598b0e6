package com.alvidor.client.event;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only camera shake — purely cosmetic, no gameplay effect.
 *
 * <p>Two sources: a sustained sway and a decaying impulse, both 0..1. The
 * stronger one, scaled by a client option slider, sets the sway amplitude;
 * the impulse also adds a fast pitch jolt. The offsets are added onto the
 * camera angles in {@link ViewportEvent.ComputeCameraAngles}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientCameraShake {
    private ClientCameraShake() {}

    /** Impulse intensity lost per client tick. */
    private static final float IMPULSE_DECAY = 0.06f;

    // Sustained sway intensity and decaying impulse intensity, both 0..1.
    private static volatile float sustained;
    private static volatile float impulse;
    private static final float SUSTAIN_YAW_DEG = 2.6f;
    private static final float SUSTAIN_PITCH_DEG = 1.4f;
    private static final float IMPULSE_CRACK_DEG = 3.2f;

    /** Set the sustained shake intensity, clamped to 0..1. 0 = none. */
    public static void setSustained(float v) { sustained = Math.max(0f, Math.min(1f, v)); }

    /** Raise the impulse to at least {@code v} (clamped to 0..1); it decays
     *  each tick. */
    public static void impulse(float v) { impulse = Math.max(impulse, Math.max(0f, Math.min(1f, v))); }

    /** Clear both shakes. */
    public static void clear() { sustained = 0; impulse = 0; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Floored at 0 so the impulse never goes negative.
        if (impulse > 0f) impulse = Math.max(0f, impulse - IMPULSE_DECAY);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // The option slider scales the shake; 0 turns it off.
        float k = Math.max(sustained, impulse)
                * mc.f_91066_.m_231924_().m_231551_().floatValue();
        if (k <= 0f) return;
        // No shake without a player or under a screen.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // Wall-clock time keeps the sway moving smoothly between ticks at any frame rate.
        long t = System.currentTimeMillis();
        // Sway: sines of different frequencies per axis so yaw and pitch
        // don't move in lockstep.
        float yaw = (float) (Math.sin(t * 0.029) * SUSTAIN_YAW_DEG * k);
        float pitch = (float) (Math.sin(t * 0.043 + 1.2) * SUSTAIN_PITCH_DEG * k);
        // Impulse jolt: a fast pitch oscillation whose strength falls off with
        // the square of the decaying impulse.
        if (impulse > 0f) {
            // Squared, so an impulse of 0.5 gives a quarter of the full jolt.
            float crack = impulse * impulse;
            pitch += (float) (Math.sin(t * 0.19) * IMPULSE_CRACK_DEG * crack);
        }

        // Offsets are added to the angles already computed, not replacing them.
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
    }
}
