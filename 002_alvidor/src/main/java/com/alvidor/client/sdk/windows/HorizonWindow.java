/*
 * Draws an ImGui settings panel that edits the static LodConfig fields directly, frame by frame,
 * and tracks unsaved edits in a dirty flag. The constructor loads the stored config once. Each
 * drawContents call shows the enable checkbox, the save and defaults buttons, the live status rows
 * and two collapsible sections of sliders and checkboxes. Every helper that changes a value also
 * sets dirty. Save writes the config and clears dirty, while defaults resets the values and marks
 * them dirty because they are not written yet.
 */
package com.alvidor.client.sdk.windows;

import com.alvidor.client.horizon.LodConfig;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkWidgets;
import com.alvidor.client.sdk.SdkWindow;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;

import imgui.ImGui;
import imgui.flag.ImGuiTreeNodeFlags;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Панель «горизонт»: настройки дальнего рельефа.
 *
 * <p>Здесь только параметры; живое состояние берём из
 * {@link LodConfig#liveStatus()}. Изменения сохраняются кнопкой «Сохранить».
 */
@OnlyIn(Dist.CLIENT)
public final class HorizonWindow extends SdkWindow {

    /**
     * True while LodConfig holds in-memory changes not yet written by save; its only visible
     * effect is the asterisk on the save button label.
     */
    private boolean dirty;
    /**
     * Single-element array that ImGui.sliderInt reads and writes; every intSlider call reuses it,
     * so it only holds the slider currently being drawn.
     */
    private final int[] intBuf = new int[1];

    public HorizonWindow(int instanceId) {
        super(instanceId);
        // Loading at construction makes the first frame show stored values instead of whatever the
        // static fields held before.
        LodConfig.load();
    }

    @Override public String typeId() { return "horizon"; }

    @Override public String visibleTitle() {
        return SdkIcons.label(SdkIcons.LAYERS, "Горизонт (дальний рельеф)");
    }

    @Override protected float[] defaultSize() { return new float[]{600, 560}; }

    @Override
    protected void drawContents() {
        boolean en = SdkWidgets.checkbox("Включить горизонт", LodConfig.enabled);
        // Comparing with the previous value sets dirty only on an actual toggle, not on every
        // frame.
        if (en != LodConfig.enabled) { LodConfig.enabled = en; dirty = true; }
        ImGui.sameLine();
        if (ImGui.button(SdkIcons.label(SdkIcons.SAVE,
                dirty ? "Сохранить *" : "Сохранить"))) { LodConfig.save(); dirty = false; }
        ImGui.sameLine();
        if (ImGui.button(SdkIcons.label(SdkIcons.UNDO, "Заводские"))) {
            LodConfig.defaults(); dirty = true;
        }
        ImGui.separator();

        liveState();
        ImGui.separator();

        if (section(SdkIcons.LAYERS, "Дальность и подробность")) {
            intSlider("Радиус, блоков", LodConfig.radiusBlocks, 1024, 16384, 256,
                    v -> LodConfig.radiusBlocks = v);
            // For 16384 blocks this prints 16.4 km; Locale.ROOT keeps a dot as the decimal
            // separator whatever the user locale is.
            ImGui.textDisabled(String.format(Locale.ROOT,
                    "это %.1f км вокруг игрока", LodConfig.radiusBlocks / 1000.0f));
            intSlider("Дымка: начало, блоков", LodConfig.hazeStart, 0, 1024, 16,
                    v -> LodConfig.hazeStart = v);
            intSlider("Дымка: полная, блоков", LodConfig.hazeEnd, 512, 8192, 64,
                    v -> LodConfig.hazeEnd = v);
            help("Одна дымка на настоящий мир и горизонт: тот же туман местности и та же кривая, "
                    + "поэтому на стыке нет шва по цвету.");
            // treePop runs only when section returned true, because ImGui requires an opened tree
            // node to be popped and a closed one not to be.
            ImGui.treePop();
        }
        if (section(SdkIcons.PALETTE, "Вид")) {
            checkbox("Затенение склонов", LodConfig.slopeShading,
                    v -> LodConfig.slopeShading = v);
            help("Без него дальний рельеф читается плоской заливкой: горы перестают быть горами.");
            ImGui.treePop();
        }
    }

    /** Live-диагностика из {@link LodConfig#liveStatus()}. */
    private void liveState() {
        String[] rows = LodConfig.liveStatus();
        // An empty or null status returns before pushMono, so no font push is left unbalanced.
        if (rows == null || rows.length == 0) {
            ImGui.textDisabled("состояние недоступно"); return;
        }
        ImGuiHost.pushMono();
        for (String row : rows) {
            // Строки с отказом или без данных подсвечиваем.
            boolean bad = row != null && (row.contains("ОТКАЗ") || row.contains("нет данных"));
            float[] c = bad ? SdkTheme.DANGER : SdkTheme.DIM;
            ImGui.textColored(c[0], c[1], c[2], 1, row == null ? "" : row);
        }
        ImGuiHost.popMono();
    }

    // ── Хелперы ──────────────────────────────────────────────────────────────
    private boolean section(String icon, String title) {
        // Returns true while the node is expanded, and the caller must then call treePop;
        // DefaultOpen only decides the state on first display.
        return ImGui.treeNodeEx(SdkIcons.label(icon, title),
                ImGuiTreeNodeFlags.Framed | ImGuiTreeNodeFlags.DefaultOpen
                        | ImGuiTreeNodeFlags.SpanAvailWidth);
    }

    private void help(String text) {
        float[] dim = SdkTheme.DIM;
        ImGui.pushTextWrapPos(0.0f);
        ImGui.textColored(dim[0], dim[1], dim[2], dim[3], text);
        ImGui.popTextWrapPos();
    }

    private void intSlider(String label, int value, int min, int max, int step, IntSetter s) {
        intBuf[0] = value;
        if (ImGui.sliderInt(label, intBuf, min, max)) {
            // Rounds to the nearest multiple of step: with step 256, a dragged 1300 gives 1300/256
            // ≈ 5.08, rounded to 5, so 1280. The clamp below keeps the result inside min..max when
            // a bound is not itself a multiple of step.
            int snapped = Math.round(intBuf[0] / (float) step) * step;
            snapped = Math.max(min, Math.min(max, snapped));
            // Nothing is stored when the drag snaps back to the value already held, so dirty is
            // not set by tiny movements.
            if (snapped != value) { s.set(snapped); dirty = true; }
        }
    }

    private void checkbox(String label, boolean value, Consumer<Boolean> setter) {
        boolean now = SdkWidgets.checkbox(label, value);
        if (now != value) { setter.accept(now); dirty = true; }
    }

    /**
     * Used instead of Consumer<Integer> so slider setters take a primitive int.
     */
    private interface IntSetter { void set(int value); }
}
