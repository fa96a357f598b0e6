// Stand-in for Minecraft's CarverConfiguration (host class; no registry serves Minecraft): carver settings and their codec.
package net.minecraft.world.level.levelgen.carver;

public class CarverConfiguration {
    /** CODEC: read by the mod by reflection when it registers its carvers. */
    public static final com.mojang.serialization.MapCodec<CarverConfiguration> f_159087_ = new com.mojang.serialization.MapCodec<>();
    /* members written from the mod's callers */
    /* end of members written from callers */
}
