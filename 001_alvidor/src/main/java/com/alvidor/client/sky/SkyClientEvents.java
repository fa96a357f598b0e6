/*
 * Hooks the client sky into the mod event bus: shader registration is forwarded to SkyShaders and
 * then MistShaders, and a KenshiDimensionEffects instance is registered under the Overworld
 * effects key.
 */
package com.alvidor.client.sky;

import com.alvidor.client.render.mist.MistShaders;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Подключение клиентского неба к шине событий. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class SkyClientEvents {

    private SkyClientEvents() {}

    /** Ключ эффектов измерения Overworld. */
    private static final ResourceLocation OVERWORLD_EFFECTS = BuiltinDimensionTypes.f_223542_;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // SkyShaders catches its own IOException, so a failed sky shader load does not stop
        // MistShaders from registering.
        SkyShaders.onRegisterShaders(event);
        MistShaders.onRegisterShaders(event);
    }

    @SubscribeEvent
    public static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Только Overworld.
        event.register(OVERWORLD_EFFECTS, new KenshiDimensionEffects());
    }
}
