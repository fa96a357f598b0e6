/*
 * A one-line on/off row: label text on the left and a switch at the right edge. The widget keeps
 * no state of its own. It reads the value through the supplier each frame, and a click writes back
 * the inverse through the consumer.
 */
package com.alvidor.client.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class KToggle extends AbstractWidget {
  private final BooleanSupplier get;
  private final Consumer<Boolean> set;
  private final boolean onDark;

  public KToggle(int x, int y, int w, Component label, boolean onDark, BooleanSupplier get,
      Consumer<Boolean> set) {
    // The height is fixed at 11 rows of pixels.
    super(x, y, w, 11, label);
    this.get = get;
    this.set = set;
    this.onDark = onDark;
  }

  @Override public void m_5716_(double mx, double my) {
    // Flips whatever the supplier reports now, so changes made elsewhere are respected.
    set.accept(!get.getAsBoolean());
  }

  @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
    // When f_93623_ is false, the text uses the muted colour. Otherwise onDark picks the shade for
    // a dark or light backdrop.
    int c = !f_93623_ ? 0xFF8A7A62 : onDark ? 0xFFE6DCC3 : 0xFFF2E8CC;
    // The label is cut to the width minus 26. That keeps it clear of the 18-wide switch placed 1
    // pixel in from the right edge.
    g.m_280614_(Ui.font(), Ui.fit(m_6035_(), f_93618_ - 26), m_252754_(), m_252907_() + 1,
        c, false);
    Ui.toggle(g, m_252754_() + f_93618_ - 18 - 1, m_252907_() + 1, get.getAsBoolean(), !f_93623_);
    if (f_93622_ && f_93623_) {
      // The hover mark needs both f_93622_ and f_93623_, so a widget with f_93623_ false never
      // highlights.
      Ui.row(g, m_252754_() - 2, m_252907_() - 1, 1, f_93619_ + 1, false, true);
    }
  }

  @Override protected void m_168797_(NarrationElementOutput out) {
    out.m_169146_(NarratedElementType.TITLE, m_6035_());
  }
}
