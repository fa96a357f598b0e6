/*
 * Keeps an exponentially smoothed FPS on the client, sampled once per client tick and reset to 60
 * at each login.
 */
package com.alvidor.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Сглаженный реальный FPS на клиенте (экспонента по {@link Minecraft#m_260875_()}).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientFps {

    private ClientFps() {}

    private static final float SMOOTH = 0.1f;   // коэффициент экспоненциального сглаживания
    private static final float ASSUME_OK = 60f; // до первого замера — считаем штатным.

    private static float smoothed = ASSUME_OK;

    /** Сглаженный FPS. До первого замера — ASSUME_OK. */
    public static float smoothed() { return smoothed; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each tick gives one sample.
        if (event.phase != TickEvent.Phase.END) return;
        int fps = Minecraft.m_91087_().m_260875_();
        // Zero or negative readings are skipped and leave the average unchanged.
        if (fps <= 0) return;
        // Each sample closes 10% of the gap: at 60 with a reading of 30, it becomes 57.
        smoothed += (fps - smoothed) * SMOOTH;
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        smoothed = ASSUME_OK;
    }
}
