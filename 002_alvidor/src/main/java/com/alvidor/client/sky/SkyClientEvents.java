/*
 * Hooks the sky code into Forge start-up on the client mod bus. It registers sky and crowd shaders
 * and the overworld's special effects. It also adds resource-reload hooks for clouds and the
 * horizon, and at client setup a game-bus listener for entities joining a level. Each handler only
 * forwards to its subsystem.
 */
package com.alvidor.client.sky;

import com.alvidor.client.horizon.HorizonRenderer;
import com.alvidor.client.render.crowd.CrowdShaders;
import com.alvidor.client.sky.cloud.VolumetricClouds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Шина клиента: регистрация шейдеров неба, dimension effects, reload-слушатели
 * (HorizonRenderer, VolumetricClouds).
 */
@Mod.EventBusSubscriber(modid = "alvidor",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SkyClientEvents {

    private SkyClientEvents() {}

    // Свои эффекты неба для верхнего мира.
    private static final ResourceLocation OVERWORLD_EFFECTS =
            BuiltinDimensionTypes.f_223542_;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Crowd shaders still register if a sky shader fails, because SkyShaders catches its own
        // IOException.
        SkyShaders.onRegisterShaders(event);
        CrowdShaders.onRegisterShaders(event);
    }

    @SubscribeEvent
    public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Registered under the overworld effects key, so the overworld sky uses
        // KenshiDimensionEffects.
        event.register(OVERWORLD_EFFECTS, new KenshiDimensionEffects());
    }

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(
            RegisterClientReloadListenersEvent event) {
        VolumetricClouds.onRegisterReloadListeners(event);
        // Горизонт сбрасывается при перезагрузке ресурсов.
        event.registerReloadListener((ResourceManagerReloadListener)
                resourceManager -> HorizonRenderer.resourcesReloaded());
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Облака слушают вход сущностей в мир на игровой шине.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class,
                VolumetricClouds::onEntityJoin);
    }

}
