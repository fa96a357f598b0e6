package com.alvidor.client.sdk.imgui;

import com.alvidor.client.sdk.SdkPrefs;

import imgui.ImGui;
import imgui.ImGuiStyle;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The SDK's visual skin: one accent-blue palette over a neutral dark body, applied to
 * Dear ImGui's color slots, plus geometry (rounding, padding, scrollbars, borders).
 * Other code reads the semantic color constants from here.
 */
@OnlyIn(Dist.CLIENT)
public final class SdkTheme {

    /** Base accent. */
    public static final float[] ACCENT = {0.235f, 0.471f, 0.902f, 1.00f}; // #3C78E6
    /** Brighter accent for text, check marks and active grabs. */
    public static final float[] ACCENT_TEXT = {0.463f, 0.651f, 1.00f, 1.00f}; // #76A6FF
    /**
     * Status colors for other code to read, RGBA in the 0..1 range like the accents; DIM is also
     * reused below for disabled text.
     */
    public static final float[] LIVE = {0.42f, 0.80f, 0.49f, 1.00f};
    public static final float[] WARN = {0.95f, 0.70f, 0.30f, 1.00f};
    public static final float[] DANGER = {0.80f, 0.26f, 0.24f, 1.00f};
    public static final float[] DIM = {0.50f, 0.53f, 0.58f, 1.00f};

    /** Design-time font size the geometry was authored at; {@link #scale()} resizes against it. */
    private static final float DESIGN_SIZE = 19f;

    private SdkTheme() {}

    /** Geometry multiplier tracking the user's font size (1.0 at the design 19 px). */
    public static float scale() {
        // For example, a font size of 19 gives 1.0 and 24 gives about 1.26, so the 7 px window
        // rounding becomes about 8.8 px.
        return SdkPrefs.fontSize() / DESIGN_SIZE;
    }

    /**
     * Applies the palette and the scaled geometry.
     */
    public static void apply() {
        // This resets every color slot to the dark preset first. Slots this method never sets keep
        // the preset colors, and any setColor placed above this call would be overwritten.
        ImGui.styleColorsDark();
        ImGuiStyle style = ImGui.getStyle();

        // The scale is read once per call, so after a font size change apply() has to run again to
        // resize the geometry.
        float s = scale();
        // Scale metrics
        style.setWindowRounding(7f * s);
        style.setChildRounding(6f * s);
        style.setFrameRounding(5f * s);
        style.setPopupRounding(7f * s);
        style.setGrabRounding(4f * s);
        style.setTabRounding(5f * s);
        style.setScrollbarRounding(8f * s);

        style.setWindowPadding(10f * s, 10f * s);
        style.setFramePadding(9f * s, 5f * s);
        style.setCellPadding(6f * s, 4f * s);
        style.setItemSpacing(8f * s, 6f * s);
        style.setItemInnerSpacing(6f * s, 5f * s);
        style.setIndentSpacing(20f * s);
        style.setScrollbarSize(13f * s);
        style.setGrabMinSize(10f * s);

        // Border widths are not multiplied by s, so they stay one pixel at any font size.
        style.setWindowBorderSize(1f);
        style.setChildBorderSize(1f);
        style.setPopupBorderSize(1f);
        style.setFrameBorderSize(0f);
        style.setTabBorderSize(0f);

        // Window titles are left-aligned
        style.setWindowTitleAlign(0f, 0.5f);
        style.setWindowMenuButtonPosition(0); // left
        // Unlike the other border sizes, this one scales with the font.
        style.setSeparatorTextBorderSize(2f * s);

        float[] a = ACCENT;

        // Body: text, disabled text, window, child, popup, border, border shadow
        style.setColor(0, 0.90f, 0.92f, 0.95f, 1f);
        // DIM's own alpha is ignored here, so disabled text is always drawn opaque.
        style.setColor(1, DIM[0], DIM[1], DIM[2], 1f);
        style.setColor(2, 0.102f, 0.110f, 0.125f, 0.97f);
        // Fully transparent, so child areas show the window color beneath them.
        style.setColor(3, 0f, 0f, 0f, 0f);
        style.setColor(4, 0.086f, 0.094f, 0.106f, 1f);
        style.setColor(5, 0.20f, 0.22f, 0.25f, 0.7f);
        style.setColor(6, 0f, 0f, 0f, 0f);

        // Frames, title bars and menu bar
        style.setColor(7, 0.153f, 0.165f, 0.188f, 1f);
        style.setColor(8, 0.196f, 0.212f, 0.243f, 1f);
        style.setColor(9, 0.235f, 0.259f, 0.298f, 1f);
        style.setColor(10, 0.071f, 0.078f, 0.090f, 1f);
        style.setColor(11, 0.090f, 0.098f, 0.114f, 1f);
        style.setColor(12, 0.071f, 0.078f, 0.090f, 0.8f);
        style.setColor(13, 0.078f, 0.086f, 0.098f, 1f);

        // Scrollbar
        style.setColor(14, 0f, 0f, 0f, 0.15f);
        style.setColor(15, 0.25f, 0.27f, 0.31f, 1f);
        style.setColor(16, 0.32f, 0.35f, 0.40f, 1f);
        style.setColor(17, a[0], a[1], a[2], 1f);

        // Controls: check mark and slider grabs
        style.setColor(18, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);
        style.setColor(19, a[0], a[1], a[2], 0.85f);
        style.setColor(20, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);

        // Buttons
        style.setColor(21, 0.173f, 0.188f, 0.216f, 1f);
        style.setColor(22, 0.227f, 0.247f, 0.286f, 1f);
        style.setColor(23, a[0], a[1], a[2], 1f);

        // Headers: accent at lower opacity so content stays legible over them
        style.setColor(24, a[0], a[1], a[2], 0.30f);
        style.setColor(25, a[0], a[1], a[2], 0.45f);
        style.setColor(26, a[0], a[1], a[2], 0.65f);

        // Separators and resize grips
        style.setColor(27, 0.20f, 0.22f, 0.25f, 1f);
        style.setColor(28, a[0], a[1], a[2], 0.6f);
        style.setColor(29, a[0], a[1], a[2], 1f);
        style.setColor(30, 1f, 1f, 1f, 0.05f);
        style.setColor(31, a[0], a[1], a[2], 0.5f);
        style.setColor(32, a[0], a[1], a[2], 0.85f);

        // Tabs, docking, plots, tables and navigation
        style.setColor(34, 0.122f, 0.133f, 0.153f, 1f);
        style.setColor(33, a[0], a[1], a[2], 0.7f);
        style.setColor(35, a[0], a[1], a[2], 0.9f);
        style.setColor(37, 0.102f, 0.110f, 0.125f, 1f);
        style.setColor(38, 0.176f, 0.247f, 0.380f, 1f);
        style.setColor(40, a[0], a[1], a[2], 0.45f);
        style.setColor(41, 0f, 0f, 0f, 0f);
        style.setColor(42, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);
        style.setColor(44, a[0], a[1], a[2], 1f);
        style.setColor(46, 0.122f, 0.133f, 0.153f, 1f);
        style.setColor(47, 0.20f, 0.22f, 0.25f, 1f);
        style.setColor(48, 0.16f, 0.17f, 0.20f, 1f);
        style.setColor(50, 1f, 1f, 1f, 0.03f);
        style.setColor(51, a[0], a[1], a[2], 0.4f);
        style.setColor(52, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);
        style.setColor(53, a[0], a[1], a[2], 1f);
        style.setColor(56, 0f, 0f, 0f, 0.55f);
    }
}
