/*
 * A labelled slider over a numeric range. The widget works with a 0 to 1 fraction, and each read
 * maps it back to [min, max], snaps it to the step, then shows it in the label and hands it to the
 * callback.
 */
package com.alvidor.client.ui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class KSlider extends AbstractSliderButton {
  private final Component label;
  private final double min;
  private final double max;
  private final double step;
  private final DoubleConsumer set;
  private final DoubleFunction<String> fmt;

  public KSlider(int x, int y, int w, Component label, double cur, double min, double max,
      double step, DoubleFunction<String> fmt, DoubleConsumer set) {
    // The initial fraction is (cur - min) / (max - min); for example, cur 3, min 0 and max 10 give
    // 0.3. The height is fixed at 20.
    super(x, y, w, 20, Component.m_237119_(), (cur - min) / (max - min));
    this.label = label;
    this.min = min;
    this.max = max;
    this.step = step;
    this.fmt = fmt;
    this.set = set;
    // Runs once here so the text already shows the starting value before any drag.
    m_5695_();
  }

  private double real() {
    double v = min + f_93577_ * (max - min);
    // Snaps to multiples of step counted from zero, not from min. For example, with min 0, max 10
    // and step 0.5, a fraction of 0.37 gives 3.7, then round(7.4) = 7, so the value is 3.5. A step
    // of 0 or less leaves the value unsnapped.
    return step > 0 ? Math.round(v / step) * step : v;
  }

  @Override protected void m_5695_() {
    m_93666_(Component.m_237119_().m_7220_(label).m_130946_(": " + fmt.apply(real())));
  }

  @Override protected void m_5697_() {
    set.accept(real());
  }
}
