/*
 * Declares the trade settings as a Forge config spec and mirrors them into volatile static fields
 * for fast reads. The static initializer defines three switches and five bounded numbers, builds
 * SPEC, and seeds the cache with the same defaults. Once onConfig receives an event for SPEC, it
 * copies every value into the cache; the getters return those copies, or the seeded defaults
 * before the first load.
 */
package com.alvidor.trade;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Настройки торговли: засады на обозы, торговля и пакты НПС, сборы.
 *
 * Значения кешируются в volatile-примитивах; ConfigValue читается только в onConfig.
 */
public final class TradeConfig {

    /**
     * Built once in the static block; onConfig compares each event's spec against this exact
     * instance by reference.
     */
    public static final ForgeConfigSpec SPEC;

    // --- сырые ---
    private static final ForgeConfigSpec.BooleanValue AMBUSH;
    private static final ForgeConfigSpec.BooleanValue NPC_TRADE;
    private static final ForgeConfigSpec.BooleanValue NPC_TREATIES;
    /**
     * The double entries are defined with ranges, so the spec keeps loaded values within those
     * bounds and the getters only see numbers inside them.
     */
    private static final ForgeConfigSpec.DoubleValue CHANCE_CAP;
    private static final ForgeConfigSpec.DoubleValue CARGO_LOSS_CAP;
    private static final ForgeConfigSpec.DoubleValue THRESHOLD;
    private static final ForgeConfigSpec.DoubleValue PASS_FEE;
    private static final ForgeConfigSpec.DoubleValue INSURE_FEE;

    // --- кеш (reload в onConfig, горячий путь читает примитив) ---
    private static volatile boolean ambush;
    private static volatile boolean npcTrade;
    private static volatile boolean npcTreaties;
    private static volatile double chanceCap;
    private static volatile double cargoLossCap;
    private static volatile double threshold;
    private static volatile double passFee;
    private static volatile double insureFee;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        AMBUSH = b.comment("Засады на обозы державы игрока. false - шанс виден в окне «Обоз», но обозы никто не грабит.")
                .define("ambush_on", true);
        NPC_TRADE = b.comment("Торговля НПС на общих правилах рынка (план «Торговый дом», прогон 3): "
                        + "города продают то, что у них сверх половины нормы (еда - трёх четвертей), "
                        + "а не «сверх нормы x1.2», которого почти не бывает. Аварийный рубильник: "
                        + "false - прежние правила, караваны НПС почти не ходят.")
                .define("npc_trade_v2", true);
        NPC_TREATIES = b.comment("Торговые пакты НПС между собой (план «Политика», заход 5): фракции с хорошим "
                        + "отношением раз в сутки подписывают пакт, караваны чаще ходят к партнёру. "
                        + "ВЫКЛЮЧЕНО до замера: мир и союзы НПС остаются по канону Kenshi.")
                .define("npc_treaties", false);
        CHANCE_CAP = b.comment("Потолок шанса засады на ногу пути (0..1).")
                .defineInRange("chance_cap", 0.60, 0.0, 1.0);
        CARGO_LOSS_CAP = b.comment("Какую долю груза теряет обоз, отбившийся от засады (0..1); разгромленный теряет всё.")
                .defineInRange("cargo_loss_cap", 0.50, 0.0, 1.0);
        // The lower bound of 0.1 keeps the guard strength threshold above zero.
        THRESHOLD = b.comment("Порог защиты: охрана такой силы (человек = 1) снижает опасность вдвое.")
                .defineInRange("guard_threshold", 3.0, 0.1, 100.0);
        PASS_FEE = b.comment("Охранная грамота: доля стоимости продаваемого груза, платится землям на пути; вдвое снижает опасность.")
                .defineInRange("pass_fee", 0.08, 0.0, 1.0);
        INSURE_FEE = b.comment("Страховка груза: доля стоимости продаваемого груза; при потере возвращает потерянное деньгами в казну.")
                .defineInRange("insure_fee", 0.10, 0.0, 1.0);
        // SPEC must be built after every define call, because the builder only includes entries
        // defined before build.
        SPEC = b.build();
        // безопасные дефолты до первой загрузки конфига
        ambush = true; npcTrade = true; chanceCap = 0.60; cargoLossCap = 0.50; threshold = 3.0;
        // These literals repeat the define defaults so the getters agree with an untouched config
        // before the first load; npcTreaties keeps Java's default false, which equals its defined
        // default.
        passFee = 0.08; insureFee = 0.10;
    }

    private TradeConfig() {}

    public static void onConfig(final ModConfigEvent event) {
        // Only events for this spec update the cache, so reloads of any other config leave these
        // values as they were.
        if (event.getConfig().getSpec() != SPEC) return;
        // Copying every entry here lets a reload refresh the whole cache, while the getters never
        // call ConfigValue.get themselves.
        ambush = AMBUSH.get();
        npcTrade = NPC_TRADE.get();
        npcTreaties = NPC_TREATIES.get();
        chanceCap = CHANCE_CAP.get();
        cargoLossCap = CARGO_LOSS_CAP.get();
        threshold = THRESHOLD.get();
        passFee = PASS_FEE.get();
        insureFee = INSURE_FEE.get();
    }

    /**
     * Getters return only the cached primitives, so their values change exactly when onConfig
     * runs.
     */
    public static boolean ambushEnabled() { return ambush; }
    public static boolean npcTradeV2() { return npcTrade; }
    public static boolean npcTreaties() { return npcTreaties; }
    public static double chanceCap() { return chanceCap; }
    public static double cargoLossCap() { return cargoLossCap; }
    public static double threshold() { return threshold; }
    public static double passFee() { return passFee; }
    public static double insureFee() { return insureFee; }
}
