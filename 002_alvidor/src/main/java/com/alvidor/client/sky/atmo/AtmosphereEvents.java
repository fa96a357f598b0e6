/*
 * Two client event handlers steer vanilla terrain fog from Atmosphere while Atmosphere.applies
 * holds: the fog-distance handler sets the fog range from Atmosphere.visibility, and the
 * fog-colour handler samples the sky just above the horizon in the camera's look direction. Each
 * handler calls Atmosphere.update first, because that call returns early when world time and
 * camera are unchanged. The colour handler writes into the shared COLOUR buffer.
 */
package com.alvidor.client.sky.atmo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Drives vanilla terrain fog distance and fog colour from {@link Atmosphere}
 * whenever it applies.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AtmosphereEvents {
    private AtmosphereEvents() {}

    private static boolean ours(Minecraft mc) {
        return Atmosphere.applies(mc);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only terrain fog is replaced; sky fog stays vanilla.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!ours(mc)) return;
        Atmosphere.update(mc.f_91073_, (float) event.getPartialTick());
        float vis = Atmosphere.visibility();
        event.setNearPlaneDistance(0f);
        // Three quarters of visibility, floored at 24 blocks: visibility 400 gives 300, visibility
        // 20 gives 24.
        event.setFarPlaneDistance(Math.max(24f, vis * 0.75f));
        // Forge applies the changed plane distances only when the event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ours(mc)) return;
        Atmosphere.update(mc.f_91073_, (float) event.getPartialTick());
        Vector3f look = event.getCamera().m_253058_();
        // Only the horizontal look components are passed, so looking up or down keeps the same
        // horizon colour.
        Atmosphere.horizonToward(look.x(), look.z(), COLOUR);
        event.setRed(COLOUR[0]);
        event.setGreen(COLOUR[1]);
        event.setBlue(COLOUR[2]);
    }

    private static final float[] COLOUR = new float[3];

    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Zone data is reloaded through ZoneAtmosphere.reload whenever client resources reload.
        event.registerReloadListener((ResourceManagerReloadListener) ZoneAtmosphere::reload);
    }
}
