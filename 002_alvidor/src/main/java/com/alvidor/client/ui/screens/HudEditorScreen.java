/*
 * Lets the player drag HUD blocks into new positions over the running game. Each ELEMENTS entry
 * links a rectangle recorded by HudPos to an offset key in HudLayoutConfig, and one offset may
 * move several blocks at once. Init keeps a snapshot of the offsets and marks HudEditContext
 * active. A left click on a block starts a drag, dragging writes a clamped offset, and releasing
 * the button ends the drag. Save and Reset persist the layout and refresh the snapshot; closing
 * without saving restores the snapshot.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudLayoutConfig;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Ui;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Редактор HUD: блоки перетаскиваются мышью поверх игры; Save/Reset/Close.
 * Смещения хранятся в {@link HudLayoutConfig}.
 */
public class HudEditorScreen extends Screen {
    /** ID прямоугольника ({@code HudPos.lastRect}) + ключ смещения + подпись. */
    private record El(String rectId, String offsetKey, String labelKey) {}

    /**
     * Three entries share "minimap_stack", so dragging any one of them moves all three, and the
     * drag clamp uses their combined bounds.
     */
    private static final El[] ELEMENTS = {
            new El("mini_map_hud", "minimap_stack", "alvidor.gui.hudlayout.el.minimap"),
            new El("mount_hud", "mount_hud", "alvidor.gui.hudlayout.el.mount"),
            new El("effects_hud", "effects_hud", "alvidor.gui.hudlayout.el.effects"),
            new El("compass_hud", "compass_hud", "alvidor.gui.hudlayout.el.compass"),
            new El("notifications", "notifications", "alvidor.gui.hudlayout.el.notes"),
            new El("action_line", "action_line", "alvidor.gui.hudlayout.el.action"),
            new El("chat_hud", "chat_hud", "alvidor.gui.hudlayout.el.chat"),
            new El("status_hud", "status_hud", "alvidor.gui.hudlayout.el.status"),
            new El("skill_tag", "skill_tag", "alvidor.gui.hudlayout.el.skill_tag"),
            new El("city_info", "city_info", "alvidor.gui.hudlayout.el.city_info"),
            new El("area_info", "area_info", "alvidor.gui.hudlayout.el.area_info"),
            new El("wanted_hud", "minimap_stack", "alvidor.gui.hudlayout.el.wanted"),
            new El("skill_xp_hud", "minimap_stack", "alvidor.gui.hudlayout.el.skill_xp"),
            new El("player_limb_hud", "player_limb_hud", "alvidor.gui.hudlayout.el.player_limb"),
            new El("npc_info_hud", "npc_info_hud", "alvidor.gui.hudlayout.el.npc_info"),
            new El("squad_hud", "squad_hud", "alvidor.gui.hudlayout.el.squad"),
            new El("lockpick_hud", "lockpick_hud", "alvidor.gui.hudlayout.el.lockpick"),
            new El("stealth_eye", "stealth_eye", "alvidor.gui.hudlayout.el.stealth_eye"),
            new El("biome_title", "biome_title", "alvidor.gui.hudlayout.el.biome_title"),
            new El("voice_hud", "voice_hud", "alvidor.gui.hudlayout.el.voice"),
            new El("city_claim", "city_claim", "alvidor.hudlayout.claim")};

    private static final int BAR_W = 280, BAR_H = 43;

    @Nullable
    private final Screen parent;
    /**
     * Offsets as they were when the editor opened or at the last Save/Reset; close restores them
     * if saved is false.
     */
    private Map<String, double[]> snapshot;
    /**
     * Set false by every drag step; it also starts false, and then restoring on close just
     * rewrites the same snapshot.
     */
    private boolean saved;
    /** Текущее перетаскиваемое смещение (offsetKey) и курсор/смещение на старте драга. */
    private String drag;
    /**
     * Cursor position and offset at drag start; each drag step computes start offset plus total
     * cursor movement instead of summing the per-event deltas.
     */
    private double sx, sy;
    private double[] startOff;
    private Component status;

    public HudEditorScreen(@Nullable Screen parent) {
        super(Component.m_237115_("alvidor.gui.hudlayout.title"));
        this.parent = parent;
    }

    /**
     * Centres the bar horizontally; for a width of 480 it returns 100.
     */
    private int barX() {
        return (f_96543_ - BAR_W) / 2;
    }

    @Override
    protected void m_7856_() {
        // Taken once, before any edit: init runs again on a resize and must keep the opening state.
        if (snapshot == null) snapshot = HudLayoutConfig.snapshot();
        HudEditContext.setActive(true);
        // The three 86 px buttons sit at x, x + 90 and x + 180, with 4 px gaps.
        int x = barX() + 7, y = 13;
        m_142416_(KButton.of(x, y, 86, true, Component.m_237115_("alvidor.gui.hudlayout.save"), Ui.Kind.PRIMARY, b -> {
            HudLayoutConfig.save();
            saved = true;
            snapshot = HudLayoutConfig.snapshot();
            status = Component.m_237115_("alvidor.gui.hudlayout.saved");
        }));
        // Reset saves at once and refreshes the snapshot, so closing afterwards cannot bring back
        // the old layout.
        m_142416_(KButton.small(x + 90, y, 86, Component.m_237115_("alvidor.gui.hudlayout.reset"), b -> {
            HudLayoutConfig.resetAll();
            HudLayoutConfig.save();
            saved = true;
            snapshot = HudLayoutConfig.snapshot();
            status = Component.m_237115_("alvidor.gui.hudlayout.reset_done");
        }));
        m_142416_(KButton.small(x + 180, y, 86, Component.m_237115_("alvidor.gui.hudlayout.close"), b -> m_7379_()));
    }

    /** Фон не рисуется: редактор лежит поверх живого мира. */
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Текущий прямоугольник элемента в экранных координатах: последний рект + текущее смещение;
     *  каждая сторона не меньше 4 px. */
    private int[] rect(El el) {
        int[] r = HudPos.lastRect(el.rectId());
        // Blocks with no recorded rectangle return null and are skipped by drawing and
        // hit-testing.
        if (r == null) return null;
        double[] off = HudLayoutConfig.offset(el.offsetKey());
        // Only the position is offset; the size comes from the recorded rectangle and is raised to
        // at least 4 px, so tiny blocks stay clickable.
        return new int[]{(int) Math.round(r[0] + off[0]), (int) Math.round(r[1] + off[1]),
                Math.max(4, r[2]), Math.max(4, r[3])};
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        for (El el : ELEMENTS) {
            int[] r = rect(el);
            if (r == null) continue;
            boolean dragging = el.offsetKey().equals(drag);
            boolean hov = !dragging && Ui.in(mx, my, r[0], r[1], r[2], r[3]);
            // The dragged block is drawn dark, a hovered block light, and the rest yellow; hover
            // is ignored for the dragged block.
            int col = dragging ? 0xFF7A6448 : hov ? 0xFFF2E8CC : 0xFFBEB840;
            // Рамка элемента.
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + 1, col);
            g.m_280509_(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3], col);
            g.m_280509_(r[0], r[1], r[0] + 1, r[1] + r[3], col);
            g.m_280509_(r[0] + r[2] - 1, r[1], r[0] + r[2], r[1] + r[3], col);
            // Подпись над левым верхним углом рамки, а для элементов у верха экрана — под рамкой.
            Component lbl = Component.m_237115_(el.labelKey());
            // 51 lies just below the bar's bottom edge (6 + 43 = 49); for a block at r[1] = 50, 39
            // < 51, so its label goes below the frame.
            int ly = r[1] - 11 < 51 ? r[1] + r[3] + 1 : r[1] - 11;
            // Plate width is the label width plus 3 px of padding on each side.
            Ui.hudPlate(g, r[0], ly, f_96547_.m_92852_(lbl) + 3 * 2, 11);
            Ui.textLit(g, lbl, r[0] + 3, ly + 2, col);
        }
        Ui.window(g, barX(), 6, BAR_W, BAR_H);
        super.m_88315_(g, mx, my, pt); // кнопки панели
        // Once a status message is set it replaces the hint until a drag starts and clears it.
        if (status != null) Ui.text(g, status, barX() + 7, 33, 0xFFB4C880);
        // Подсказка, как двигать.
        else KeyHint.draw(g, barX() + 7, 31,
                List.of(KeyHint.p(KeyHint.lmb(), "alvidor.hint.drag"), KeyHint.p(KeyHint.esc(), "alvidor.hint.cancel")),
                0xFFF2E8CC, false);
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        if (super.m_6375_(mx, my, b)) return true; // панель/кнопки
        // Other buttons and any click inside the bar are swallowed, so no drag starts under the
        // bar.
        if (b != 0 || Ui.in(mx, my, barX(), 6, BAR_W, BAR_H)) return true; // заблокировать драг блока под панелью
        // Blocks are checked in ELEMENTS order, so where blocks overlap the earliest entry is the
        // one dragged.
        for (El el : ELEMENTS) {
            int[] r = rect(el);
            if (r == null || !Ui.in(mx, my, r[0], r[1], r[2], r[3])) continue;
            drag = el.offsetKey();
            sx = mx;
            sy = my;
            startOff = HudLayoutConfig.offset(drag);
            status = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int b, double dx, double dy) {
        // Without an active drag, or for buttons other than left, the default handling applies.
        if (drag == null || b != 0) return super.m_7979_(mx, my, b, dx, dy);
        double nx = startOff[0] + (mx - sx), ny = startOff[1] + (my - sy);
        // Держать элемент хотя бы частично в пределах экрана.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (El el : ELEMENTS) {
            if (!el.offsetKey().equals(drag)) continue;
            int[] r = HudPos.lastRect(el.rectId());
            if (r == null) continue;
            minX = Math.min(minX, r[0]);
            minY = Math.min(minY, r[1]);
            maxX = Math.max(maxX, r[0] + r[2]);
            maxY = Math.max(maxY, r[1] + r[3]);
        }
        // Bounds use the un-offset union of the rectangles, so the moved group keeps at least 6 px
        // on screen; with a width of 480 and a union spanning 10..110, nx is limited to −104..464.
        // If no rectangle is known, the offset is not clamped.
        if (minX != Integer.MAX_VALUE) {
            int keep = 6; // сколько пикселей по горизонтали и вертикали держим в кадре
            nx = Math.max(keep - maxX, Math.min(f_96543_ - keep - minX, nx));
            ny = Math.max(keep - maxY, Math.min(f_96544_ - keep - minY, ny));
        }
        HudLayoutConfig.set(drag, nx, ny);
        saved = false;
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int b) {
        // Only releasing the left button ends the drag, matching the left-only start check.
        if (b == 0) drag = null; // конец перетаскивания
        return super.m_6348_(mx, my, b);
    }

    @Override
    public void m_7861_() {
        HudEditContext.setActive(false); // на случай закрытия экрана любым путём
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        HudEditContext.setActive(false);
        if (!saved) HudLayoutConfig.restore(snapshot); // несохранённые изменения откатываются
        f_96541_.m_91152_(parent);
    }
}
