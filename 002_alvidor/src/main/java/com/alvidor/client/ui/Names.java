package com.alvidor.client.ui;

import com.alvidor.util.WorldNames;

import net.minecraft.client.resources.language.I18n;

/** Display name of a world name in the player's language. */
public final class Names {
  private Names() { }

  /** en name → lang name when the pack defines it, otherwise verbatim. */
  public static String of(String en) {
    // Null or empty names are returned as they are, without a lookup.
    if (en == null || en.isEmpty()) {
      return en;
    }
    String key = WorldNames.key(en);
    // Falls back to the English name when the lang pack lacks the key.
    return I18n.m_118936_(key)
        ? I18n.m_118938_(key)
        : en;
  }
}
