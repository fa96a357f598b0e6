/*
 * Draws a draggable panel that edits a weapon's in-hand transform (three translations, three
 * rotations in degrees, one scale), kept in WeaponHandTuning under the held item's id, the chosen
 * display context and the chosen pose. Drawing and click handling each walk the same vertical
 * layout down from panelY (title, context tabs, pose tabs, seven rows, then save and reset), so
 * any change to one walk must be copied into the other. Values change either through the -/+ step
 * buttons or by typing into the per-row text fields; both write into the Delta returned by
 * getOrCreate. After a step, reset, context or pose change, syncFieldsFromDelta rewrites the
 * fields with suppressResponder set, so that refresh is not parsed back in as input. Picking a
 * pose forces AttackPoseBlend's preview to 1 for attack or 0 for idle, and m_7379_ clears it
 * again.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.layer.AttackPoseBlend;
import com.alvidor.client.layer.WeaponHandTuning;
import com.alvidor.item.KenshiWeaponItem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import java.util.Locale;

/**
 * Per-item hand tuner. Lets the developer adjust the in-hand weapon
 * render offsets in real time and save them via {@link WeaponHandTuning}.
 *
 * <p>Pose-aware: the panel offers two pose tabs (Idle / Attack). When
 * a pose tab is active the tuner forces {@link AttackPoseBlend} into a
 * matching hard-preview state so the player visibly snaps to that
 * pose; on close it clears the override.
 */
public class WeaponHandTuneScreen extends Screen {

    // ---------- Colors ----------
    private static final int BG = 0xE0141210;
    private static final int FRAME = 0xFFE7A83C;
    private static final int TITLE = 0xFFFFE0A0;
    private static final int TEXT = 0xFFE8DFC8;
    private static final int DIM = 0xFF8A7A58;
    private static final int BTN_BG = 0xFF120E06;
    private static final int BTN_BD = 0xFF3A2A14;
    private static final int BTN_HOV = 0xFF241A0C;
    private static final int TAB_ON_BG = 0xFF2A1C08;
    private static final int TAB_ON_BD = 0xFFD4A840;

    // ---------- Layout ----------
    private static final int PANEL_W = 216;
    /**
     * Height of the title strip, which is also the drag handle and the band that holds the close
     * hit area.
     */
    private static final int TITLE_H = 16;
    /**
     * Shared by the context tabs, the pose tabs and the save and reset buttons.
     */
    private static final int TAB_H = 18;
    private static final int ROW_H = 16;
    private static final int ROW_GAP = 3;
    private static final int STEP_BTN_W = 16;
    /** Width reserved for the numeric value between the -/+ buttons. */
    private static final int VAL_W = 46;

    /**
     * One row per adjustable channel; rotation steps are in degrees.
     */
    private static final Row[] ROWS = {
            new Row("alvidor.gui.weaponhand.tx",    0.05f, false, false),
            new Row("alvidor.gui.weaponhand.ty",    0.05f, false, false),
            new Row("alvidor.gui.weaponhand.tz",    0.05f, false, false),
            new Row("alvidor.gui.weaponhand.rx",    1.0f,  true,  false),
            new Row("alvidor.gui.weaponhand.ry",    1.0f,  true,  false),
            new Row("alvidor.gui.weaponhand.rz",    1.0f,  true,  false),
            new Row("alvidor.gui.weaponhand.scale", 0.02f, false, true)
    };

    /**
     * Rows are matched by their position in ROWS, not by their flags alone: indices 0-2 are
     * translations, 3-5 are rotations and 6 is scale, so reordering ROWS changes which Delta field
     * a row edits.
     */
    private record Row(String labelKey, float step, boolean isRotation, boolean isScale) {}

    // ---------- State ----------
    private int panelX, panelY;
    private boolean dragging = false;
    private double dragOffX, dragOffY;

    /**
     * Key into WeaponHandTuning, together with context and pose; it is taken from the stack once,
     * at construction.
     */
    private final String itemId;
    private final net.minecraft.network.chat.Component itemName;
    /**
     * Only the two right-hand contexts can be reached, through the context tabs.
     */
    private ItemDisplayContext context = ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    private WeaponHandTuning.Pose pose = WeaponHandTuning.Pose.IDLE;

    /** Per-row numeric text fields, kept in sync with the active delta. */
    private EditBox[] fields;
    /** Suppresses the responder while we programmatically set text. */
    private boolean suppressResponder = false;

    public WeaponHandTuneScreen(ItemStack heldStack) {
        super(net.minecraft.network.chat.Component.m_237119_());
        this.itemId = WeaponHandTuning.itemId(heldStack.m_41720_());
        this.itemName = heldStack.m_41786_();
    }

    /** Returns a screen for {@code player}'s mainhand, or null if not a Kenshi weapon. */
    public static WeaponHandTuneScreen forHeldItem(Player player) {
        // Gives null for any item that is not a KenshiWeaponItem, so callers must check the result
        // before showing it.
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof KenshiWeaponItem)) return null;
        return new WeaponHandTuneScreen(stack);
    }

    @Override
    protected void m_7856_() {
        // Sets the panel 12px in from the right using f_96543_, and 40px down; each run of this
        // method drops any position set by dragging.
        this.panelX = this.f_96543_ - PANEL_W - 12;
        this.panelY = 40;

        fields = new EditBox[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            final int idx = i;
            // Boxes start at 0,0 because drawRow moves them over the value zone every frame; the
            // 44px width fits inside the 46px VAL_W at valX + 1.
            EditBox box = new EditBox(this.f_96547_, 0, 0, 44, 14,
                    net.minecraft.network.chat.Component.m_237119_());
            box.m_94199_(10);
            // Each box knows its row index, so typing parses straight into that row's Delta field
            // unless a refresh is under way.
            box.m_94151_(text -> {
                if (suppressResponder) return;
                applyTyped(idx, text);
            });
            fields[i] = box;
            this.m_142416_(box);
        }
        // Fills the boxes before the first frame so they never show empty text.
        syncFieldsFromDelta();
        // Force a pose so the player visibly shows the picked stance.
        AttackPoseBlend.forcePreview(pose == WeaponHandTuning.Pose.ATTACK ? 1f : 0f);
    }

    @Override
    public void m_7379_() {
        // Clearing the preview before the base call releases the forced pose on every close that
        // passes through here, including the × hit area.
        AttackPoseBlend.clearPreview();
        super.m_7379_();
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // No background, so the game world stays visible.
    }

    @Override
    public boolean m_7043_() { return false; }

    private int panelH() {
        // Must match the offsets used in drawing and clicking; with seven rows it gives
        // 16+18+2+18+6+7*19+4+18+2 = 217 pixels.
        return TITLE_H + TAB_H + 2 + TAB_H + 6 + ROWS.length * (ROW_H + ROW_GAP) + 4 + TAB_H + 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        int panelH = panelH();
        TabStyle.drawBox(g, panelX, panelY, PANEL_W, panelH, BG, FRAME);

        g.m_280614_(this.f_96547_, itemName, panelX + 6, panelY + 4, TITLE, false);
        g.m_280056_(this.f_96547_, "×", panelX + PANEL_W - 10, panelY + 4, DIM, false);

        int y = panelY + TITLE_H;

        // Context tabs
        int tabW = (PANEL_W - 8) / 2;
        // tabW is (216-8)/2 = 104, so the two tabs together fill the panel from x+4 to x+212.
        drawTab(g, mx, my, panelX + 4, y, tabW,
                context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                I18n("alvidor.gui.weaponhand.firstperson"));
        drawTab(g, mx, my, panelX + 4 + tabW, y, tabW,
                context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                I18n("alvidor.gui.weaponhand.thirdperson"));
        y += TAB_H + 2;

        // Pose tabs
        drawTab(g, mx, my, panelX + 4, y, tabW,
                pose == WeaponHandTuning.Pose.IDLE,
                I18n("alvidor.gui.weaponhand.pose_idle"));
        drawTab(g, mx, my, panelX + 4 + tabW, y, tabW,
                pose == WeaponHandTuning.Pose.ATTACK,
                I18n("alvidor.gui.weaponhand.pose_attack"));
        y += TAB_H + 6;

        // Rows
        for (int i = 0; i < ROWS.length; i++) {
            // drawRow also moves this row's EditBox, so after a drag the fields follow the panel
            // on the next frame.
            drawRow(g, mx, my, panelX + 4, y, PANEL_W - 8, ROWS[i], fields[i]);
            y += ROW_H + ROW_GAP;
        }

        y += 4;
        // Save is 100 wide at x+4 and reset is 104 wide at x+108, which leaves a 4px gap and ends
        // at x+212, the same as the tabs.
        drawButton(g, mx, my, panelX + 4, y, 100, I18n("alvidor.gui.weaponhand.save"));
        drawButton(g, mx, my, panelX + 4 + 104, y, 104, I18n("alvidor.gui.weaponhand.reset"));

        // Called after the panel is drawn, so whatever the base class draws sits on top of it.
        super.m_88315_(g, mx, my, delta);
    }

    private void drawTab(GuiGraphics g, int mx, int my, int x, int y, int w, boolean on, String label) {
        boolean hov = TabStyle.in(mx, my, x, y, w, TAB_H);
        TabStyle.drawBox(g, x, y, w, TAB_H,
                on ? TAB_ON_BG : BTN_BG, on ? TAB_ON_BD : (hov ? 0xFF8A6030 : BTN_BD));
        g.m_280137_(this.f_96547_, label, x + w / 2, y + 5, on ? 0xFFFFD070 : TEXT);
    }

    private void drawRow(GuiGraphics g, int mx, int my, int x, int y, int w, Row row, EditBox field) {
        String label = I18n(row.labelKey());
        g.m_280056_(this.f_96547_, label, x, y + 4, TEXT, false);

        // The controls are right-aligned: with x = panelX+4 and w = 208, minus is at x+130, the
        // value at x+146 and plus at x+192, ending at x+208; m_6375_ repeats this sum.
        int minusX = x + w - STEP_BTN_W * 2 - VAL_W;
        int valX   = minusX + STEP_BTN_W;
        int plusX  = valX + VAL_W;

        boolean minusHov = TabStyle.in(mx, my, minusX, y, STEP_BTN_W, ROW_H);
        boolean plusHov  = TabStyle.in(mx, my, plusX, y, STEP_BTN_W, ROW_H);
        TabStyle.drawBox(g, minusX, y, STEP_BTN_W, ROW_H, minusHov ? BTN_HOV : BTN_BG, BTN_BD);
        g.m_280137_(this.f_96547_, "-", minusX + STEP_BTN_W / 2, y + 4, TEXT);
        TabStyle.drawBox(g, plusX, y, STEP_BTN_W, ROW_H, plusHov ? BTN_HOV : BTN_BG, BTN_BD);
        g.m_280137_(this.f_96547_, "+", plusX + STEP_BTN_W / 2, y + 4, TEXT);

        // Position the EditBox over the value zone.
        field.m_252865_(valX + 1);
        field.m_253211_(y + 1);
    }

    private void drawButton(GuiGraphics g, int mx, int my, int x, int y, int w, String label) {
        boolean hov = TabStyle.in(mx, my, x, y, w, TAB_H);
        TabStyle.drawBox(g, x, y, w, TAB_H, hov ? BTN_HOV : BTN_BG, BTN_BD);
        g.m_280137_(this.f_96547_, label, x + w / 2, y + 5, TEXT);
    }

    // ---------------- Row data accessors ----------------

    private static float trans(WeaponHandTuning.Delta d, Row r) {
        // The default branch covers index 2 and also -1, so only translation rows should reach
        // here; rot works the same way for 3-5.
        return switch (indexOf(r)) { case 0 -> d.tx; case 1 -> d.ty; default -> d.tz; };
    }
    private static float rot(WeaponHandTuning.Delta d, Row r) {
        return switch (indexOf(r)) { case 3 -> d.rx; case 4 -> d.ry; default -> d.rz; };
    }
    private static void setTrans(WeaponHandTuning.Delta d, Row r, float v) {
        switch (indexOf(r)) { case 0 -> d.tx = v; case 1 -> d.ty = v; default -> d.tz = v; }
    }
    private static void setRot(WeaponHandTuning.Delta d, Row r, float v) {
        switch (indexOf(r)) { case 3 -> d.rx = v; case 4 -> d.ry = v; default -> d.rz = v; }
    }
    /**
     * Compares by identity, so only the instances held in ROWS are found; any other Row gives -1,
     * which the switches send to their default field.
     */
    private static int indexOf(Row r) {
        for (int i = 0; i < ROWS.length; i++) if (ROWS[i] == r) return i;
        return -1;
    }

    /** Push current delta values into all the EditBox widgets. */
    private void syncFieldsFromDelta() {
        // Guards calls made before the fields array has been built.
        if (fields == null) return;
        WeaponHandTuning.Delta d = WeaponHandTuning.getOrCreate(itemId, context, pose);
        // Setting text fires each box's responder, so the flag makes the responder return early
        // instead of parsing back the formatted value.
        suppressResponder = true;
        for (int i = 0; i < ROWS.length; i++) {
            Row row = ROWS[i];
            float v;
            if (row.isRotation()) v = rot(d, row);
            else if (row.isScale()) v = d.scale;
            else v = trans(d, row);
            fields[i].m_94144_(trimNum(v));
        }
        suppressResponder = false;
    }

    private static String trimNum(float v) {
        // Locale.ROOT keeps '.' as the separator so Float.parseFloat can read it back; for example
        // 0.05 gives "0.0500" then "0.05", 2 gives "2." then "2.0", and 1.23456 gives "1.2346".
        String s = String.format(Locale.ROOT, "%.4f", v);
        // strip trailing zeros, keeping one digit after the dot
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s + "0";
        return s;
    }

    private void applyTyped(int rowIndex, String text) {
        float v;
        try {
            // Empty text or a lone "-" throws and leaves the delta untouched until the text
            // parses.
            v = Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return;  // partial / invalid input — wait for next keystroke
        }
        var d = WeaponHandTuning.getOrCreate(itemId, context, pose);
        Row row = ROWS[rowIndex];
        if (row.isScale()) {
            // The same 0.05 lower bound as the step buttons; typed rotations, unlike stepped ones,
            // are stored without wrapping.
            d.scale = Math.max(0.05f, v);
        } else if (row.isRotation()) {
            setRot(d, row, v);
        } else {
            setTrans(d, row, v);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; any other button goes straight to the base class.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        int mx = (int) mouseX, my = (int) mouseY;

        // Close button
        if (TabStyle.in(mx, my, panelX + PANEL_W - 14, panelY, 14, TITLE_H)) {
            this.m_7379_();
            return true;
        }

        // Title drag
        if (TabStyle.in(mx, my, panelX, panelY, PANEL_W, TITLE_H)) {
            // Reached only outside the 14px close area tested just above, which lies inside this
            // strip; testing the strip first would turn the × into a drag.
            dragging = true;
            // Storing the cursor's offset inside the panel keeps the panel from jumping so its
            // corner sits under the cursor.
            dragOffX = mouseX - panelX;
            dragOffY = mouseY - panelY;
            return true;
        }

        // From here the hit tests repeat the y steps of m_88315_ exactly.
        int y = panelY + TITLE_H;
        int tabW = (PANEL_W - 8) / 2;

        if (TabStyle.in(mx, my, panelX + 4, y, tabW, TAB_H)) {
            setContext(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
            return true;
        }
        if (TabStyle.in(mx, my, panelX + 4 + tabW, y, tabW, TAB_H)) {
            setContext(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            return true;
        }
        y += TAB_H + 2;
        if (TabStyle.in(mx, my, panelX + 4, y, tabW, TAB_H)) {
            setPose(WeaponHandTuning.Pose.IDLE);
            return true;
        }
        if (TabStyle.in(mx, my, panelX + 4 + tabW, y, tabW, TAB_H)) {
            setPose(WeaponHandTuning.Pose.ATTACK);
            return true;
        }
        y += TAB_H + 6;

        // Fetched once; the step buttons and reset below all write into this instance.
        var d = WeaponHandTuning.getOrCreate(itemId, context, pose);
        // When m_96638_ returns true each step is ten times larger, for example 10° for rotations
        // and 0.5 for translations.
        float mult = m_96638_() ? 10f : 1f;

        for (Row row : ROWS) {
            // The same geometry as drawRow: minusX works out to panelX+134 and plusX to
            // panelX+196.
            int minusX = panelX + 4 + (PANEL_W - 8) - STEP_BTN_W * 2 - VAL_W;
            int plusX  = minusX + STEP_BTN_W + VAL_W;
            if (TabStyle.in(mx, my, minusX, y, STEP_BTN_W, ROW_H)) {
                adjust(d, row, -row.step() * mult);
                // The fields show values, not the deltas themselves, so each step must rewrite
                // them.
                syncFieldsFromDelta();
                return true;
            }
            if (TabStyle.in(mx, my, plusX, y, STEP_BTN_W, ROW_H)) {
                adjust(d, row, row.step() * mult);
                syncFieldsFromDelta();
                return true;
            }
            y += ROW_H + ROW_GAP;
        }

        y += 4;
        if (TabStyle.in(mx, my, panelX + 4, y, 100, TAB_H)) {
            WeaponHandTuning.save();
            return true;
        }
        if (TabStyle.in(mx, my, panelX + 4 + 104, y, 104, TAB_H)) {
            // Reset just this context+pose to a fresh delta's defaults.
            var fresh = new WeaponHandTuning.Delta();
            // Copies the defaults into the existing delta instead of replacing it, so the object
            // held for this item, context and pose is the one that gets reset.
            copy(fresh, d);
            syncFieldsFromDelta();
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    private void setContext(ItemDisplayContext ctx) {
        this.context = ctx;
        // The new context picks a different Delta, so the fields must show its values.
        syncFieldsFromDelta();
    }

    private void setPose(WeaponHandTuning.Pose p) {
        this.pose = p;
        syncFieldsFromDelta();
        // Keeps the player's visible stance in step with the newly chosen pose tab.
        AttackPoseBlend.forcePreview(pose == WeaponHandTuning.Pose.ATTACK ? 1f : 0f);
    }

    /**
     * The order is source first, then destination.
     */
    private static void copy(WeaponHandTuning.Delta from, WeaponHandTuning.Delta to) {
        to.tx = from.tx; to.ty = from.ty; to.tz = from.tz;
        to.rx = from.rx; to.ry = from.ry; to.rz = from.rz;
        to.scale = from.scale;
    }

    private void adjust(WeaponHandTuning.Delta d, Row row, float delta) {
        if (row.isScale()) {
            // For example, scale 0.06 stepped by -0.02 gives 0.04, which is clamped to 0.05.
            d.scale = Math.max(0.05f, d.scale + delta);
            return;
        }
        if (row.isRotation()) {
            // Stepped rotations are kept in the -180..180 range by wrapDeg.
            setRot(d, row, wrapDeg(rot(d, row) + delta));
        } else {
            setTrans(d, row, trans(d, row) + delta);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so both corrections are needed: 179+10 = 189
     * becomes -171, -185 becomes 175, and 370 becomes 10; exactly ±180 is left as it is.
     */
    private static float wrapDeg(float deg) {
        deg = deg % 360f;
        if (deg > 180f) deg -= 360f;
        if (deg < -180f) deg += 360f;
        return deg;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            panelX = (int) (mouseX - dragOffX);
            panelY = (int) (mouseY - dragOffY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing button 0 ends a drag wherever the cursor is.
        if (button == 0) dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private static String I18n(String key) {
        // Looks up the translated text for a label key each time a frame is drawn.
        return net.minecraft.client.resources.language.I18n.m_118938_(key);
    }
}
