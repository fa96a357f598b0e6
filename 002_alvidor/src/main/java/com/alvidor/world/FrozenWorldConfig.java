/*
 * Declares a Forge config spec of eleven values for the frozen world and builds it in the static
 * initializer. Each value is mirrored into a volatile cache field that its static getter returns.
 * The cache starts with the same defaults as the spec, so the getters work before the first load.
 * onConfig refreshes every field when this spec loads or reloads, so callers never read a
 * ConfigValue themselves.
 */
package com.alvidor.world;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Замороженный мир: дальности, на которых антураж симуляции засыпает и просыпается,
 * колонны появляются и растворяются, и расплата за время во сне.
 *
 * Значения кешируются в volatile-примитивах; ConfigValue читается только в onConfig.
 */
public final class FrozenWorldConfig {

    /**
     * Only events for this spec update the cache below. Register onConfig for config load and
     * reload.
     */
    public static final ForgeConfigSpec SPEC;

    // --- сырые ---
    private static final ForgeConfigSpec.BooleanValue FREEZE_AMBIENT;
    private static final ForgeConfigSpec.IntValue WAKE;
    private static final ForgeConfigSpec.IntValue SLEEP_HYST;
    private static final ForgeConfigSpec.IntValue R_CAP;
    private static final ForgeConfigSpec.IntValue APPEAR;
    private static final ForgeConfigSpec.IntValue VANISH;
    private static final ForgeConfigSpec.LongValue VANISH_TICKS;
    private static final ForgeConfigSpec.LongValue CATCHUP_TICKS;
    private static final ForgeConfigSpec.DoubleValue LOSSES_PER_HOUR;
    private static final ForgeConfigSpec.DoubleValue DENSITY;
    private static final ForgeConfigSpec.IntValue MAX_GROUPS;

    // --- кеш (reload в onConfig, горячий путь читает примитив) ---
    private static volatile boolean freezeAmbient;
    /**
     * Cache fields match the raw values one to one. A new setting needs a raw field, a define in
     * the static block, a default in the line of literals and an assignment in onConfig; without
     * that assignment it keeps its static default.
     */
    private static volatile int wake;
    private static volatile int sleepHyst;
    private static volatile int rCap;
    private static volatile int appear;
    private static volatile int vanish;
    private static volatile long vanishTicks;
    private static volatile long catchupTicks;
    private static volatile double lossesPerHour;
    private static volatile double density;
    private static volatile int maxGroups;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        FREEZE_AMBIENT = b.comment("Антураж (путники, патрули, скитальцы) вдали от всех игроков засыпает и стоит во времени. "
                        + "false - всё спящее просыпается, и все идут по времени.")
                .define("freeze_ambient", true);
        // An agent freezes beyond wake + sleep_hysteresis and wakes within wake; between the two
        // it keeps its state.
        WAKE = b.comment("Ближе этого к игроку (блоков) спящий антураж просыпается.")
                .defineInRange("wake_distance", 128, 16, 4096);
        // With the defaults, agents wake within 128 blocks and freeze beyond 160. A hysteresis of
        // 0 puts both edges at 128, so an agent moving back and forth over that line switches
        // state at each crossing.
        SLEEP_HYST = b.comment("Запас сверх wake_distance (блоков): дальше wake + запас антураж засыпает.")
                .defineInRange("sleep_hysteresis", 32, 0, 1024);
        R_CAP = b.comment("Дальность зрителя (блоков) сверх радиуса сцены: сцена, которую никто не видит, не держит чанки.")
                .defineInRange("observer_reach", 64, 0, 1024);
        APPEAR = b.comment("Радиус явления колонны (блоков); не дальше дальности симуляции сервера без 16 блоков.")
                .defineInRange("appear_distance", 96, 32, 1024);
        VANISH = b.comment("Радиус растворения колонны (блоков); всегда не ближе радиуса явления + 16.")
                .defineInRange("vanish_distance", 128, 32, 1024);
        // At 20 ticks per second the cap of 72,000 is one hour and the default 600 is 30 seconds.
        VANISH_TICKS = b.comment("Сколько тиков колонна держится дальше радиуса растворения, прежде чем свернуться. 0 - сразу.")
                .defineInRange("vanish_ticks", 600L, 0L, 72_000L);
        // The cap of 1,728,000 ticks is 24 hours at 20 ticks per second; the default 24,000 is 20
        // minutes, one in-game day.
        CATCHUP_TICKS = b.comment("Потолок догоняющего хода после сна, тиков: больше этого проснувшийся не проходит.")
                .defineInRange("catchup_ticks", 24_000L, 0L, 1_728_000L);
        LOSSES_PER_HOUR = b.comment("Сколько человек в час сна отряд теряет (дезертиры, раненые). 0 - без потерь.")
                .defineInRange("losses_per_hour", 0.5, 0.0, 10.0);
        // The drifter quota per continent is scaled by this share.
        DENSITY = b.comment("Плотность мира: множитель числа скитальцев на материке (1.0 - обычная).")
                .defineInRange("density", 1.0, 0.0, 4.0);
        MAX_GROUPS = b.comment("Потолок групп скитальцев во всём мире, с гостями городов и поселенцами.")
                .defineInRange("max_groups", 120, 0, 2000);
        // Every define must come before build(), since the built spec holds only the values
        // defined up to that point.
        SPEC = b.build();
        // безопасные дефолты до первой загрузки конфига
        freezeAmbient = true; wake = 128; sleepHyst = 32; rCap = 64; appear = 96; vanish = 128;
        // These literals repeat the define defaults above. Change both together, or the getters
        // before the first load will disagree with the defaults written to the file.
        vanishTicks = 600L; catchupTicks = 24_000L; lossesPerHour = 0.5; density = 1.0; maxGroups = 120;
    }

    private FrozenWorldConfig() {}

    /**
     * Each field is written with a volatile write, so getter calls on any thread see the new value
     * once the assignment has run.
     */
    public static void onConfig(final ModConfigEvent event) {
        // Every loaded mod config fires this event. The identity check ignores all specs but ours.
        if (event.getConfig().getSpec() != SPEC) return;
        freezeAmbient = FREEZE_AMBIENT.get();
        wake = WAKE.get();
        sleepHyst = SLEEP_HYST.get();
        rCap = R_CAP.get();
        appear = APPEAR.get();
        vanish = VANISH.get();
        vanishTicks = VANISH_TICKS.get();
        catchupTicks = CATCHUP_TICKS.get();
        lossesPerHour = LOSSES_PER_HOUR.get();
        density = DENSITY.get();
        maxGroups = MAX_GROUPS.get();
    }

    public static boolean freezeAmbient() { return freezeAmbient; }
    public static int wake() { return wake; }
    public static int sleepHyst() { return sleepHyst; }
    public static int rCap() { return rCap; }
    public static int appear() { return appear; }
    public static int vanish() { return vanish; }
    public static long vanishTicks() { return vanishTicks; }
    public static long catchupTicks() { return catchupTicks; }
    public static double lossesPerHour() { return lossesPerHour; }
    public static double density() { return density; }
    public static int maxGroups() { return maxGroups; }
}
