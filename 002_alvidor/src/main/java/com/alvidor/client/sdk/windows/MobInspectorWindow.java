/*
 * Shows AI diagnostics for one mob chosen by the user, fetched through AiDiagClient. The pick
 * button finds an entity and calls inspect with its id. While the window is drawn, pulseInspect
 * runs every frame, and inspection() returns the latest AiDiagPacket snapshot, or null until one
 * has arrived. Rows are drawn under collapsible headers, with a new header wherever the section
 * name changes. Closing the window or pressing release calls stop, and an inspectedId below zero
 * means nothing is inspected.
 */
package com.alvidor.client.sdk.windows;

import com.alvidor.client.diag.AiDiagClient;
import com.alvidor.client.sdk.SdkIcons;
import com.alvidor.client.sdk.SdkWindow;
import com.alvidor.client.sdk.imgui.ImGuiHost;
import com.alvidor.client.sdk.imgui.SdkTheme;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.AiDiagPacket;

import imgui.ImGui;
import imgui.flag.ImGuiTreeNodeFlags;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * <b>Инспектор моба</b>.
 * <p>Через {@link AiDiagClient} ставим инспекцию выбранного моба, сервер шлёт
 * снимок диагностики ИИ, мы рисуем его по секциям. Пока окно открыто, запросы
 * драйвим сами ({@code pulseInspect}); при закрытии инспекция снимается.
 */
@OnlyIn(Dist.CLIENT)
public final class MobInspectorWindow extends SdkWindow {

    public MobInspectorWindow(int instanceId) { super(instanceId); }

    @Override public String typeId()             { return "mob_inspector"; }
    @Override public String visibleTitle()       {
        return SdkIcons.label(SdkIcons.DIAGNOSTICS, "Инспектор моба");
    }
    @Override protected float[] defaultSize()    { return new float[]{620, 680}; }

    @Override protected void onClosed() {
        // Окно закрыли — снимаем инспекцию.
        AiDiagClient.stop(false);
    }

    @Override protected void drawContents() {
        if (ImGui.button("Взять моба под прицелом")) pick();
        // The release button appears only while an id of zero or more is set.
        if (AiDiagClient.inspectedId() >= 0) {
            ImGui.sameLine();
            if (ImGui.button("Отпустить")) AiDiagClient.stop(false);
        }

        // Окно открыто → драйвим запросы/ответы каждый кадр.
        AiDiagClient.pulseInspect();

        // pulseInspect has already run above, so it is called every frame even when no mob is
        // selected.
        if (AiDiagClient.inspectedId() < 0) {
            ImGui.textDisabled("Наведи прицел на НПС мода (или встань рядом) и нажми кнопку.");
            return;
        }
        AiDiagPacket s = AiDiagClient.inspection();
        if (s == null) {
            ImGui.textDisabled("Жду снимок с сервера (нужны права оператора)...");
            return;
        }

        float[] accent = SdkTheme.ACCENT_TEXT;
        ImGui.textColored(accent[0], accent[1], accent[2], accent[3], s.header);

        // cur starts as null, so the first row always opens a header, and that header reassigns
        // open.
        String cur = null;
        boolean open = true;
        ImGuiHost.pushMono();
        // Rows are expected grouped by section: a section name that reappears later gets another
        // header with the same ImGui ID, and both share one collapsed state.
        for (AiDiagPacket.Row r : s.rows) {
            if (!r.section().equals(cur)) {
                cur = r.section();
                // The mono font is popped around the header so the header uses the regular font,
                // then pushed again for the rows.
                ImGuiHost.popMono();
                // Секции раскрыты по умолчанию.
                open = ImGui.collapsingHeader(cur + "##" + cur.hashCode(),
                        ImGuiTreeNodeFlags.DefaultOpen);
                ImGuiHost.pushMono();
            }
            if (open) ImGui.textWrapped(r.name());
        }
        // Balances the push before the loop; each pop inside the loop is followed by a push.
        ImGuiHost.popMono();
    }

    /** Моб мода под прицелом, иначе ближайший живой к игроку в радиусе 16. */
    private static void pick() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is picked while either field is null.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Entity target = mc.f_91076_;
        if (!(target instanceof KenshiMobBase)) {
            // Fallback search for KenshiMobBase entities in a box grown by 16 around the block
            // position of f_91074_, filtered by m_6084_.
            List<KenshiMobBase> near = mc.f_91073_.m_6443_(KenshiMobBase.class,
                    new AABB(mc.f_91074_.m_20183_()).m_82400_(16.0), Entity::m_6084_);
            // The list is sorted ascending by m_20280_ against f_91074_ and the first entry is
            // taken; an empty list leaves target null, so nothing is inspected.
            near.sort(Comparator.comparingDouble(m -> m.m_20280_(mc.f_91074_)));
            target = near.isEmpty() ? null : near.get(0);
        }
        if (target != null) AiDiagClient.inspect(target.m_19879_());
    }
}
