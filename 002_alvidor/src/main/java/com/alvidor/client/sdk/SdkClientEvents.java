package com.alvidor.client.sdk;

import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.sdk.imgui.ImGuiHost;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Подписка SDK на игровые события: хоткей открытия и завершение ImGui при
 * закрытии клиента.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SdkClientEvents {

    /**
     * Открыть сразу при входе в мир: {@code -Dalvidor.sdk.open=true}.
     * По умолчанию выключено.
     */
    private static final boolean OPEN_ON_START = Boolean.getBoolean("alvidor.sdk.open");
    private static boolean openedOnStart;

    private SdkClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, only in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();

        // SDK закрыт, а ввод ещё перехвачен - отдаём его обратно игре.
        if (ImGuiHost.listening() && !SdkScreen.isOpen()) {
            // Input capture is released as soon as the screen is closed.
            ImGuiHost.detachInput();
        }
        ImGuiHost.syncInput();

        if (OPEN_ON_START && !openedOnStart && mc.f_91073_ != null) {
            // The flag makes this fire once per run, on the first tick where f_91073_ is non-null.
            openedOnStart = true;
            SdkScreen.open();
        }
        if (mc.f_91073_ == null) {
            return;
        }
        // Хоткей срабатывает только у тех, кому разрешён SDK.
        while (KenshiKeyBindings.SDK_OVERLAY.m_90859_()) {
            if (devAllowed(mc)) {
                SdkScreen.open();
            }
        }
    }

    /**
     * SDK доступен в одиночной игре или игроку с правами оператора (уровень >= 2).
     */
    private static boolean devAllowed(Minecraft mc) {
        if (mc.f_91074_ == null) {
            return false;
        }
        return mc.f_91074_.m_20310_(2) || mc.m_91091_();
    }

    /**
     * Гасим ImGui при выключении клиента; ошибка здесь не должна мешать выходу.
     */
    @SubscribeEvent
    public static void onGameShutdown(GameShuttingDownEvent event) {
        // Throwable is swallowed so that shutdown continues whatever ImGuiHost throws.
        try {
            ImGuiHost.shutdown();
        } catch (Throwable ignored) {
        }
    }

}
