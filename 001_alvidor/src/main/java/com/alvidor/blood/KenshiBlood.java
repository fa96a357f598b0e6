package com.alvidor.blood;

import com.alvidor.blood.config.CommonConfig;
import com.alvidor.blood.registries.ParticleRegistry;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Entry point of the blood module: binds its particle types and its common config to the mod bus.
 * {@link com.alvidor.ModRegistry#register} calls {@link #init} once.
 */
public final class KenshiBlood {

    /**
     * Set once the common config has loaded. Damage events before that emit no blood, since the
     * blacklist cannot be read yet.
     */
    public static volatile boolean isCommonConfigLoaded = false;

    private KenshiBlood() {}

    public static void init(IEventBus modBus) {
        ParticleRegistry.PARTICLES.register(modBus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC, "alvidor-blood.toml");
        modBus.addListener(KenshiBlood::onConfig);
    }

    /** Load and reload of the blood config; other configs of the mod are ignored. */
    private static void onConfig(ModConfigEvent event) {
        if (event.getConfig().getSpec() != CommonConfig.SPEC) return;
        isCommonConfigLoaded = true;
    }
}
