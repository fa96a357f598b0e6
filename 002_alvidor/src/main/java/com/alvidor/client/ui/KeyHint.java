/*
 * Builds and draws hint bars made of key and verb pairs. Key labels come from the live keybinds.
 * Mouse buttons are named through lang keys, and A–Z and 0–9 keys show as the bare character.
 * width and draw walk the pairs with the same spacing rules, and drawCentered uses width to find
 * the start x.
 */
package com.alvidor.client.ui;

import com.alvidor.client.input.KenshiKeyBindings;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Hint bars built from the player's real keybinds, e.g. {@code [E] interact ·
 * [LMB] attack}. Verb phrases come from lang keys; mouse button names
 * live here, not baked into verb strings.
 */
public final class KeyHint {
  private KeyHint() { }

  public record Pair(Component key, Component verb) { }

  /**
   * The key may be null. width and draw then lay the pair out as verb text only.
   */
  public static Pair p(Component key, Component verb) {
    return new Pair(key, verb);
  }

  public static Pair p(KeyMapping key, String verbKey) {
    return new Pair(of(key), Component.m_237115_(verbKey));
  }

  public static Pair p(Component key, String verbKey) {
    return new Pair(key, Component.m_237115_(verbKey));
  }

  public static Component of(KeyMapping km) {
    InputConstants.Key k = km.getKey();
    // Mouse bindings are named from the button index rather than from the mapping's own text.
    if (k.m_84868_() == InputConstants.Type.MOUSE) {
      return mouse(k.m_84873_());
    }
    int v = k.m_84873_();
    // Only key codes in the ASCII letter and digit ranges print as a single character. Every other
    // key falls back to the mapping's display name.
    if (k.m_84868_() == InputConstants.Type.KEYSYM && (v >= 'A' && v <= 'Z' || v >= '0' && v <= '9')) {
      return Component.m_237113_(String.valueOf((char) v));
    }
    return km.m_90863_();
  }

  public static Component mouse(int button) {
    // Buttons 0, 1 and 2 get their own lang entries. Any other index shares the "other" entry.
    String s = switch (button) {
      case 0 -> "left";
      case 1 -> "right";
      case 2 -> "middle";
      default -> "other";
    };
    return Component.m_237115_("alvidor.key.mouse." + s);
  }

  public static Component lmb() {
    return mouse(0);
  }

  public static Component rmb() {
    return mouse(1);
  }

  public static Component shift() {
    return Component.m_237115_("alvidor.key.shift");
  }

  public static Component esc() {
    return Component.m_237115_("alvidor.key.esc");
  }

  /** Key bound to showing territory, read from the keybinds on each call. */
  public static Component alt() {
    return of(KenshiKeyBindings.TERRITORY_SHOW);
  }

  /**
   * The key is read from the current game options on each call, so rebinding shows up at once.
   */
  public static Component use() {
    return of(Minecraft.m_91087_().f_91066_.f_92095_);
  }

  public static Component attack() {
    return of(Minecraft.m_91087_().f_91066_.f_92096_);
  }

  public static Component interact() {
    return of(Minecraft.m_91087_().f_91066_.f_92092_);
  }

  public static Component forward() {
    return of(Minecraft.m_91087_().f_91066_.f_92085_);
  }

  public static int width(List<Pair> ps) {
    int w = 0;
    for (int i = 0; i < ps.size(); i++) {
      Pair p = ps.get(i);
      if (i > 0) {
        // The gap before each pair after the first is the " · " separator width for a keyed pair.
        // For a keyless pair it is a plain 4 pixels.
        w += p.key() != null ? Ui.font().m_92895_(" · ") : 4;
      }
      if (p.key() != null) {
        // A key cap adds its width plus 4 pixels of padding before the verb.
        w += Ui.keyWidth(p.key()) + 4;
      }
      w += Ui.font().m_92852_(p.verb());
    }
    return w;
  }

  public static int draw(GuiGraphics g, int x, int y, List<Pair> ps, int color, boolean shadow) {
    int cx = x;
    for (int i = 0; i < ps.size(); i++) {
      Pair p = ps.get(i);
      // The separator is drawn only before keyed pairs. A keyless pair just continues the line
      // after a 4 pixel gap, and this mirrors the spacing in width.
      if (i > 0 && p.key() != null) {
        g.m_280056_(Ui.font(), " · ", cx, y + 2, 0xFFB0A088, shadow);
        cx += Ui.font().m_92895_(" · ");
      } else if (i > 0) {
        cx += 4;
      }
      if (p.key() != null) {
        cx += Ui.key(g, cx, y, p.key()) + 4;
      }
      g.m_280614_(Ui.font(), p.verb(), cx, y + 2, color, shadow);
      cx += Ui.font().m_92852_(p.verb());
    }
    // Returns the horizontal distance covered, measured from x.
    return cx - x;
  }

  public static void drawCentered(GuiGraphics g, int cx, int y, List<Pair> ps, int color,
      boolean shadow) {
    // Integer halving puts the bar up to one pixel left of true centre when the width is odd.
    draw(g, cx - width(ps) / 2, y, ps, color, shadow);
  }
}
