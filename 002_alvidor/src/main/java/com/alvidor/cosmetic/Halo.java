package com.alvidor.cosmetic;

import java.util.Locale;

/**
 * Ordinals are stored as the saved halo kind and used by byId. Reordering these constants changes
 * which halo saved data refers to.
 */
public enum Halo {
  NONE,
  GOLD,
  HEARTS,
  NETHERITE;

  /** Halos granted by nickname; other halos come from sponsor perks. */
  public static Halo byName(String playerName) {
    if (playerName == null) return NONE;
    // Locale.ROOT keeps lowercasing independent of the server's default locale.
    return switch (playerName.toLowerCase(Locale.ROOT)) {
      case "sample_one", "sample_two" -> GOLD;
      case "sample_three", "sample_four" -> HEARTS;
      default -> NONE;
    };
  }

  /** {@code "hearts"} → {@link #HEARTS}, ignoring case; {@code null} if unknown. */
  public static Halo byKey(String key) {
    // A null key matches nothing, so the method returns null.
    for (Halo h : values()) if (h.name().equalsIgnoreCase(key)) return h;
    return null;
  }

  public static Halo byId(int id) {
    Halo[] all = values();
    // Out-of-range ids fall back to NONE, including KIND_AUTO (-1).
    return id >= 0 && id < all.length ? all[id] : NONE;
  }
}
