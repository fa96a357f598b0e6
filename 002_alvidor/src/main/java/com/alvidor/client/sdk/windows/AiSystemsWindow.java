/*
 * Renders the AI diagnostics that AiDiagClient holds, redrawn on every frame the window is open.
 * Each draw first pulses the client, then reads the latest AiDiagPacket. If no packet has arrived
 * yet, it shows a waiting line; otherwise it prints the header in the accent color. It then walks
 * the rows in order, starting a new titled four-column table each time a row's section differs
 * from the previous row's. Closing the window calls AiDiagClient.stop(true).
 */
package com.alvidor.client.sdk.windows;

import com.alvidor.client.diag.AiDiagClient;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkWindow;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;
import com.alvidor.network.AiDiagPacket;

import imgui.ImGui;
import imgui.flag.ImGuiTableColumnFlags;
import imgui.flag.ImGuiTableFlags;

import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The engine-side AI inspector: shows the per-section rows the server sends, as received.
 */
@OnlyIn(Dist.CLIENT)
public final class AiSystemsWindow extends SdkWindow {

    public AiSystemsWindow(int instanceId) { super(instanceId); }

    @Override public String typeId() { return "ai_systems"; }
    @Override public String visibleTitle() { return SdkIcons.label(SdkIcons.DIAGNOSTICS, "ИИ: системы"); }
    @Override protected float[] defaultSize() { return new float[] {680, 620}; }

    @Override
    protected void onClosed() {
        AiDiagClient.stop(true);
    }

    @Override
    protected void drawContents() {
        // This runs on every draw, before systems() is read, so it repeats for as long as the
        // window stays open.
        AiDiagClient.pulseSystems();

        AiDiagPacket s = AiDiagClient.systems();
        // systems() stays null until the first packet arrives; in that case only the waiting note
        // is drawn and no table is opened.
        if (s == null) {
            ImGui.textDisabled("Жду первую секунду с сервера (нужны права оператора)...");
            return;
        }
        var accent = SdkTheme.ACCENT_TEXT;
        ImGui.textColored(accent[0], accent[1], accent[2], accent[3], s.header);
        ImGui.textDisabled("Замер целей ИИ включён, пока открыто окно, и сам добавляет нагрузку.");

        // Starting from null means the first row never equals the current section, so it always
        // opens the first table.
        String section = null;
        boolean tableOpen = false;
        for (AiDiagPacket.Row r : s.rows) {
            // A new section closes the open table and starts its own
            if (!r.section().equals(section)) {
                // Only a table whose beginTable returned true is ended, since ImGui expects
                // endTable only after a successful begin.
                if (tableOpen) ImGui.endTable();
                tableOpen = false;
                section = r.section();
                ImGui.separator();
                ImGui.text(section);
                // Row background, inner horizontal borders, proportional stretch sizing
                int flags = ImGuiTableFlags.RowBg | ImGuiTableFlags.BordersInnerH | ImGuiTableFlags.SizingStretchProp;
                // Each section is its own table: their columns don't have to line up with other sections
                if (ImGui.beginTable("alvidor_ai_" + section.hashCode(), 4, flags)) {
                    tableOpen = true;
                    // All columns stretch; the label column takes four parts, each number one
                    ImGui.tableSetupColumn("что", ImGuiTableColumnFlags.WidthStretch, 4f);
                    ImGui.tableSetupColumn("1", ImGuiTableColumnFlags.WidthStretch, 1f);
                    ImGui.tableSetupColumn("2", ImGuiTableColumnFlags.WidthStretch, 1f);
                    ImGui.tableSetupColumn("3", ImGuiTableColumnFlags.WidthStretch, 1f);
                }
            }
            // If beginTable returned false, every row of that section is skipped until a row with
            // a different section opens the next table.
            if (!tableOpen) continue;
            ImGui.tableNextRow();
            ImGui.tableNextColumn();
            ImGui.text(r.name());
            ImGuiHost.pushMono();
            ImGui.tableNextColumn();
            ImGui.text(num(r.a()));
            ImGui.tableNextColumn();
            // A zero in the second or third value leaves the cell blank, while the first value is
            // always printed, even when it is 0.00.
            ImGui.text(r.b() == 0 ? "" : num(r.b()));
            ImGui.tableNextColumn();
            ImGui.text(r.c() == 0 ? "" : num(r.c()));
            ImGuiHost.popMono();
        }
        if (tableOpen) ImGui.endTable();
    }

    /**
     * Values whose magnitude is at least 100 lose their decimals and smaller ones keep two; for
     * example, 1234.6 gives "1235", -250.4 gives "-250" and 3.14159 gives "3.14". Locale.ROOT
     * keeps the decimal point as a dot.
     */
    private static String num(float v) {
        return Math.abs(v) >= 100 ? String.format(Locale.ROOT, "%.0f", v)
                : String.format(Locale.ROOT, "%.2f", v);
    }
}
