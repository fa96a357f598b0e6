package com.alvidor.client.ui;

import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.hud.HudArt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

/**
 * Toast notifications with a chat mirror; non-info notes also play a sound.
 */
public final class Notify {
  private Notify() { }

  public enum Level {
    /**
     * The second value is display time in ms: 5 s, 8 s and 12 s.
     */
    INFO(0xFFD9CCB4, 5000),
    WARN(0xFFBEB840, 8000),
    THREAT(0xFFE06A52, 12000);

    public final int color;
    final long ms;

    Level(int color, long ms) {
      this.color = color;
      this.ms = ms;
    }
  }

  /** Chat category prefix; the level shows only as the prefix color. */
  public enum Tag {
    SQUAD, WORLD, LAW, SKILL, BASE, BODY, TRADE, SYSTEM;

    Component label() {
      return Component.m_237115_("alvidor.tag." + name().toLowerCase(Locale.ROOT));
    }
  }

  private record Note(Level level, Component text, @Nullable String guide, long until) { }

  private static final Deque<Note> NOTES = new ArrayDeque<>();
  private static final List<Note> DEFERRED = new ArrayList<>();
  @Nullable private static Component action;
  private static int actionColor = 0xFFF0E4D4;
  private static long actionUntil;

  /** Guide page of the newest note that has one, valid until that note expires. */
  @Nullable private static String lastGuide;
  private static long lastGuideUntil;

  public static void post(Level lvl, Tag tag, Component text, @Nullable String guide) {
    // The chat mirror comes before the filters, so deferred or dropped notes still reach chat.
    chat(lvl, tag, text);
    // until is a placeholder; show() sets the real expiry, so deferred notes get their full time
    // from when they appear.
    Note n = new Note(lvl, text, guide, 0L);
    // Info waits out combat.
    if (lvl == Level.INFO && Hud.state() == Hud.State.COMBAT) {
      DEFERRED.add(n);
      return;
    }
    // Under HEAVY, info and warnings are dropped, not deferred. A warning during COMBAT is shown
    // at once.
    if (lvl != Level.THREAT && Hud.state() == Hud.State.HEAVY) {
      return; // heavy load: only threats get through
    }
    show(n);
  }

  public static void post(Level lvl, Tag tag, Component text) {
    post(lvl, tag, text, null);
  }

  private static void show(Note n) {
    long until = Util.m_137550_() + n.level.ms;
    NOTES.addFirst(new Note(n.level, n.text, n.guide, until));
    // At most three toasts show; the oldest is evicted even if it has not expired.
    while (NOTES.size() > 3) {
      NOTES.removeLast();
    }
    // Eviction does not clear lastGuide; it stays valid until its own note's expiry time.
    if (n.guide != null) {
      lastGuide = n.guide;
      lastGuideUntil = until;
    }
    if (n.level != Level.INFO) {
      Sounds.notify(n.level);
    }
  }

  public static void action(Component text, boolean bad) {
    action = text;
    actionColor = bad ? 0xFFE06A52 : 0xFFF0E4D4;
    actionUntil = Util.m_137550_() + 3000;
  }

  /** Outcome of a local action: an open window shows it, else the action line; always mirrored to chat. */
  public static void reply(Component text, boolean ok) {
    if (Minecraft.m_91087_().f_91080_ instanceof KWindow w) {
      w.status(text, ok);
    } else {
      action(text, !ok);
    }
    chat(ok ? Level.INFO : Level.WARN, Tag.SYSTEM, text);
  }

  /** Server answer (red text means failure): an open window shows it, else the action line when {@code overlay}; always mirrored to chat. */
  public static void serverReply(Component text, boolean overlay) {
    TextColor c = text.m_7383_().m_131135_();
    // Only these two exact reds on the text's own color count as failure; other colors or child
    // styles are ignored.
    boolean bad = c != null
        && (c.m_131265_() == 0xFF5555 || c.m_131265_() == 0xAA0000);
    if (Minecraft.m_91087_().f_91080_ instanceof KWindow w) {
      w.status(text, !bad);
    } else if (overlay) {
      action(text, bad);
    }
    chat(bad ? Level.WARN : Level.INFO, Tag.SYSTEM, text);
  }

  @Nullable
  public static String guidePage() {
    return Util.m_137550_() < lastGuideUntil ? lastGuide : null;
  }

  /**
   * Chat mirror: "[TAG] message". The tag is colored with the level's color;
   * the message keeps its own colors.
   */
  private static void chat(Level lvl, Tag tag, Component text) {
    Minecraft mc = Minecraft.m_91087_();
    // Without f_91065_, nothing goes to chat; toasts are unaffected.
    if (mc.f_91065_ == null) {
      return;
    }
    MutableComponent line = Component.m_237113_("[")
        .m_7220_(tag.label())
        .m_130946_("] ")
        .m_130938_(s -> s.m_131148_(TextColor.m_131266_(lvl.color & 0xFFFFFF)));
    // Without RESET, the message would inherit the tag color from the line it is appended to.
    mc.f_91065_.m_93076_().m_93785_(line.m_7220_(text.m_6881_().m_130940_(ChatFormatting.RESET)));
  }

  /** Shows the notes held back during combat. */
  static void flushDeferred() {
    // show() bypasses the HEAVY filter. Each note goes on top, so the last deferred ends up first,
    // and only three survive.
    for (Note n : DEFERRED) {
      show(n);
    }
    DEFERRED.clear();
  }

  public static void clear() {
    NOTES.clear();
    DEFERRED.clear();
    action = null;
  }

  /** Top-center toast stack, newest first. */
  public static void renderNotes(GuiGraphics g, int sw, int startY) {
    long now = Util.m_137550_();
    // Expired toasts are removed before layout, so the stack closes up.
    NOTES.removeIf(n -> n.until < now);
    int y = startY;
    for (Iterator<Note> it = NOTES.iterator(); it.hasNext();) {
      Note n = it.next();
      Component more = n.guide != null ? Component.m_237115_("alvidor.hud.more") : null;
      List<KeyHint.Pair> hint = more != null
          ? List.of(KeyHint.p(KeyHint.of(KenshiKeyBindings.OPEN_GUIDE), more))
          : List.of();
      int tw = Ui.font().m_92852_(n.text)
          + (more != null ? KeyHint.width(hint) + 10 : 0);
      // The minimum width of 180 matches the fixed width reported to the HUD editor.
      int w = Math.max(180, tw + 14);
      int x = (sw - w) / 2;
      HudArt.scrimCenter(g, x, y, w, 14, n.level.color);
      Ui.textLit(g, n.text, x + 14, y + 3, n.level == Level.INFO ? 0xFFF0E4D4 : n.level.color);
      if (more != null) {
        KeyHint.draw(
            g, x + w - KeyHint.width(hint) - 3, y + 1, hint, 0xFFD9CCB4, true);
      }
      // The pitch is 16 px: a 14 px box plus a 2 px gap.
      y += 16;
    }
    // Even an empty stack reports 14 px height so the rect stays grabbable.
    int hh = Math.max(14, y - startY);
    HudPos.reportRect(
        "notifications", (sw - 180) / 2, startY, 180, hh);
  }

  /** Short-lived feedback line for the latest action. */
  public static void renderAction(GuiGraphics g, int sw, int y) {
    if (action == null || Util.m_137550_() > actionUntil) {
      // When idle, a placeholder rect is reported only while editing the HUD.
      if (HudEditContext.active()) {
        HudPos.reportRect("action_line", (sw - 120) / 2, y, 120, 14);
      }
      return;
    }
    int w = Ui.font().m_92852_(action) + 16;
    int x = (sw - w) / 2;
    // The reported width w + 8 must match the scrim width below.
    HudPos.reportRect("action_line", x, y, w + 8, 14);
    HudArt.scrimCenter(g, x, y, w + 8, 14, 0);
    Ui.textLit(g, action, x + 12, y + 3, actionColor);
  }
}
