package com.alvidor.client.ui;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class KWindow extends Screen {
  protected int left;
  protected int top;
  protected int w;
  protected int h;

  /** A switchable group of windows: tabs are drawn above the window. */
  @Nullable private final List<Tab> group;
  private final int tabIndex;

  public record Tab(Component label, Supplier<Screen> open) {}
  @Nullable private Component status;
  private int statusColor = 0xFFC4B698;
  @Nullable private Component titleRight;

  protected KWindow(Component title, int w, int h) {
    this(title, w, h, null, 0);
  }

  protected KWindow(Component title, int w, int h, @Nullable List<Tab> group, int tabIndex) {
    super(title);
    this.w = w;
    this.h = h;
    this.group = group;
    this.tabIndex = tabIndex;
  }

  /** Re-size; once the screen is initialised, the widgets are rebuilt and re-centered. */
  protected void size(int w, int h) {
    this.w = w;
    this.h = h;
    if (f_96541_ != null) {
      m_232761_();
    }
  }

  /** Text shown right-aligned in the title bar. */
  protected void titleRight(@Nullable Component c) {
    this.titleRight = c;
  }

  @Override protected final void m_7856_() {
    left = (f_96543_ - w) / 2;
    // Tabbed windows center on a fixed 330 px height, not their own h, so every window in a group
    // puts its tab strip at the same spot. The +18 and the floor of 20 keep the 18 px tabs on
    // screen. For example, a height of 400 gives 35 + 18 = 53.
    top = group != null
        ? Math.max(20, (f_96544_ - 330) / 2 + 18)
        : Math.max(2, (f_96544_ - h) / 2);
    build();
  }

  /** Add this window's widgets (positions relative to left/top). */
  protected abstract void build();

  /** Paint the window's content (title + tabs already drawn). */
  protected abstract void content(GuiGraphics g, int mx, int my, float partial);

  /** Paint on top of widgets (tooltips, drag ghosts). */
  protected void overlay(GuiGraphics g, int mx, int my, float partial) {
  }

  @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
    m_280273_(g);
    if (group != null) {
      int tx = left + 4;
      for (int i = 0; i < group.size(); i++) {
        int tw = Ui.font().m_92852_(group.get(i).label) + 14;
        Ui.tab(g, tx, top, tw, group.get(i).label, i == tabIndex,
            Ui.in(mx, my, tx, top - 18, tw, 18));
        tx += tw + 2;
      }
    }
    Ui.window(g, left, top, w, h);
    Ui.title(g, left, top, f_96539_);
    if (titleRight != null) {
      Ui.titleRight(g, left, top, w, titleRight);
    }
    content(g, mx, my, partial);
    // Order matters: content goes under the widgets, the status line over them, and overlay last
    // of all.
    super.m_88315_(g, mx, my, partial);
    if (status != null) {
      // The status text is trimmed to half the window width and drawn bottom-left.
      Ui.text(g, Ui.fit(status, w / 2), left + 7, top + h - 7 - 9, statusColor);
    }
    overlay(g, mx, my, partial);
  }

  @Override public void m_280273_(GuiGraphics g) {
    if (f_96541_ != null && f_96541_.f_91073_ != null) {
      // In a world: a scrim over the game instead of the default background.
      Ui.scrim(g, f_96543_, f_96544_);
    } else {
      super.m_280273_(g);
    }
  }

  @Override public boolean m_6375_(double mx, double my, int btn) {
    // Only left clicks inside the 18 px strip above the window reach the tabs.
    if (group != null && btn == 0 && my >= top - 18 && my < top) {
      int tx = left + 4;
      for (int i = 0; i < group.size(); i++) {
        // This must compute the same widths as rendering (label + 14, 2 px gap), or clicks land on
        // the wrong tab.
        int tw = Ui.font().m_92852_(group.get(i).label) + 14;
        if (mx >= tx && mx < tx + tw) {
          // Clicking the current tab consumes the click without reopening it.
          if (i != tabIndex) {
            Minecraft.m_91087_().m_91152_(group.get(i).open().get());
          }
          return true;
        }
        tx += tw + 2;
      }
    }
    // Widgets get the click before the canvas hit list.
    if (super.m_6375_(mx, my, btn)) {
      return true;
    }
    Hits h = hits();
    return btn == 0 && h != null && h.click(mx, my);
  }

  /** The child's hit list, for canvas clicks. Null: none. */
  @Nullable protected Hits hits() {
    return null;
  }

  /** Server answer arrived: release pending buttons and show the status line. */
  public void status(Component text, boolean ok) {
    this.status = text;
    this.statusColor = ok ? 0xFFB4C880 : 0xFFE8745C;
    // This releases every waiting KButton on the screen, not only the one that sent.
    for (GuiEventListener c : m_6702_()) {
      if (c instanceof KButton b) {
        b.waiting(false);
      }
    }
    onStatus(ok);
  }

  protected void onStatus(boolean ok) {
  }

  /** Local hints (drops, no-ops) — same line, neutral color, no release. */
  protected void note(@Nullable Component text) {
    this.status = text;
    this.statusColor = 0xFFC4B698;
  }

  @Override public boolean m_7043_() {
    return false;
  }

  /** Marks the button as waiting until status() releases it, then runs the action. */
  protected static void send(KButton b, Runnable r) {
    // The mark comes before the action, so if the action answers at once through status(), the
    // release is not overwritten.
    b.waiting(true);
    r.run();
  }
}
