/*
 * Declares a Forge config spec with two war switches and copies their values into volatile static
 * fields whenever the mod config loads or reloads. Callers read npcCampaigns() and liveSieges(),
 * which return the defaults true and 3 until onConfig has run for this spec. The volatile copies
 * mean any thread reads the last loaded values through a plain field access.
 */
package com.alvidor.war;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Рубильники аварийного режима.
 */
public final class WarConfig {

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue NPC_CAMPAIGNS;
    /**
     * The spec clamps live_sieges to the range 0 to 16, with 3 as the default.
     */
    private static final ForgeConfigSpec.IntValue LIVE_SIEGES;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        NPC_CAMPAIGNS = b
                .comment(
                        "Аварийный рубильник: false - фракции НПС не начинают новых походов, идущие доходят штатно.",
                        "Игроки ходить могут.")
                .define("npc_campaigns", true);
        LIVE_SIEGES = b
                .comment("Потолок одновременных живых осад с билетом чанков. Сверх него осада НПС против НПС идёт на бумаге.")
                .defineInRange("live_sieges", 3, 0, 16);
        SPEC = b.build();
    }

    private static volatile boolean npcCampaigns = true;
    private static volatile int liveSieges = 3;

    private WarConfig() {}

    /** Обработчик загрузки и перезагрузки конфига. */
    public static void onConfig(ModConfigEvent event) {
        // Events for the mod's other configs end here, so only this spec's values are copied.
        if (event.getConfig().getSpec() != SPEC) return;
        npcCampaigns = NPC_CAMPAIGNS.get();
        liveSieges = LIVE_SIEGES.get();
    }

    public static boolean npcCampaigns() {
        return npcCampaigns;
    }

    public static int liveSieges() {
        return liveSieges;
    }

}
