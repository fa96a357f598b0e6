package com.alvidor.client.sdk;

import imgui.flag.ImGuiDir;
import imgui.internal.ImGui;
import imgui.internal.flag.ImGuiDockNodeFlags;
import imgui.type.ImInt;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Раскладки окон SDK: пресеты дока и «Сброс».
 */
@OnlyIn(Dist.CLIENT)
final class SdkLayouts {

    /**
     * Пресеты раскладки: сторона панели и доля, которую она занимает.
     */
    enum Preset {
        /** Панель справа. */
        RIGHT(ImGuiDir.Right, 0.34f, "Панель справа"),
        /** Панель слева. */
        LEFT(ImGuiDir.Left, 0.34f, "Панель слева"),
        /** Панель снизу. */
        BOTTOM(ImGuiDir.Down, 0.40f, "Панель снизу");

        /**
         * An ImGuiDir value, passed straight to dockBuilderSplitNode.
         */
        final int direction;
        /**
         * The share of the dockspace the panel takes. For example, 0.34 of 1920 px is about 653
         * px.
         */
        final float ratio;
        final String label;

        Preset(int direction, float ratio, String label) {
            this.direction = direction;
            this.ratio = ratio;
            this.label = label;
        }
    }

    private SdkLayouts() {
    }

    /**
     * Раскладывает окна пресетом: все окна уходят в панель, остальная часть
     * дока остаётся пустой.
     */
    static void apply(Preset preset, int dockspaceId, List<SdkWindow> windows) {
        // An empty list leaves the existing dock untouched.
        if (windows.isEmpty()) {
            return;
        }
        // The node is removed and rebuilt so the old split does not survive. Its size is set
        // before splitting, since the ratio applies to that size.
        ImGui.dockBuilderRemoveNode(dockspaceId);
        ImGui.dockBuilderAddNode(dockspaceId, ImGuiDockNodeFlags.DockSpace);
        ImGui.dockBuilderSetNodeSize(dockspaceId, ImGui.getMainViewport().getSizeX(),
                ImGui.getMainViewport().getSizeY());

        ImInt panel = new ImInt();
        ImInt centre = new ImInt();
        ImGui.dockBuilderSplitNode(dockspaceId, preset.direction, preset.ratio, panel, centre);

        for (SdkWindow window : windows) {
            // Windows are docked by fullTitle(), which must match the title each window is begun
            // with.
            ImGui.dockBuilderDockWindow(window.fullTitle(), panel.get());
        }
        ImGui.dockBuilderFinish(dockspaceId);
    }

    /**
     * «Сброс»: очистить док и расставить окна лесенкой с размерами по умолчанию.
     */
    static void reset(int dockspaceId, List<SdkWindow> windows) {
        ImGui.dockBuilderRemoveNode(dockspaceId);
        ImGui.dockBuilderAddNode(dockspaceId, ImGuiDockNodeFlags.DockSpace);
        ImGui.dockBuilderSetNodeSize(dockspaceId, ImGui.getMainViewport().getSizeX(),
                ImGui.getMainViewport().getSizeY());
        ImGui.dockBuilderFinish(dockspaceId);

        // A cascade: window n goes to (60 + 32n, 60 + 28n), so the third window lands at (124,
        // 116).
        float x = 60f;
        float y = 60f;
        for (SdkWindow window : windows) {
            // Позицию и размер каждого окна задаём явно.
            ImGui.setWindowPos(window.fullTitle(), x, y);
            float[] size = window.defaultSize();
            ImGui.setWindowSize(window.fullTitle(), size[0], size[1]);
            x += 32f;
            y += 28f;
        }
    }

}
