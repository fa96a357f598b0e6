/*
 * Lets the user drag HUD elements to new positions on screen and then save, reset or close. Each
 * element's box is built from the rectangle last reported to HudPos for its rectId, multiplied by
 * HudScale.totalScale and shifted by the HudLayoutConfig offset for its offsetKey. The same
 * geometry is used for drawing outlines, for hit-testing a press, and for clamping a drag, so
 * outlines and grab areas line up. A left press on an element records the start point, each drag
 * step writes a clamped offset, and release ends the drag. Offsets are snapshotted when the screen
 * opens and after each save or reset, and they are restored when the screen closes if nothing was
 * saved since the last drag.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class HudLayoutScreen extends Screen {

    /**
     * rectId looks up the reported rectangle in HudPos, offsetKey looks up the shared offset in
     * HudLayoutConfig, and labelKey is translated for the tag.
     */
    private record El(String rectId, String offsetKey, String labelKey) {}

    /**
     * The three minimap_stack entries share one offset, so dragging any of them moves all three. A
     * press selects the first hit in this order.
     */
    private static final El[] ELEMENTS = {
            new El("mini_map_hud", "minimap_stack", "alvidor.gui.hudlayout.el.minimap"),
            new El("wanted_hud", "minimap_stack", "alvidor.gui.hudlayout.el.wanted"),
            new El("skill_xp_hud", "minimap_stack", "alvidor.gui.hudlayout.el.skill_xp"),
            new El("player_limb_hud", "player_limb_hud", "alvidor.gui.hudlayout.el.player_limb"),
            new El("npc_info_hud", "npc_info_hud", "alvidor.gui.hudlayout.el.npc_info"),
            new El("squad_hud", "squad_hud", "alvidor.gui.hudlayout.el.squad"),
            new El("lockpick_hud", "lockpick_hud", "alvidor.gui.hudlayout.el.lockpick"),
            new El("stealth_eye", "stealth_eye", "alvidor.gui.hudlayout.el.stealth_eye"),
            new El("biome_title", "biome_title", "alvidor.gui.hudlayout.el.biome_title"),
            new El("version_info", "version_info", "alvidor.gui.hudlayout.el.version_info"),
    };

    private static final int BAR_H = 24;
    private static final int BTN_W = 90, BTN_H = 18;
    private static final int C_BAR_BG = 0xE0141210, C_OUTLINE = 0x90E7A83C;
    private static final int C_OUTLINE_HOV = 0xFFFFD070, C_OUTLINE_DRAG = 0xFF4A90C8;
    private static final int C_TAG_BG = 0xD0100C06;

    /**
     * Holds the offsets from when the screen opened or from the last save or reset. m_7379_
     * restores them when savedThisSession is false.
     */
    private Map<String, double[]> snapshot;
    /**
     * Set to true by doSave and doReset, and set back to false on every drag step.
     */
    private boolean savedThisSession = false;
    private static final long FEEDBACK_MS = 1600;
    private static final long FLASH_MS = 220;
    /**
     * feedbackAt/feedbackText and flashAt/flashButton are both set by flash() and expire in
     * drawing after FEEDBACK_MS and FLASH_MS.
     */
    private long feedbackAt = 0;
    private String feedbackText = null;
    private String flashButton = null;
    private long flashAt = 0;

    /**
     * Holds the offset key, not the rect id, of the element being dragged. It is null when no drag
     * is in progress.
     */
    private String dragKey = null;
    private double dragStartMouseX, dragStartMouseY;
    /**
     * The offset array as read at press time. Each drag step adds the total mouse movement since
     * the press to it.
     */
    private double[] dragStartOffset;

    public HudLayoutScreen() {
        super(Component.m_237115_("alvidor.gui.hudlayout.title"));
    }

    @Override
    protected void m_7856_() {
        // If this runs again on the same instance, the first snapshot is kept, so offsets that
        // were edited but not saved never become the rollback point.
        if (snapshot == null) snapshot = HudLayoutConfig.snapshot();
        // Paired with setActive(false) in m_7379_.
        HudEditContext.setActive(true);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        HudEditContext.setActive(false);
        // Unsaved edits are rolled back to the state captured on open or last save
        if (!savedThisSession) HudLayoutConfig.restore(snapshot);
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        float s = HudScale.totalScale();
        for (El el : ELEMENTS) {
            int[] r = HudPos.lastRect(el.rectId());
            if (r == null) continue;
            double[] off = HudLayoutConfig.offset(el.offsetKey());
            // Example: rect (10,20,50,30), scale 1.5, offset (5,-3) gives x=round(15+5)=20,
            // y=round(30-3)=27, w=75, h=45. The 4 px minimum keeps very small rects visible and
            // grabbable.
            int gx = (int) Math.round(r[0] * s + off[0]);
            int gy = (int) Math.round(r[1] * s + off[1]);
            int gw = Math.max(4, Math.round(r[2] * s));
            int gh = Math.max(4, Math.round(r[3] * s));
            boolean dragging = el.offsetKey().equals(dragKey);
            // While dragging, hover is ignored so the drag colour always wins.
            boolean hover = !dragging && TabStyle.in(mx, my, gx, gy, gw, gh);
            int col = dragging ? C_OUTLINE_DRAG : (hover ? C_OUTLINE_HOV : C_OUTLINE);
            g.m_280637_(gx, gy, gw, gh, col);
            String label = I18n.m_118938_(el.labelKey());
            int lw = this.f_96547_.m_92895_(label);
            // Put the tag below the element when it would collide with the top bar
            int ly = gy - 11 < 26 ? gy + gh + 2 : gy - 11;
            g.m_280509_(gx, ly, gx + lw + 4, ly + 10, C_TAG_BG);
            g.m_280056_(this.f_96547_, label, gx + 2, ly + 1, dragging ? 0xFF9AD0FF : 0xFFFFD070, false);
        }
        drawBar(g, mx, my);
        super.m_88315_(g, mx, my, partialTick);
    }

    private void drawBar(GuiGraphics g, int mx, int my) {
        g.m_280509_(0, 0, this.f_96543_, BAR_H, C_BAR_BG);
        g.m_280509_(0, BAR_H - 1, this.f_96543_, BAR_H, 0xFFE7A83C);
        // Three buttons BTN_W wide with 6 px gaps, ending 12 px from the right. For width 400,
        // bx=106 and the buttons start at 106, 202 and 298.
        int bx = this.f_96543_ - (BTN_W + 6) * 3 - 6;
        // The hint is hidden while feedback shows. It is truncated to the space from x=8 up to 8
        // px before the first button.
        if (feedbackText == null) {
            String hint = I18n.m_118938_("alvidor.gui.hudlayout.hint");
            int avail = Math.max(0, bx - 8 - 8);
            g.m_280056_(this.f_96547_, UiLayout.truncate(hint, avail, this.f_96547_::m_92895_),
                    8, (BAR_H - 8) / 2, 0xFFE8DFC8, false);
        }
        drawButton(g, mx, my, bx, I18n.m_118938_("alvidor.gui.hudlayout.save"), 0xFF3A8A3A, "save");
        drawButton(g, mx, my, bx + BTN_W + 6, I18n.m_118938_("alvidor.gui.hudlayout.reset"), 0xFFCC5555, "reset");
        // The null id means the close button never flashes.
        drawButton(g, mx, my, bx + (BTN_W + 6) * 2, I18n.m_118938_("alvidor.gui.hudlayout.close"), 0xFF4A3820, null);
        if (feedbackText != null) {
            long age = System.currentTimeMillis() - feedbackAt;
            // Expiry happens lazily here, so feedbackText stays set until a frame is drawn past
            // 1600 ms.
            if (age >= FEEDBACK_MS) {
                feedbackText = null;
            } else {
                // Quick fade-in, then a slow fade-out over the remaining time
                float t = age / (float) FEEDBACK_MS;
                float sh = 0.15f;
                // The first 15% of 1600 ms (240 ms) fades in and the rest fades out. At 120 ms
                // t=0.075 gives alpha 0.5. At 920 ms t=0.575 gives 1-0.425/0.85=0.5, so a=127 in
                // the top byte.
                float alpha = t < sh ? t / sh : (1f - (t - sh) / (1f - sh));
                int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
                int col = (a << 24) | 0x6ECC6E;
                int fw = this.f_96547_.m_92895_(feedbackText);
                // Right-aligned so it ends 6 px left of the save button.
                g.m_280056_(this.f_96547_, feedbackText, bx - 6 - fw, (BAR_H - 8) / 2, col, false);
            }
        }
    }

    private void drawButton(GuiGraphics g, int mx, int my, int x, String label, int accent, String id) {
        // Centres the 18 px button in the 24 px bar: y=3.
        int y = (BAR_H - BTN_H) / 2;
        boolean hov = TabStyle.in(mx, my, x, y, BTN_W, BTN_H);
        boolean flashing = id != null && id.equals(flashButton)
                && (System.currentTimeMillis() - flashAt) < FLASH_MS;
        int fill = flashing ? accent : (hov ? 0xFF241A0C : 0xFF120E06);
        TabStyle.drawBox(g, x, y, BTN_W, BTN_H, fill, accent);
        g.m_280137_(this.f_96547_, label, x + BTN_W / 2, y + 5, flashing ? 0xFF000000 : 0xFFE8DFC8);
    }

    @Override
    public boolean m_6375_(double mxD, double myD, int button) {
        // Only the left button is handled here. Other buttons go to the superclass.
        if (button != 0) return super.m_6375_(mxD, myD, button);
        int mx = (int) mxD, my = (int) myD;
        // Every left press inside the bar is consumed, including gaps between buttons, so it can
        // never start a drag on an element under the bar.
        if (mx < this.f_96543_ && my < BAR_H) {
            int bx = this.f_96543_ - (BTN_W + 6) * 3 - 6;
            int y = (BAR_H - BTN_H) / 2;
            if (TabStyle.in(mx, my, bx, y, BTN_W, BTN_H)) {
                doSave();
                return true;
            }
            if (TabStyle.in(mx, my, bx + BTN_W + 6, y, BTN_W, BTN_H)) {
                doReset();
                return true;
            }
            if (TabStyle.in(mx, my, bx + (BTN_W + 6) * 2, y, BTN_W, BTN_H)) {
                // Closing goes through m_7379_, which rolls back unsaved drags.
                m_7379_();
                return true;
            }
            return true;
        }
        // Repeats the render geometry so the press area matches the drawn outline.
        float s = HudScale.totalScale();
        for (El el : ELEMENTS) {
            int[] r = HudPos.lastRect(el.rectId());
            if (r == null) continue;
            double[] off = HudLayoutConfig.offset(el.offsetKey());
            int gx = (int) Math.round(r[0] * s + off[0]);
            int gy = (int) Math.round(r[1] * s + off[1]);
            int gw = Math.max(4, Math.round(r[2] * s));
            int gh = Math.max(4, Math.round(r[3] * s));
            if (TabStyle.in(mx, my, gx, gy, gw, gh)) {
                dragKey = el.offsetKey();
                dragStartMouseX = mxD;
                dragStartMouseY = myD;
                dragStartOffset = off;
                return true;
            }
        }
        return super.m_6375_(mxD, myD, button);
    }

    @Override
    public boolean m_7979_(double mxD, double myD, int button, double dx, double dy) {
        if (dragKey != null && button == 0) {
            // The position is recomputed from the press point instead of summing dx/dy, so
            // rounding in the per-step deltas cannot build up.
            double nx = dragStartOffset[0] + (mxD - dragStartMouseX);
            double ny = dragStartOffset[1] + (myD - dragStartMouseY);
            double[] clamped = clampToScreen(dragKey, nx, ny);
            HudLayoutConfig.set(dragKey, clamped[0], clamped[1]);
            // Any movement marks the layout as unsaved again, even after an earlier save.
            savedThisSession = false;
            return true;
        }
        return super.m_7979_(mxD, myD, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mxD, double myD, int button) {
        // Releasing the left button ends the drag, and the last clamped offset stays in
        // HudLayoutConfig.
        if (button == 0) dragKey = null;
        return super.m_6348_(mxD, myD, button);
    }

    // Keeps at least a margin of the union of all elements sharing the offset key on screen
    private double[] clampToScreen(String offsetKey, double dx, double dy) {
        // Builds the scaled bounding box of every reported rect under this key. For a union x
        // 100..200, width 400 and margin 12, dx is limited to -188..288, which leaves 12 px of the
        // box on screen at either edge.
        float s = HudScale.totalScale();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        boolean any = false;
        for (El el : ELEMENTS) {
            if (!el.offsetKey().equals(offsetKey)) continue;
            int[] r = HudPos.lastRect(el.rectId());
            if (r == null) continue;
            any = true;
            int x0 = Math.round(r[0] * s), y0 = Math.round(r[1] * s);
            int x1 = x0 + Math.round(r[2] * s), y1 = y0 + Math.round(r[3] * s);
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x1);
            maxY = Math.max(maxY, y1);
        }
        // When no element under this key has reported a rect yet, there is no box to clamp against
        // and the offset passes through unchanged.
        if (!any) return new double[]{dx, dy};
        int margin = 12;
        double loX = margin - maxX, hiX = (double) this.f_96543_ - margin - minX;
        double loY = margin - maxY, hiY = (double) this.f_96544_ - margin - minY;
        return new double[]{Math.max(loX, Math.min(hiX, dx)), Math.max(loY, Math.min(hiY, dy))};
    }

    private void doSave() {
        HudLayoutConfig.save();
        savedThisSession = true;
        // Refreshing the snapshot makes a later close roll back only to this saved state.
        snapshot = HudLayoutConfig.snapshot();
        flash("save", "alvidor.gui.hudlayout.saved");
    }

    private void doReset() {
        // Reset is written at once without waiting for Save, and it becomes the new rollback
        // point.
        HudLayoutConfig.resetAll();
        HudLayoutConfig.save();
        savedThisSession = true;
        snapshot = HudLayoutConfig.snapshot();
        flash("reset", "alvidor.gui.hudlayout.reset_done");
    }

    private void flash(String buttonId, String textKey) {
        long now = System.currentTimeMillis();
        flashButton = buttonId;
        flashAt = now;
        feedbackText = I18n.m_118938_(textKey);
        feedbackAt = now;
    }
}
