// Stand-in for Forge's Mod (host class; no registry serves Forge): marks the mod's entry class and its event subscribers.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id. */
    String value();

    /**
     * A class whose static {@code @SubscribeEvent} methods the loader registers on {@link #bus()},
     * on the sides named in {@link #value()} only.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {

        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus {
            /** MinecraftForge.EVENT_BUS */
            FORGE,
            /** The mod's own bus, FMLJavaModLoadingContext.get().getModEventBus() */
            MOD
        }
    }
}
