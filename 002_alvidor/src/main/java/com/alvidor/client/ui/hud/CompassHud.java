package com.alvidor.client.ui.hud;

import com.alvidor.client.DarkWatersClient;
import com.alvidor.client.MapClientCache;
import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.gui.MapMarkerRender;
import com.alvidor.client.gui.MapViewState;
import com.alvidor.client.gui.WaypointMarker;
import com.alvidor.client.ui.Ui;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.network.MapViewPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Полоса компаса вверху экрана: деления, стороны света, маркеры поселений и миссий,
 * свой рейд и путевой флажок с расстоянием. Поселения — квадраты в цвете из
 * {@link MapViewState#look}, миссии — ромбы с обводкой, путевая точка — флаг.
 */
public final class CompassHud {

    private CompassHud() {}

    private static final int MAX_W = 360;
    private static final int H = 18;
    private static final int TOP = 6;
    private static final int LINE_Y = 8;
    private static final float SPAN = 180f;
    /** Дальность, в которой поселения показываются на полосе, в блоках. */
    private static final int TOWN_RANGE = 1500;

    /** Русские сокращения сторон света. */
    private static final String[] SIDES = {"С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ"};

    private static final int GLYPH = 0xF0F0E4D4;
    private static final int GLYPH_SOFT = 0xC0D9CCB4;
    private static final int TICK = 0x90F0E4D4;
    private static final int TICK_SHADE = 0x803E240C;
    private static final int NUM = 0xB0D9CCB4;
    private static final int FLAG_EDGE = 0xB3000000;

    private static boolean shown;

    /** Нижняя граница, занятая компасом. */
    public static int bottom() { return shown ? 34 : TOP; }

    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Reset every frame so bottom() reflects only the latest render.
        shown = false;
        boolean preview = HudEditContext.active();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // при экране отладки скрыт, кроме предпросмотра в редакторе HUD
        if (!preview && mc.f_91066_.f_92063_) return;
        if (!KenshiClientConfig.hudCompass && !preview) return;
        // внутри DarkWaters компас скрыт
        if (!preview && DarkWatersClient.inside()) return;
        shown = true;

        // Width shrinks with the screen, keeping at least 20 px free on each side.
        int w = Math.min(MAX_W, sw - 40);
        int x = (sw - w) / 2;
        int y = TOP;
        int cx = sw / 2;
        int ly = y + LINE_Y;
        // The 180° span is mapped onto the strip minus 24 px. At full width 360 that is 336 / 180
        // ≈ 1.87 px per degree.
        float k = (w - 24) / SPAN;                           // пикселей на градус

        float heading = bearingOfYaw(mc.f_91074_.m_146908_());   // 0=С
        float half = 86f;

        // засечки каждые 5°, кратные 15 — длиннее
        int first = (int) Math.ceil((heading - half) / 5) * 5;
        for (int d = first; d <= heading + half; d += 5) {
            int px = Math.round(cx + (d - heading) * k);
            int dm = Math.floorMod(d, 360);
            if (dm % 45 == 0) continue;                      // там стоят буквы сторон
            boolean major = dm % 15 == 0;
            int top = major ? ly - 2 : ly;
            int bot = ly + 1;
            // тень под засечкой
            g.m_280509_(px + 1, top + 1, px + 2, bot + 1, TICK_SHADE);
            g.m_280509_(px, top, px + 1, bot, TICK);
            // Numbers go every 30°, but not within 16 px of the centre where the heading readout
            // sits.
            if (dm % 30 == 0 && Math.abs(px - cx) > 16) {
                small(g, String.valueOf(dm), px, ly + 4, NUM);
            }
        }

        // стороны света
        for (int i = 0; i < SIDES.length; i++) {
            // The relative angle is wrapped to [-180, 180). Heading 350 puts north (i = 0) at +10,
            // just right of centre.
            float rel = ((i * 45 - heading) % 360 + 540) % 360 - 180;
            if (Math.abs(rel) > half) continue;
            int lx = Math.round(cx + rel * k);
            String s = SIDES[i];
            int color = i % 2 == 0 ? (i == 0 ? 0xFFCB4D4E : GLYPH) : GLYPH_SOFT;
            Ui.textLit(g, s, lx - Ui.font().m_92895_(s) / 2, ly - 3, color);
        }

        // края дуги
        chevron(g, x + 2, ly, -1);
        chevron(g, x + w - 3, ly, 1);

        // маркер текущего направления - пирамидка вверх от ленты
        for (int i = 0; i < 3; i++) {
            g.m_280509_(cx - i, ly - 6 - i, cx + i + 1, ly - 5 - i, GLYPH);
        }
        // Rounding 359.6 gives 360, so % 360 shows 0°.
        small(g, Math.round(heading) % 360 + "°", cx, ly + 4, GLYPH);

        // The editor preview draws one flag 60° to the right, labelled 120 м, instead of real
        // markers.
        if (!preview) markers(g, mc, cx, ly, heading, k);
        else flag(g, cx + Math.round(60 * k), ly, "120 м");
        HudPos.reportRect("compass_hud", x, y, w, H);
    }

    /** Текст в масштабе 0.75, по центру {@code cx}. */
    private static void small(GuiGraphics g, String s, int cx, int y, int color) {
        // Push and pop must pair. Scaling after the translate shrinks the text around (cx, y).
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        Ui.textCenter(g, Component.m_237113_(s), 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    private static void chevron(GuiGraphics g, int x, int y, int dir) {
        for (int i = 0; i < 4; i++) {
            int px = x + dir * (3 - i);
            g.m_280509_(px + 1, y - i + 1, px + 2, y - i + 2, TICK_SHADE);
            g.m_280509_(px + 1, y + i + 1, px + 2, y + i + 2, TICK_SHADE);
            g.m_280509_(px, y - i, px + 1, y - i + 1, GLYPH_SOFT);
            g.m_280509_(px, y + i, px + 1, y + i + 1, GLYPH_SOFT);
        }
    }

    /** Треугольная пика флага вправо от {@code x}, верхний край в {@code top}.
     *  {@code grow} утолщает её (для обводки). */
    private static void pennant(GuiGraphics g, int x, int top, int grow, int color) {
        for (int r = 0; r < 7; r++) {
            // Row lengths run 1, 3, 5, 7, 5, 3, 1. With grow = 1 each row is one pixel longer and
            // three pixels tall, so, drawn from top - 1, it frames the plain pennant by a pixel
            // above, below and on the right.
            int len = (r <= 3 ? r * 2 + 1 : (6 - r) * 2 + 1) + grow;
            g.m_280509_(x, top + r, x + len, top + r + 1 + grow * 2, color);
        }
    }

    /** Флажок над лентой: столб, пика с обводкой и подпись расстояния под ним. */
    private static void flag(GuiGraphics g, int x, int ly, String dist) {
        int top = ly - 9;
        g.m_280509_(x - 1, top - 1, x + 2, ly + 5, FLAG_EDGE);
        pennant(g, x + 1, top - 1, 1, FLAG_EDGE);     // обводка
        pennant(g, x + 1, top, 0, 0xFFCB4D4E);        // пика
        g.m_280509_(x, top, x + 1, ly + 4, 0xFF000000);    // столб
        small(g, dist, x, ly + 13, 0xFFF0E4D4);
    }

    /** Маркеры на полосе: миссии, поселения в пределах {@link #TOWN_RANGE},
        свой рейд и путевая точка. Рейд и путевая точка за дугой прижимаются к краю. */
    private static void markers(GuiGraphics g, Minecraft mc, int cx, int my, float heading, float k) {
        double px = mc.f_91074_.m_20185_(), pz = mc.f_91074_.m_20189_();
        if (MapClientCache.isReady()) {
            for (MapViewPacket.Place p : MapViewState.places()) {
                double dx = p.x() - px, dz = p.z() - pz;
                // Only kind 3 (missions) and kind 0 (settlements) are drawn, and other kinds are
                // ignored. Settlement range is compared squared to skip the square root.
                if (p.kind() == 3) {
                    // миссия - ромб с тёмной обводкой
                    int sx = onStrip(cx, heading, k, dx, dz, false);
                    if (sx != Integer.MIN_VALUE) {
                        MapMarkerRender.diamond(g, sx, my, 4, 0xFF3E240C);
                        MapMarkerRender.diamond(g, sx, my, 3, 0xFF000000 | p.color());
                    }
                } else if (p.kind() == 0
                        && dx * dx + dz * dz < TOWN_RANGE * (double) TOWN_RANGE) {
                    // поселение - квадрат в цвете с карты
                    int sx = onStrip(cx, heading, k, dx, dz, false);
                    if (sx != Integer.MIN_VALUE) {
                        g.m_280509_(sx - 3, my - 3, sx + 3, my + 3, 0xFF3E240C);
                        g.m_280509_(sx - 2, my - 2, sx + 2, my + 2, MapViewState.look(p).color());
                    }
                }
            }
        }
        MapViewPacket.MyRaid raid = MapViewState.myRaid();
        // Raid and waypoint pass clamp, so sx is never MIN_VALUE for them.
        if (raid != null) {
            // свой рейд - без ограничения дальности
            int sx = onStrip(cx, heading, k, raid.x() - px, raid.z() - pz, true);
            g.m_280509_(sx - 3, my - 3, sx + 3, my + 3, 0xFF3E240C);
            g.m_280509_(sx - 2, my - 2, sx + 2, my + 2, 0xFFD8B040);
        }
        if (WaypointMarker.isSet()) {
            // за дугой полосы цель прижата к краю и показывает расстояние
            double wx = WaypointMarker.x() - px, wz = WaypointMarker.z() - pz;
            int sx = onStrip(cx, heading, k, wx, wz, true);
            int m = (int) Math.round(Math.sqrt(wx * wx + wz * wz));
            // Below 1000 m the label is whole metres. 1234 m becomes "1.2 км".
            flag(g, sx, my, m < 1000 ? m + " м" : String.format("%.1f км", m / 1000f));
        }
    }

    /** Позиция метки на полосе, или {@code MIN_VALUE}, если она за пределами дуги
        и {@code clamp} не задан; с {@code clamp} метка прижимается к краю. */
    private static int onStrip(int cx, float heading, float k, double dx, double dz, boolean clamp) {
        // atan2(dx, -dz) gives 0 for north (-Z) and 90 for east (+X), the same frame as
        // bearingOfYaw.
        float b = (float) Math.toDegrees(Math.atan2(dx, -dz));
        float rel = ((b - heading) % 360 + 540) % 360 - 180;
        // Markers may reach 87°, one degree past the 86° tick range.
        float half = 87f;
        if (Math.abs(rel) > half) {
            if (!clamp) return Integer.MIN_VALUE;
            rel = Math.signum(rel) * half;
        }
        return Math.round(cx + rel * k);
    }

    /** Курс по часовой от севера: 0=С, 90=В. */
    private static float bearingOfYaw(float yaw) {
        // Yaw 0 faces +Z (south), so adding 180 gives south = 180. The double modulo keeps
        // negative yaw in [0, 360), e.g. yaw -90 gives 90 (east).
        return ((yaw + 180f) % 360 + 360) % 360;
    }
}
