package com.alvidor.pvp;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Правила PvP сервера. Режим действует, только когда мод крутится на выделенном сервере.
 *
 * <p>На любом НЕдедик-сервере (LAN-хост, одиночная игра) режим читается как {@code OPEN}
 * и лут не защищён, если режим не задан через {@link #setForTest}. Ключ режима:
 * <pre>
 * pvp_mode = "open"   # open | choice | off
 * </pre>
 */
public final class PvpConfig {

    public enum Mode {
        /** Любой PvP разрешён: можно бить кого угодно. */
        OPEN,
        /** PvP по выбору: лидер фракции переводит её в PvP через Дипломатию, всё иное запрещено. */
        CHOICE,
        /** PvP нет вообще: игроки и их люди взаимно неприкосновенны. */
        OFF
    }

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.ConfigValue<String> MODE;
    private static final ForgeConfigSpec.IntValue MIN_PVP;
    private static final ForgeConfigSpec.IntValue PEACE_COOLDOWN;
    private static final ForgeConfigSpec.IntValue LOOT_LOCK;
    private static final ForgeConfigSpec.IntValue ASH;
    private static final ForgeConfigSpec.IntValue CITY_DAYS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        MODE = b.comment("Режим PvP сервера:",
                        "  open   - все игроки могут нападать друг на друга везде (значение по умолчанию);",
                        "  choice - PvP по выбору: все фракции игроков мирные, лидер может перевести фракцию в PvP "
                                + "(окно Дипломатия);",
                        "           мирные и боевые не могут навредить друг другу, боевые дерутся с боевыми, "
                                + "города НПС захватывают только боевые;",
                        "  off    - PvP нет: игроки и их люди не могут навредить друг другу, чужая земля неприкосновенна.")
                .define("pvp_mode", "open",
                        o -> o instanceof String s && parse(s) != null);
        // Upper bound 10080 minutes is 7 days (7 * 24 * 60).
        MIN_PVP = b.comment("Сколько минут фракция должна пробыть в PvP, прежде чем вернуться в мир "
                        + "(режим choice).")
                .defineInRange("min_pvp_minutes", 120, 0, 10080);
        // Upper bound 1440 minutes is one day.
        PEACE_COOLDOWN = b.comment("Сколько минут после последнего боя с игроком нельзя вернуться в мир "
                        + "и вступить в чужую фракцию (режим choice).")
                .defineInRange("peace_cooldown_minutes", 10, 0, 1440);
        LOOT_LOCK = b.comment("Сколько минут вещи погибшего мирного игрока подбирает только его фракция "
                        + "(режимы choice и off). 0 - выключено.")
                .defineInRange("death_loot_lock_minutes", 5, 0, 60);
        ASH = b.comment("Пепелище: сколько минут после уничтожения маяка его земля ещё защищена и чужой "
                        + "маяк там не поставить.")
                .defineInRange("ash_minutes", 60, 0, 1440);
        CITY_DAYS = b.comment("Брошенный город, реальных суток. Захваченный игроком город, в который не "
                        + "заходил никто из его фракции дольше этого срока",
                        "(по настоящим часам), возвращается прежней власти. 0 - выключено.")
                .defineInRange("city_abandon_real_days", 0, 0, 365);
        SPEC = b.build();
    }

    private PvpConfig() {}

    // --- закэшированные значения (обновляются из события загрузки конфига) ------------------

    private static volatile Mode mode = Mode.OPEN;
    /**
     * Starts false, so mode() reads OPEN until setDedicated(true) is called.
     */
    private static volatile boolean dedicated;
    /** Test-only override of the mode, applied regardless of the dedicated flag. */
    private static volatile Mode forced;
    /**
     * These defaults match the spec defaults and hold until the first config event for SPEC
     * arrives.
     */
    private static volatile int minPvpMin = 120;
    private static volatile int peaceCooldownMin = 10;
    private static volatile int lootLockMin = 5;
    private static volatile int ashMin = 60;
    private static volatile int cityDays;

    static Mode parse(String s) {
        try {
            // Locale.ROOT keeps uppercasing independent of the JVM locale, so "off" always maps to
            // OFF.
            return Mode.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void onConfig(ModConfigEvent event) {
        // Events for every config of the mod arrive here, so any other spec is ignored.
        if (event.getConfig().getSpec() != SPEC) return;
        Mode m = parse(MODE.get());
        // A value that does not parse falls back to OPEN rather than leaving the previous mode.
        mode = m == null ? Mode.OPEN : m;
        minPvpMin = MIN_PVP.get();
        peaceCooldownMin = PEACE_COOLDOWN.get();
        lootLockMin = LOOT_LOCK.get();
        ashMin = ASH.get();
        cityDays = CITY_DAYS.get();
    }

    /** Effective PvP mode. Off-dedicated servers (single-player, LAN host) read as OPEN. */
    public static Mode mode() {
        Mode f = forced;
        if (f != null) return f;
        // The forced mode wins even on a non-dedicated server, which is what lets tests run CHOICE
        // or OFF in single-player.
        return dedicated ? mode : Mode.OPEN;
    }

    public static void setDedicated(boolean d) {
        dedicated = d;
    }

    public static long minPvpMs() {
        // The long literal makes the product a long, so 120 minutes gives 7,200,000 ms.
        return minPvpMin * 60_000L;
    }

    public static long peaceCooldownMs() {
        return peaceCooldownMin * 60_000L;
    }

    public static long lootLockMs() {
        return lootLockMin * 60_000L;
    }

    public static long ashTicks() {
        // At 20 ticks per second a minute is 1200 ticks, so 60 minutes gives 72,000 ticks.
        return ashMin * 1200L;
    }

    public static int cityAbandonDays() {
        return cityDays;
    }

    /**
     * Test seam: single-player reads as non-dedicated, so the CHOICE/OFF ruleset never applies
     * there unless it is forced here. OPEN clears the override.
     */
    public static void setForTest(Mode m, int minPvpMinutes, int cooldownMinutes) {
        // OPEN clears the override instead of forcing OPEN, so a dedicated server goes back to its
        // configured mode. Loot lock, ash and city values are left unchanged.
        forced = (m == Mode.OPEN) ? null : m;
        minPvpMin = minPvpMinutes;
        peaceCooldownMin = cooldownMinutes;
    }
}
