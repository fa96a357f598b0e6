package com.alvidor.client.lod;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.RenderPassTimer;
import com.alvidor.client.render.mist.MistRenderer;

import net.minecraft.client.Minecraft;

/**
 * Per-frame smoothed entity-rendering distances based on measured FPS.
 *
 * <p>{@link #getTier} maps a squared distance to {@link LodTier#FULL},
 * {@link LodTier#NO_LAYERS} or {@link LodTier#CUBE}. The FPS-driven radii are combined
 * (by min) with the crowd limits from {@link CrowdDetail}.</p>
 *
 * <p><b>How the smoothed value works.</b> FPS is an EMA (α = 0.08 on drop / 0.01 on
 * rise). LOD latches on below {@link #FPS_ACTIVATE} and off above
 * {@link #FPS_DEACTIVATE}. While on, the near/mid radii glide towards their targets
 * (α = 0.12 on shrink / 0.006 on grow).</p>
 */
public final class LodBudget {

    private LodBudget() {}

    // LOD cutoffs (thresholds on smoothedFps):
    //   FPS_ACTIVATE: LOD turns on below this.
    //   FPS_DEACTIVATE: LOD turns off above this and radii reset to MAX_VALUE.
    //   FPS_MIN: FPS at which the near target reaches its floor.
    private static final float FPS_ACTIVATE = 28f;
    /**
     * 28–40 is the hysteresis band: smoothed FPS inside it keeps the previous on/off state, so LOD
     * does not flicker around one threshold.
     */
    private static final float FPS_DEACTIVATE = 40f;
    private static final float FPS_MIN = 10f;

    /** Squared distance below which entities get the FULL tier. */
    private static float nearSq = Float.MAX_VALUE;

    /** Squared distance below which entities get NO_LAYERS; beyond it — CUBE. */
    private static float midSq = Float.MAX_VALUE;

    /** Hysteresis flag for the LOD toggle (latching). */
    private static boolean lodOn = false;

    /** Smoothed target distances for the near and medium tiers. */
    private static float smoothedNear = 30f;
    /**
     * Start at the targets for FPS_ACTIVATE (30 and 60). Turning LOD off does not reset these, so
     * the next activation resumes from the last smoothed radii.
     */
    private static float smoothedMid = 60f;
    /** EMA of FPS. */
    private static float smoothedFps = 60f;
    /** Start-of-frame wall-clock — dt source. */
    private static long lastNanos = System.nanoTime();
    /** Skip the dt from the very first update — there is no previous frame yet. */
    private static boolean firstFrame = true;

    /** Entities counted via {@link #countEntity()} since the last update. */
    private static int frameCount = 0;
    /** Count from the previous frame. */
    private static int lastFrameCount = 0;

    /** Smoothed FPS at or above this → don't log. */
    private static final float LOG_FPS_BELOW = 45f;

    /** Log cadence — at most once every 10 seconds. */
    private static final long LOG_EVERY_NANOS = 10_000_000_000L;

    /** Last logged frame — cadence guard. */
    private static long lastLogNanos;

    /**
     * Called once per frame before entity rendering. Updates the crowd limits, the FPS
     * EMA and the horizons. dt is wall-clock nanos between frames.
     */
    public static void onFrameStart() {
        long now = System.nanoTime();
        long dtNanos = now - lastNanos;
        lastNanos = now;

        // Snapshot + reset for the next frame.
        lastFrameCount = frameCount;
        frameCount = 0;

        // Crowd limits from {@link CrowdDetail}, squared; MAX_VALUE stays MAX_VALUE.
        float cn = CrowdDetail.nearLimit(lastFrameCount);
        float cm = CrowdDetail.midLimit(lastFrameCount);
        // Squaring MAX_VALUE would overflow to infinity, so the sentinel is passed through
        // unchanged.
        crowdNearSq = (cn == Float.MAX_VALUE) ? Float.MAX_VALUE : cn * cn;
        crowdMidSq = (cm == Float.MAX_VALUE) ? Float.MAX_VALUE : cm * cm;

        // First frame or dt > 500 ms (a stall) — skip the sample.
        if (firstFrame || dtNanos > 500_000_000L) {
            firstFrame = false;
            return;
        }

        maybeLogFrame(now);

        // EMA with asymmetric window: fast response when FPS drops, slow when it rises.
        float instantFps = 1_000_000_000f / dtNanos;
        float alphaFps = instantFps < smoothedFps ? 0.08f : 0.01f;
        // Worked example: smoothed 60 and instant 20 → α = 0.08 → 0.92 × 60 + 0.08 × 20 = 56.8.
        smoothedFps = (1f - alphaFps) * smoothedFps + alphaFps * instantFps;

        // LOD toggle with hysteresis.
        if (!lodOn && smoothedFps < FPS_ACTIVATE) lodOn = true;
        else if (lodOn && smoothedFps > FPS_DEACTIVATE) lodOn = false;

        // No LOD → no FPS-driven distance limits.
        if (!lodOn) {
            nearSq = Float.MAX_VALUE;
            midSq = Float.MAX_VALUE;
            return;
        }

        // Near target: 5 blocks at FPS_MIN, 30 at FPS_ACTIVATE; mid is twice near.
        float capped = Math.max(0f, (smoothedFps - FPS_MIN) / (FPS_ACTIVATE - FPS_MIN));
        float targetNear = 5f + 25f * capped;
        float targetMid  = 2f *  targetNear;

        // Shrink fast (α=0.12), grow slowly (α=0.006).
        float alphaNear = targetNear < smoothedNear ? 0.12f : 0.006f;
        float alphaMid  = targetMid  < smoothedMid  ? 0.12f : 0.006f;

        smoothedNear = (1f - alphaNear) * smoothedNear + alphaNear * targetNear;
        smoothedMid  = (1f - alphaMid)  * smoothedMid  + alphaMid  * targetMid;
        // Stored squared so getTier compares against squared distances without a square root.
        nearSq = smoothedNear * smoothedNear;
        midSq  = smoothedMid  * smoothedMid;
    }

    /**
     * Throttled FPS diagnostic while smoothed FPS is below {@link #LOG_FPS_BELOW}, at most
     * every {@link #LOG_EVERY_NANOS}.
     */
    private static void maybeLogFrame(long nowNanos) {
        if (smoothedFps >= LOG_FPS_BELOW) return;
        if (nowNanos - lastLogNanos < LOG_EVERY_NANOS) return;
        lastLogNanos = nowNanos;

        Minecraft mc = Minecraft.m_91087_();
        AlviDor.LOGGER.warn("[КАДР] {} FPS, наших тел в кадре {}, из них скрыто стенами {}, LOD {}; {} | {} || {} || {}",
                Math.round(smoothedFps),
                lastFrameCount,
                EntityOcclusion.hiddenLastFrame(),
                lodOn ? String.format("вкл (полн %.0f бл)", smoothedNear) : "выкл",
                mc.f_91060_ == null ? "—" : mc.f_91060_.m_109822_(),
                mc.f_91060_ == null ? "—" : mc.f_91060_.m_109820_(),
                RenderPassTimer.report(),
                MistRenderer.report());
    }

    /** Count one rendered entity for the current frame. */
    public static void countEntity() {
        // Unsynchronized counter; it is correct only when called on the same thread as
        // onFrameStart.
        frameCount++;
    }

    /**
     * Tier by squared distance: FULL inside the near radius, NO_LAYERS inside the mid
     * radius, CUBE beyond. The crowd limits tighten both radii.
     */
    public static LodTier getTier(double distanceSq) {
        // The tighter of the FPS radius and the crowd radius wins. With both at MAX_VALUE every
        // distance is FULL; a crowd near limit of 10 gives a bound of 100.
        if (distanceSq < Math.min(nearSq, crowdNearSq)) return LodTier.FULL;
        if (distanceSq < Math.min(midSq, crowdMidSq)) return LodTier.NO_LAYERS;
        return LodTier.CUBE;
    }

    /** Squared crowd limits from {@link CrowdDetail}. */
    private static float crowdNearSq = Float.MAX_VALUE;
    private static float crowdMidSq = Float.MAX_VALUE;

    /** Entities counted in the last frame. */
    public static int renderedLastFrame() { return lastFrameCount; }

    /** Exponentially-weighted FPS. */
    public static float getSmoothedFps() { return smoothedFps; }

    /** Entities counted in the last frame. */
    public static int getLastFrameEntityCount() { return lastFrameCount; }
}
