/*
 * Sets distance limits for three detail tiers from both frame rate and crowd size. onFrameStart
 * runs once per frame: it turns the previous frame's countEntity tally into crowd limits via
 * CrowdDetail, smooths FPS, and switches LOD with hysteresis. It then eases the FPS-based near and
 * mid radii toward targets. getTier compares a squared distance against the tighter of the two
 * limit pairs, so it depends on onFrameStart having run. Below 45 FPS the method logs a status
 * line at most once every 10 s.
 */
package com.alvidor.client.lod;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.RenderPassTimer;

import net.minecraft.client.Minecraft;

public final class LodBudget {
   private static final float FPS_ACTIVATE = 28.0f;
   private static final float FPS_DEACTIVATE = 40.0f;
   private static final float FPS_MIN = 10.0f;
   /**
    * These are squared radii compared directly with distanceSq in getTier. MAX_VALUE means no
    * limit.
    */
   private static float nearSq = Float.MAX_VALUE;
   private static float midSq = Float.MAX_VALUE;
   private static boolean lodOn = false;
   /**
    * Start at 30 and 60, the targets when perf equals 1.
    */
   private static float smoothedNear = 30.0f;
   private static float smoothedMid = 60.0f;
   private static float smoothedFps = 60.0f;
   private static long lastNanos = System.nanoTime();
   private static boolean firstFrame = true;
   private static int frameCount = 0;
   private static int lastFrameCount = 0;

   public static int bodiesLastFrame() {
      return lastFrameCount;
   }

   private LodBudget() {
   }

   /**
    * Read once from the alvidor.lodOff system property. When true, getTier always returns FULL and
    * CrowdDetail returns a zero pose interval.
    */
   public static final boolean OFF = Boolean.getBoolean("alvidor.lodOff");
   private static final float LOG_FPS_BELOW = 45.0f;
   private static final long LOG_EVERY_NANOS = 10000000000L;
   private static long lastLogNanos;

   public static void onFrameStart() {
      long now = System.nanoTime();
      long delta = now - lastNanos;
      lastNanos = now;
      // The count is swapped before the skip check below, so crowd limits still update on skipped
      // frames.
      lastFrameCount = frameCount;
      frameCount = 0;
      float cn = CrowdDetail.nearLimit(lastFrameCount);
      float cm = CrowdDetail.midLimit(lastFrameCount);
      // Squared once here so getTier never needs a square root. The sentinel is kept because
      // squaring MAX_VALUE would overflow to infinity.
      crowdNearSq = (cn == Float.MAX_VALUE) ? Float.MAX_VALUE : (cn * cn);
      crowdMidSq = (cm == Float.MAX_VALUE) ? Float.MAX_VALUE : (cm * cm);
      // The first frame and any gap over 0.5 s are ignored, so one huge delta cannot drag the
      // smoothed FPS down.
      if (firstFrame || delta > 500000000L) {
         firstFrame = false;
         return;
      }
      maybeLogFrame(now);
      float instant = 1.0E9f / delta;
      // Drops track quickly (alpha 0.08) and recoveries slowly (alpha 0.01).
      float alpha = (instant < smoothedFps) ? 0.08f : 0.01f;
      smoothedFps = smoothedFps * (1.0f - alpha) + instant * alpha;
      // hysteresis: switch on below 28 FPS, off again only above 40 FPS
      if (!lodOn && smoothedFps < FPS_ACTIVATE) {
         lodOn = true;
      }
      if (lodOn && smoothedFps > FPS_DEACTIVATE) {
         lodOn = false;
      }
      if (!lodOn) {
         nearSq = midSq = Float.MAX_VALUE;
         return;
      }
      // Example: 19 FPS gives perf = 9 / 18 = 0.5, so targetNear is 17.5 and targetMid is 35. At
      // 10 FPS or below, perf is 0 and the near target is 5. perf has no upper clamp: between 28
      // and 40 FPS it exceeds 1, for instance about 1.67 at 40 FPS, which gives about 46.7.
      float perf = Math.max(0.0f, (smoothedFps - FPS_MIN) / (FPS_ACTIVATE - FPS_MIN));
      float targetNear = 5.0f + 25.0f * perf;
      float targetMid = targetNear * 2.0f;
      // Radii shrink fast (alpha 0.12) and grow back slowly (alpha 0.006).
      float nearAlpha = (targetNear < smoothedNear) ? 0.12f : 0.006f;
      float midAlpha = (targetMid < smoothedMid) ? 0.12f : 0.006f;
      smoothedNear = smoothedNear * (1.0f - nearAlpha) + targetNear * nearAlpha;
      smoothedMid = smoothedMid * (1.0f - midAlpha) + targetMid * midAlpha;
      nearSq = smoothedNear * smoothedNear;
      midSq = smoothedMid * smoothedMid;
   }

   private static void maybeLogFrame(long now) {
      if (smoothedFps >= LOG_FPS_BELOW || now - lastLogNanos < LOG_EVERY_NANOS) {
         return;
      }
      lastLogNanos = now;
      Minecraft mc = Minecraft.m_91087_();
      AlviDor.LOGGER.warn("[КАДР] {} FPS, наших тел в кадре {}, из них скрыто стенами {}, LOD {}; {} | {} || {}",
         Integer.valueOf(Math.round(smoothedFps)), Integer.valueOf(lastFrameCount),
         Integer.valueOf(EntityOcclusion.hiddenLastFrame()),
         lodOn ? String.format("вкл (полн %.0f бл)", smoothedNear) : "выкл",
         mc.f_91060_ == null ? "-" : mc.f_91060_.m_109822_(),
         mc.f_91060_ == null ? "-" : mc.f_91060_.m_109820_(),
         RenderPassTimer.report());
   }

   public static void countEntity() {
      frameCount++;
   }

   public static LodTier getTier(double distanceSq) {
      if (OFF) {
         return LodTier.FULL;
      }
      // A distance gets FULL only when it is inside both the FPS limit and the crowd limit.
      if (distanceSq < Math.min(nearSq, crowdNearSq)) {
         return LodTier.FULL;
      }
      if (distanceSq < Math.min(midSq, crowdMidSq)) {
         return LodTier.NO_LAYERS;
      }
      return LodTier.CUBE;
   }

   private static float crowdNearSq = Float.MAX_VALUE;
   private static float crowdMidSq = Float.MAX_VALUE;

   public static int renderedLastFrame() {
      return lastFrameCount;
   }
}
