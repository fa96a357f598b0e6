/*
 * Provides two widgets for the voice settings tab, both of which read live state each frame.
 * MicList shows a default entry followed by the capture devices from VoiceMode.devices(), one
 * 13-pixel row each. A click on a row stores that device through VoiceMode.setDevice. Meter draws
 * a label and a bar filled from VoiceClient.inputLevel, coloured by whether VoiceClient is
 * transmitting.
 */
package com.alvidor.client.voice;

import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Виджеты вкладки «Голос» настроек.
 */
public final class VoiceWidgets {

    private VoiceWidgets() {
    }

    private static final int ROW = 13;

    /** Список устройств ввода — клик выбирает микрофон ("" = системный дефолт). */
    public static final class MicList extends AbstractWidget {
        private final java.util.List<String> names = new java.util.ArrayList<>();

        public MicList() {
            super(0, 0, 10, ROW, Component.m_237115_("alvidor.settings.voice.mic"));
            // Index 0 is the empty string, which stands for the system default device and is drawn
            // with a translated label.
            names.add("");
            names.addAll(VoiceMode.devices());
            // The height becomes one row per entry, so the device list is fixed when the widget is
            // built. For example, three devices give 4*13 = 52 pixels.
            f_93619_ = ROW * names.size();
        }

        @Override
        public void m_5716_(double mx, double my) {
            // The row is found from the click's offset. For example, a click 30 pixels below the
            // top gives 30/13 = 2, the third entry.
            int i = (int) ((my - m_252907_()) / ROW);
            if (i < 0 || i >= names.size()) return;
            VoiceMode.setDevice(names.get(i));
            Sounds.click();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            String cur = VoiceMode.device();
            // If the saved device is not in the list, the default row is highlighted instead.
            if (!names.contains(cur)) cur = "";
            for (int i = 0; i < names.size(); i++) {
                int y = m_252907_() + i * ROW;
                boolean sel = names.get(i).equals(cur);
                boolean hov = Ui.in(mx, my, m_252754_(), y, f_93618_, ROW);
                Ui.row(g, m_252754_(), y, f_93618_, ROW - 1, hov, sel);
                Component t = i == 0
                        ? Component.m_237115_("alvidor.settings.voice.mic_default")
                        : Component.m_237113_(names.get(i));
                Ui.textLit(g, Ui.fit(t, f_93618_ - 10), m_252754_() + 4, y + 2, sel ? 0xFFF2E8CC : 0xFFE6DCC3);
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput o) {
        }
    }

    /** Полоска входного уровня с зелёным «транслирую». */
    public static final class Meter extends AbstractWidget {
        public Meter() {
            super(0, 0, 10, 16, Component.m_237115_("alvidor.settings.voice.meter"));
            f_93623_ = false;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            Ui.textLit(g, Ui.fit(m_6035_(), f_93618_ / 3), m_252754_(), m_252907_() + 3, 0xFFE6DCC3);
            // The label takes the first third of the width and the bar takes the rest after a
            // 4-pixel gap. For example, width 90 puts the bar at x+34 with width 56.
            int bx = m_252754_() + f_93618_ / 3 + 4, bw = f_93618_ - f_93618_ / 3 - 4, by = m_252907_() + 4;
            g.m_280509_(bx - 1, by - 1, bx + bw + 1, by + 8, 0xFF3E240C);
            g.m_280509_(bx, by, bx + bw, by + 7, 0xFF1C140D);
            // The fill is proportional to the input level capped at 1. For example, a level of 0.5
            // on a 56-pixel bar fills 28 pixels, and a fill of 0 draws nothing.
            int fw = Math.round(bw * Math.min(1F, VoiceClient.inputLevel()));
            if (fw > 0) g.m_280509_(bx, by, bx + fw,
                    by + 7, VoiceClient.transmitting() ? 0xFF6E9A2E : 0xFF9C7A2A);
        }

        @Override
        protected void m_168797_(NarrationElementOutput o) {
        }
    }
}
