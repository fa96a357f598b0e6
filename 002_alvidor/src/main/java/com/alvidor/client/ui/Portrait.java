package com.alvidor.client.ui;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Member portraits: live body, worst-limb health strip, hunger nick and name.
 * Entity lookups are throttled so not every call walks the world.
 */
public final class Portrait {
  private Portrait() { }

  public static final int W = 44;
  public static final int H = 48;

  private static final Map<UUID, LivingEntity> NEAR = new HashMap<>();
  private static long builtAt;

  /** Throttled lookup: rebuilding the near-id map at most twice a second. */
  @Nullable
  public static LivingEntity find(UUID id) {
    Minecraft mc = Minecraft.m_91087_();
    long now = System.currentTimeMillis();
    // Between rebuilds, results can be up to 500 ms stale. Without a world, the old map is kept.
    if (now - builtAt > 500 && mc.f_91073_ != null) {
      builtAt = now;
      NEAR.clear();
      for (Entity e : mc.f_91073_.m_104735_()) {
        if (e instanceof LivingEntity le) {
          NEAR.put(e.m_20148_(), le);
        }
      }
    }
    // Returns null for ids not seen in the last rebuild.
    return NEAR.get(id);
  }

  /** Worst natural-limb HP fraction, or -1 when unknowable. */
  public static float worst(@Nullable LivingEntity e) {
    if (e instanceof KenshiMobBase m && m.hasClientLimbData()) {
      LimbHealthData limbs = m.getLimbs();
      float w = 1.0f;
      for (LimbType lt : LimbType.values()) {
        if (limbs.isAmputated(lt) && !limbs.isProsthetic(lt)) {
          // This returns at once, regardless of the other limbs.
          return 0.0f; // a missing limb without prosthetic reads as critical
        }
        // Max HP is floored at 1 so the division never hits zero, e.g. 6 of 12 gives 0.5.
        w = Math.min(w, limbs.getNaturalHp(lt) / Math.max(1.0f, limbs.getMaxHp(lt)));
      }
      // Negative natural HP reads as 0. The result never exceeds 1 because w starts there.
      return Math.max(0.0f, w);
    }
    return -1.0f;
  }

  /** Client-side hunger, or -1 when unknowable. */
  public static int hunger(@Nullable LivingEntity e) {
    return e instanceof KenshiMobBase m ? m.clientHunger() : -1;
  }

  /** Cell color as a fraction of worst limb HP: green → amber → red, grey when unknown. */
  public static int worstColor(float f) {
    // For example, 0.5 is amber, 0.75 is green and 0.39 is red.
    return f < 0.0f
        ? 0xFF8A7A62
        : f >= 0.75f
            ? 0xFF3DB85A
            : f >= 0.40f
                ? 0xFFE0A800
                : 0xFFCC2020;
  }

  /** The shared tile: frame, optional live body (else {@code weapon} when there
   *  is no entity), bottom health strip + hunger nick, the name. */
  public static void draw(GuiGraphics g, int x, int y, String name,
      @Nullable LivingEntity e, ItemStack weapon, boolean hover, boolean sel, int mx, int my) {
    g.m_280509_(x, y, x + W, y + H, sel ? 0xFF4F6A22 : hover ? 0xFF5A3A26 : 0xFF3E2A1D);
    g.m_280509_(x, y, x + W, y + 1, hover ? 0xFF7A6448 : 0xFF0B0704);
    g.m_280509_(x, y, x + 1, y + H, hover ? 0xFF7A6448 : 0xFF0B0704);
    g.m_280509_(x + W - 1, y, x + W, y + H, hover ? 0xFF7A6448 : 0xFF0B0704);
    g.m_280509_(x, y + H - 1, x + W, y + H, hover ? 0xFF7A6448 : 0xFF0B0704);
    if (e != null) {
      // The body is clipped to the frame, leaving the bottom 15 px for the strip and name.
      g.m_280588_(x + 1, y + 1, x + W - 1, y + H - 15);
      Ui.entity(g, x + W / 2, y + 86, 40, x + W / 2f - mx, y + 10f - my, e);
      // The clip must be released here, or later drawing stays clipped.
      g.m_280618_();
    } else if (!weapon.m_41619_()) {
      g.m_280480_(weapon, x + 14, y + 9);
    }
    // Worst natural-limb HP strip (red = critical).
    float w = worst(e);
    g.m_280509_(x + 2, y + H - 14, x + W - 2, y + H - 12, 0xFF0C0704);
    if (w >= 0.0f) {
      // The fill is proportional to the 40 px track, e.g. 0.5 gives 20 px.
      g.m_280509_(x + 2, y + H - 14, x + 2 + Math.round((W - 4) * w), y + H - 12, worstColor(w));
    }
    // Hunger nick when getting low (< 15).
    int h = hunger(e);
    // -1 means unknown and never shows the nick.
    if (h >= 0 && h < 15) {
      g.m_280509_(x + W - 9, y + 3, x + W - 3, y + 6, 0xFF120A05);
      g.m_280509_(x + W - 8, y + 3, x + W - 4, y + 5, 0xFFD8B040);
    }
    // The name is trimmed to 42 px, then centered.
    Component n = Ui.fit(Component.m_237113_(name), W - 2);
    g.m_280614_(Ui.font(), n, x + (W - Ui.font().m_92852_(n)) / 2, y + H - 10, 0xFFE6DCC3, true);
  }

}
