/*
 * Holds the blood module's common config: the static block builds the spec once with a single list
 * of damage type ids that spray no blood, and blackListDamageSources reads the value loaded into
 * it.
 */
package com.alvidor.blood.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Common (both sides) settings of the blood module.
 */
public final class CommonConfig {

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST_DAMAGE_SOURCES;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // An empty list is allowed, and any entry that is not a string fails validation.
        BLACKLIST_DAMAGE_SOURCES = b
                .comment("Damage type message ids that spray no blood (matched against the damage type's msgId).")
                .defineListAllowEmpty("blackListDamageSources", List.of("drown", "inWall", "outOfWorld"),
                        o -> o instanceof String);
        SPEC = b.build();
    }

    private CommonConfig() {}

    public static List<? extends String> blackListDamageSources() {
        // Reads the loaded file's value, so call this only after KenshiBlood.isCommonConfigLoaded
        // turns true.
        return BLACKLIST_DAMAGE_SOURCES.get();
    }
}
