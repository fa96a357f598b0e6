package com.alvidor.cosmetic;

import java.util.Locale;

/** Cosmetics a sponsor grant can unlock. */
public enum Perk {
  CROWN,
  EMOTES,
  LASERS,
  HALO_GOLD,
  HALO_HEARTS,
  HALO_NETHERITE;

  /** {@code "halo_gold"} → {@link #HALO_GOLD}; {@code null} if unknown. */
  public static Perk byKey(String key) {
    if (key == null) return null;
    // Uppercasing with Locale.ROOT makes the lookup case-insensitive: "halo_gold" and "Halo_Gold"
    // both match.
    for (Perk p : values()) if (p.name().equals(key.toUpperCase(Locale.ROOT))) return p;
    return null;
  }

  /** The halo a perk unlocks, for the cases where it unlocks one. */
  public Halo halo() {
    // Perks that unlock no halo return NONE, never null.
    return switch (this) {
      case HALO_GOLD -> Halo.GOLD;
      case HALO_HEARTS -> Halo.HEARTS;
      case HALO_NETHERITE -> Halo.NETHERITE;
      default -> Halo.NONE;
    };
  }
}
