package com.alvidor.client.sdk;

import com.alvidor.client.sdk.imgui.ImGuiHost;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Ежекадровый тик SDK-окна.
 *
 * <p>Три случая, проверяем по очереди:
 * <ul>
 *   <li><b>SDK открыт</b> - рисуем кадр с перехватом ввода.</li>
 *   <li><b>SDK закрыт, окна откреплены, игрок в мире</b> - рисуем кадр без перехвата ввода.</li>
 *   <li><b>SDK закрыт, окна откреплены, мира нет</b> - только опустошаем очередь ImGui.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class SdkFrame {

    private SdkFrame() {
    }

    /** Вызывается в конце каждого кадра. */
    public static void onFrameEnd() {
        final Minecraft minecraft = Minecraft.m_91087_();

        if (ImGuiHost.ready()) {
            // Input is synced only once the host is ready.
            ImGuiHost.syncInput();
        }

        if (SdkScreen.isOpen()) {
            // Here ImGui captures input. The early return skips the detached branch.
            ImGuiHost.frame(SdkWindows::drawAll, true);
            return;
        }
        if (ImGuiHost.ready() && ImGuiHost.detached()) {
            if (minecraft.f_91074_ != null && minecraft.f_91073_ != null) {
                ImGuiHost.frame(SdkWindows::drawAll, false);
            } else {
                // Nothing is drawn without both f_91074_ and f_91073_. Draining keeps ImGui's
                // queue from growing meanwhile.
                ImGuiHost.drain();
            }
        }
    }
}
