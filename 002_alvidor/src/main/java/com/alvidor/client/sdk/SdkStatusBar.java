/*
 * Draws a fixed, undecorated status-bar window in the main viewport at the rectangle the caller
 * passes, using height() for its size. draw() pushes style, opens the window and fills it through
 * contents(), then pops the same style. The contents read the profiler state, the SdkWindows
 * count, the loaded dimension and the camera position each frame, and right-align the telemetry
 * when there is room.
 */
package com.alvidor.client.sdk;

import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.sdk.imgui.SdkTheme;

import imgui.ImGui;
import imgui.flag.ImGuiCol;
import imgui.flag.ImGuiStyleVar;
import imgui.flag.ImGuiWindowFlags;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Полоса состояния SDK.
 *
 * <p>Показывает, идёт ли замер, сколько открыто окон, текущее измерение,
 * FPS и позицию камеры.
 */
@OnlyIn(Dist.CLIENT)
final class SdkStatusBar {

    /** Набор ImGuiWindowFlags для окна полосы. */
    private static final int FLAGS = ImGuiWindowFlags.NoTitleBar | ImGuiWindowFlags.NoResize
            | ImGuiWindowFlags.NoMove | ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoScrollWithMouse
            | ImGuiWindowFlags.NoSavedSettings | ImGuiWindowFlags.NoFocusOnAppearing
            | ImGuiWindowFlags.NoBringToFrontOnFocus | ImGuiWindowFlags.NoNavInputs | ImGuiWindowFlags.NoNavFocus
            | ImGuiWindowFlags.NoDocking;

    /**
     * Theme colours as RGBA arrays, read by index 0 to 3.
     */
    private static final float[] ACCENT = SdkTheme.ACCENT_TEXT;
    private static final float[] LIVE = SdkTheme.LIVE;
    private static final float[] DIM = SdkTheme.DIM;

    private SdkStatusBar() {
    }

    /** Высота полосы. */
    static float height() {
        // One text line plus the vertical frame padding on both sides plus 6 px of slack: with a
        // 16 px line and 3 px padding this gives 16 + 6 + 6 = 28.
        return ImGui.getTextLineHeight() + ImGui.getStyle().getFramePaddingY() * 2f + 6f;
    }

    static void draw(float x, float y, float width, float height) {
        ImGui.setNextWindowPos(x, y);
        ImGui.setNextWindowSize(width, height);

        // These pushes come before begin so they apply to this window; their counts must match the
        // pops below, which are three vars and one colour.
        ImGui.pushStyleVar(ImGuiStyleVar.WindowRounding, 0f);
        ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 0f);
        ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 12f, 3f);
        ImGui.pushStyleColor(ImGuiCol.WindowBg, 0.055f, 0.059f, 0.067f, 1f);

        // Полоса всегда рисуется в главном viewport.
        ImGui.setNextWindowViewport(ImGui.getMainViewport().getID());
        if (ImGui.begin("##sdk-status-bar", FLAGS)) {
            contents();
        }
        // end() is called even when begin() returns false, as ImGui requires.
        ImGui.end();

        ImGui.popStyleColor();
        ImGui.popStyleVar(3);
    }

    private static void contents() {
        boolean measuring = FrameProfiler.isOn();
        if (measuring) {
            ImGui.textColored(LIVE[0], LIVE[1], LIVE[2], LIVE[3],
                    SdkIcons.label(SdkIcons.GAUGE, "ЗАМЕР ИДЁТ"));
        } else {
            dim(SdkIcons.label(SdkIcons.GAUGE, "замер выключен"));
        }

        separator();

        int windows = SdkWindows.count();
        if (windows == 0) {
            dim(SdkIcons.label(SdkIcons.WINDOWS, "окон нет"));
        } else {
            ImGui.text(SdkIcons.label(SdkIcons.WINDOWS, "окон: " + windows));
        }

        Minecraft mc = Minecraft.m_91087_();
        // The dimension and its separator are shown only while a level is loaded; without one,
        // both are skipped.
        if (mc.f_91073_ != null) {
            separator();
            dim(SdkIcons.label(SdkIcons.CUBE, mc.f_91073_.m_46472_().m_135782_().toString()));
        }

        String fps = SdkIcons.label(SdkIcons.GRAPH, String.format(Locale.ROOT, "%.0f FPS  %.1f мс",
                ImGui.getIO().getFramerate(), ImGui.getIO().getDeltaTime() * 1000f));
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        String position = SdkIcons.label(SdkIcons.LOCATION, String.format(Locale.ROOT, "X %.1f  Y %.1f  Z %.1f",
                eye.f_82479_, eye.f_82480_, eye.f_82481_));

        // Телеметрию прижимаем к правому краю, если для неё хватает места.
        float tail = ImGui.calcTextSizeX(fps) + ImGui.calcTextSizeX(position)
                + ImGui.getStyle().getItemSpacingX() * 4f + 24f;
        ImGui.sameLine();
        // tail estimates the width of FPS plus position, plus four item gaps and a 24 px margin.
        // In a 1000 px window with tail 300, right is 700; if the cursor is already past 700, the
        // text simply follows inline.
        float right = ImGui.getWindowWidth() - tail;
        if (right > ImGui.getCursorPosX()) {
            ImGui.setCursorPosX(right);
        }
        dim(fps);
        separator();
        ImGui.textColored(ACCENT[0], ACCENT[1], ACCENT[2], ACCENT[3], position);
    }

    /**
     * sameLine on both sides keeps the bar and the next item on the current row.
     */
    private static void separator() {
        ImGui.sameLine();
        dim("|");
        ImGui.sameLine();
    }

    private static void dim(String text) {
        ImGui.textColored(DIM[0], DIM[1], DIM[2], DIM[3], text);
    }
}
