package com.alvidor.client.sdk.imgui;

import com.alvidor.client.sdk.SdkPrefs;

import imgui.ImGui;
import imgui.ImGuiStyle;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiDir;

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
        style.setWindowMenuButtonPosition(ImGuiDir.Left);
        // Unlike the other border sizes, this one scales with the font.
        style.setSeparatorTextBorderSize(2f * s);

        float[] a = ACCENT;

        // Body: text, disabled text, window, child, popup, border, border shadow
        style.setColor(ImGuiCol.Text, 0.90f, 0.92f, 0.95f, 1f);
        // DIM's own alpha is ignored here, so disabled text is always drawn opaque.
        style.setColor(ImGuiCol.TextDisabled, DIM[0], DIM[1], DIM[2], 1f);
        style.setColor(ImGuiCol.WindowBg, 0.102f, 0.110f, 0.125f, 0.97f);
        // Fully transparent, so child areas show the window color beneath them.
        style.setColor(ImGuiCol.ChildBg, 0f, 0f, 0f, 0f);
        style.setColor(ImGuiCol.PopupBg, 0.086f, 0.094f, 0.106f, 1f);
        style.setColor(ImGuiCol.Border, 0.20f, 0.22f, 0.25f, 0.7f);
        style.setColor(ImGuiCol.BorderShadow, 0f, 0f, 0f, 0f);

        // Frames, title bars and menu bar
        style.setColor(ImGuiCol.FrameBg, 0.153f, 0.165f, 0.188f, 1f);
        style.setColor(ImGuiCol.FrameBgHovered, 0.196f, 0.212f, 0.243f, 1f);
        style.setColor(ImGuiCol.FrameBgActive, 0.235f, 0.259f, 0.298f, 1f);
        style.setColor(ImGuiCol.TitleBg, 0.071f, 0.078f, 0.090f, 1f);
        style.setColor(ImGuiCol.TitleBgActive, 0.090f, 0.098f, 0.114f, 1f);
        style.setColor(ImGuiCol.TitleBgCollapsed, 0.071f, 0.078f, 0.090f, 0.8f);
        style.setColor(ImGuiCol.MenuBarBg, 0.078f, 0.086f, 0.098f, 1f);

        // Scrollbar
        style.setColor(ImGuiCol.ScrollbarBg, 0f, 0f, 0f, 0.15f);
        style.setColor(ImGuiCol.ScrollbarGrab, 0.25f, 0.27f, 0.31f, 1f);
        style.setColor(ImGuiCol.ScrollbarGrabHovered, 0.32f, 0.35f, 0.40f, 1f);
        style.setColor(ImGuiCol.ScrollbarGrabActive, a[0], a[1], a[2], 1f);

        // Controls: check mark and slider grabs
        style.setColor(ImGuiCol.CheckMark, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);
        style.setColor(ImGuiCol.SliderGrab, a[0], a[1], a[2], 0.85f);
        style.setColor(ImGuiCol.SliderGrabActive, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);

        // Buttons
        style.setColor(ImGuiCol.Button, 0.173f, 0.188f, 0.216f, 1f);
        style.setColor(ImGuiCol.ButtonHovered, 0.227f, 0.247f, 0.286f, 1f);
        style.setColor(ImGuiCol.ButtonActive, a[0], a[1], a[2], 1f);

        // Headers: accent at lower opacity so content stays legible over them
        style.setColor(ImGuiCol.Header, a[0], a[1], a[2], 0.30f);
        style.setColor(ImGuiCol.HeaderHovered, a[0], a[1], a[2], 0.45f);
        style.setColor(ImGuiCol.HeaderActive, a[0], a[1], a[2], 0.65f);

        // Separators and resize grips
        style.setColor(ImGuiCol.Separator, 0.20f, 0.22f, 0.25f, 1f);
        style.setColor(ImGuiCol.SeparatorHovered, a[0], a[1], a[2], 0.6f);
        style.setColor(ImGuiCol.SeparatorActive, a[0], a[1], a[2], 1f);
        style.setColor(ImGuiCol.ResizeGrip, 1f, 1f, 1f, 0.05f);
        style.setColor(ImGuiCol.ResizeGripHovered, a[0], a[1], a[2], 0.5f);
        style.setColor(ImGuiCol.ResizeGripActive, a[0], a[1], a[2], 0.85f);

        // Tabs, docking, plots, tables and navigation
        style.setColor(ImGuiCol.Tab, 0.122f, 0.133f, 0.153f, 1f);
        style.setColor(ImGuiCol.TabHovered, a[0], a[1], a[2], 0.7f);
        style.setColor(ImGuiCol.TabSelected, a[0], a[1], a[2], 0.9f);
        style.setColor(ImGuiCol.TabDimmed, 0.102f, 0.110f, 0.125f, 1f);
        style.setColor(ImGuiCol.TabDimmedSelected, 0.176f, 0.247f, 0.380f, 1f);
        style.setColor(ImGuiCol.DockingPreview, a[0], a[1], a[2], 0.45f);
        style.setColor(ImGuiCol.DockingEmptyBg, 0f, 0f, 0f, 0f);
        style.setColor(ImGuiCol.PlotLines, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);
        style.setColor(ImGuiCol.PlotHistogram, a[0], a[1], a[2], 1f);
        style.setColor(ImGuiCol.TableHeaderBg, 0.122f, 0.133f, 0.153f, 1f);
        style.setColor(ImGuiCol.TableBorderStrong, 0.20f, 0.22f, 0.25f, 1f);
        style.setColor(ImGuiCol.TableBorderLight, 0.16f, 0.17f, 0.20f, 1f);
        style.setColor(ImGuiCol.TableRowBgAlt, 1f, 1f, 1f, 0.03f);
        style.setColor(ImGuiCol.TextSelectedBg, a[0], a[1], a[2], 0.4f);
        style.setColor(ImGuiCol.DragDropTarget, ACCENT_TEXT[0], ACCENT_TEXT[1], ACCENT_TEXT[2], 1f);
        style.setColor(ImGuiCol.NavHighlight, a[0], a[1], a[2], 1f);
        style.setColor(ImGuiCol.ModalWindowDimBg, 0f, 0f, 0f, 0.55f);
    }
}
