/*
 * Shows how long frames take, in two parts. The top half stores one ImGui delta time per draw in a
 * 240-slot ring buffer and plots it. Above the plot it shows the current frame time and FPS, and
 * below it the time span, average and worst covered by the stored samples. A freeze checkbox stops
 * the recording. The bottom half mirrors FrameProfiler's on/off flag in a checkbox. When the
 * profiler is on and a snapshot exists, it lists render, tick and mod totals, then a scrollable
 * table of per-slot cost with a bar showing each slot's share of the average frame.
 */
package com.alvidor.client.sdk.windows;

import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkWindow;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;

import imgui.ImGui;
import imgui.flag.ImGuiTableColumnFlags;
import imgui.flag.ImGuiTableFlags;
import imgui.type.ImBoolean;

import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Live view of the client frame profiler: how many ms a frame costs and, with the detailed
 * breakdown on, which mod slots spend it.
 */
@OnlyIn(Dist.CLIENT)
public final class FrameProfilerWindow extends SdkWindow {

    /**
     * This is the ring buffer's capacity in samples. One sample is taken per drawContents call, so
     * at 60 draws per second it covers about 4 seconds.
     */
    private static final int HISTORY = 240;
    /**
     * The plot's top is never lower than 20 ms, so a steady 16.7 ms frame sits at about 83% of the
     * height instead of filling it; a slower sample raises the top to its own value.
     */
    private static final float SCALE_FLOOR_MS = 20f;

    private final float[] frameMs = new float[HISTORY];
    /**
     * head is the slot the next sample is written to; once the buffer has wrapped, it also points
     * at the oldest sample.
     */
    private int head;
    /**
     * This counts valid samples up to HISTORY. Until the buffer is full, head equals filled, so
     * indices 0..filled-1 are exactly the written slots.
     */
    private int filled;
    private final ImBoolean measuring = new ImBoolean(false);
    private final ImBoolean frozen = new ImBoolean(false);

    public FrameProfilerWindow(int instanceId) { super(instanceId); }

    @Override public String typeId() { return "frame_profiler"; }
    @Override public String visibleTitle() { return SdkIcons.label(SdkIcons.GAUGE, "Профайлер кадра"); }
    @Override protected float[] defaultSize() { return new float[] {620, 560}; }

    @Override
    protected void drawContents() {
        drawHistory();
        ImGui.separator();
        drawBreakdown();
    }

    private void drawHistory() {
        float dtMs = ImGui.getIO().getDeltaTime() * 1000f;
        // While frozen, no sample is stored and the statistics stay fixed, but dtMs still feeds
        // the live overlay text.
        if (!frozen.get()) {
            frameMs[head] = dtMs;
            // The write index wraps around; for example, after writing slot 239 the next write
            // goes to slot 0 and overwrites the oldest sample.
            head = (head + 1) % HISTORY;
            if (filled < HISTORY) filled++;
        }
        float top = SCALE_FLOOR_MS;
        float worst = 0f;
        float sum = 0f;
        // Order doesn't matter for the max and the sum, so the loop scans the slots by index
        // rather than from head.
        for (int i = 0; i < filled; i++) {
            float v = frameMs[i];
            if (v > top) top = v;
            if (v > worst) worst = v;
            sum += v;
        }
        float avg = filled > 0 ? sum / filled : 0f;
        // The offset head makes the plot start at the oldest sample. Before the buffer fills, the
        // unwritten zero slots from head onward are drawn first, as a flat line at the bottom.
        ImGui.plotLines("##frametime", frameMs, HISTORY, head,
                String.format(Locale.ROOT, "кадр %.1f мс  (%.0f FPS)", dtMs, ImGui.getIO().getFramerate()),
                0f, top, ImGui.getContentRegionAvailX(), 90f * SdkTheme.scale());
        ImGuiHost.pushMono();
        // filled * avg equals the sum of the stored samples, so this prints the time span they
        // cover; for example, 240 samples averaging 16.7 ms give 4.0 s.
        ImGui.text(String.format(Locale.ROOT,
                "за %.1f с:  средний %.1f мс   худший %.1f мс", filled * avg / 1000f, avg, worst));
        ImGuiHost.popMono();
        ImGui.sameLine();
        ImGui.checkbox("заморозить", frozen);
    }

    private void drawBreakdown() {
        boolean on = FrameProfiler.isOn();
        // The checkbox is reset from FrameProfiler on every draw, so a change made elsewhere shows
        // up here immediately.
        measuring.set(on);
        if (ImGui.checkbox("Детальный замер по слотам", measuring)) {
            // A click writes the new state back, but the rest of this draw still uses the old
            // value in on, so the detailed view appears or hides on the next draw.
            FrameProfiler.setOn(measuring.get());
        }
        if (!on) {
            ImGui.textDisabled("Выключен: замер стоит процессорного времени, поэтому только по просьбе.");
            ImGui.textDisabled("Тот же тумблер - команда /kenshi perf и меню «Вид» на баре.");
            return;
        }
        FrameProfiler.Snapshot s = FrameProfiler.snapshot();
        if (s == null) {
            ImGui.textDisabled("Собираю первую секунду...");
            return;
        }
        var accent = SdkTheme.ACCENT_TEXT;
        ImGui.textColored(accent[0], accent[1], accent[2], accent[3],
                String.format(Locale.ROOT, "FPS %.0f   кадр: средний %.1f мс, худший %.1f мс",
                        s.fps(), s.frameAvgMs(), s.frameMaxMs()));
        ImGuiHost.pushMono();
        ImGui.text(String.format(Locale.ROOT, "рендер %.1f   тик клиента %.1f   прочее %.1f мс",
                s.renderMs(), s.tickMs(), s.otherMs()));
        // This guards against dividing by a near-zero average; for example, ourMs 2.5 over a 16.7
        // ms frame gives 15%.
        double share = s.frameAvgMs() > 0.01 ? 100.0 * s.ourMs() / s.frameAvgMs() : 0;
        ImGui.text(String.format(Locale.ROOT, "вклад мода %.1f мс (%.0f%% кадра)", s.ourMs(), share));
        ImGuiHost.popMono();
        ImGui.textWrapped(s.world());

        if (s.entries().isEmpty()) {
            ImGui.textDisabled("Ни один слот мода в этом кадре не отработал.");
            return;
        }
        // Row background, inner horizontal borders, proportional stretch sizing, vertical scroll
        int flags = ImGuiTableFlags.RowBg | ImGuiTableFlags.BordersInnerH | ImGuiTableFlags.SizingStretchProp
                | ImGuiTableFlags.ScrollY;
        // When beginTable fails, the method returns without calling endTable, keeping ImGui's
        // begin/end pairing.
        if (!ImGui.beginTable("alvidor_frame_slots", 4, flags)) {
            return;
        }
        // The finally block ends the table even if building a row throws, so ImGui isn't left with
        // an open table.
        try {
            // This freezes the header row so it stays visible while the ScrollY table scrolls.
            ImGui.tableSetupScrollFreeze(0, 1);
            ImGui.tableSetupColumn("слот", ImGuiTableColumnFlags.WidthStretch, 3f);
            ImGui.tableSetupColumn("мс/кадр", ImGuiTableColumnFlags.WidthStretch, 1f);
            ImGui.tableSetupColumn("вызовов", ImGuiTableColumnFlags.WidthStretch, 1f);
            ImGui.tableSetupColumn("доля кадра", ImGuiTableColumnFlags.WidthStretch, 2f);
            ImGui.tableHeadersRow();
            // Flooring the divisor at 0.01 ms avoids division by zero. For example, a slot taking
            // 4.2 ms in a 16.8 ms frame gives a 0.25 fraction and the label "25%".
            double frame = Math.max(0.01, s.frameAvgMs());
            for (FrameProfiler.Entry e : s.entries()) {
                ImGui.tableNextRow();
                ImGui.tableNextColumn();
                if (e.inner()) {
                    // Inner slots are indented and dimmed
                    var dim = SdkTheme.DIM;
                    ImGui.textColored(dim[0], dim[1], dim[2], dim[3], "    " + e.name());
                } else {
                    ImGui.text(e.name());
                }
                ImGui.tableNextColumn();
                ImGui.text(String.format(Locale.ROOT, "%.2f", e.msPerFrame()));
                ImGui.tableNextColumn();
                ImGui.text(String.format(Locale.ROOT, "%.1f", e.callsPerFrame()));
                ImGui.tableNextColumn();
                // A width of -1 stretches the bar across the cell's free width; the fraction and
                // the percent label come from the same ratio.
                ImGui.progressBar((float) (e.msPerFrame() / frame), -1f, 0f,
                        String.format(Locale.ROOT, "%.0f%%", 100.0 * e.msPerFrame() / frame));
            }
        } finally {
            ImGui.endTable();
        }
    }
}
