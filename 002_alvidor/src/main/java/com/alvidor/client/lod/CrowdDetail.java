/*
 * Turns the number of bodies rendered last frame into crowd distance limits, and turns squared
 * distance into a pose-update interval. Up to SOFT bodies there is no limit, and from HARD on the
 * near limit is NEAR_MIN. Between them it falls linearly from NEAR_MAX, and the mid limit is
 * always twice the near one.
 */
package com.alvidor.client.lod;

import com.alvidor.client.render.crowd.CrowdBatch;

public final class CrowdDetail {
   public static final int SOFT = 120;
   public static final int HARD = 700;
   public static final float NEAR_MAX = 48.0F;
   public static final float NEAR_MIN = 10.0F;
   public static final float NO_LIMIT = 3.4028235E38F;
   private static final float HONEST = 24.0F;

   private CrowdDetail() {
   }
   public static float nearLimit(int renderedLastFrame) {
      if (renderedLastFrame <= SOFT) {
         return Float.MAX_VALUE;
      }
      if (renderedLastFrame >= HARD) {
         return NEAR_MIN;
      }
      // Example: 410 bodies gives t = 290 / 580 = 0.5, so the near limit is 48 - 38 * 0.5 = 29 and
      // the mid limit is 58.
      float t = (renderedLastFrame - SOFT) / (float) (HARD - SOFT);
      return NEAR_MAX + (NEAR_MIN - NEAR_MAX) * t;
   }

   public static float midLimit(int renderedLastFrame) {
      float near = nearLimit(renderedLastFrame);
      // Passes the MAX_VALUE sentinel through instead of doubling it to infinity, so callers can
      // keep testing equality with MAX_VALUE.
      return near == Float.MAX_VALUE ? Float.MAX_VALUE : near * 2.0F;
   }

   public static float poseIntervalSeconds(double distanceSq, int renderedLastFrame) {
      if (LodBudget.OFF) {
         return 0.0f;
      }
      if (CrowdBatch.capturing()) {
         return 0.0f;
      }
      // 576 = 24² and 2304 = 48². Inside 24 units the interval is 0, up to 48 units it is 1/30 s,
      // and beyond that it is 1/16 s.
      if (distanceSq < 576.0D) {
         return 0.0f;
      }
      if (distanceSq < 2304.0D) {
         return 0.033333335f;
      }
      return 0.0625f;
   }
}
