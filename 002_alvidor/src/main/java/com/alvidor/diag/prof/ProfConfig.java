/*
 * Builds a Forge config spec with one boolean and two range-checked integers and mirrors them into
 * volatile static fields, so other code reads plain values without going through the spec. The
 * mirrors start with the same defaults the spec declares. onConfig replaces them only when the
 * event carries this exact spec instance.
 */
package com.alvidor.diag.prof;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Настройка профайлера. */
public final class ProfConfig {

    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue DEDICATED;
    private static final ForgeConfigSpec.IntValue KEEP;
    private static final ForgeConfigSpec.IntValue MAX_MB;

    /**
     * Volatile so that a value written by the config event thread is seen by the threads that read
     * these mirrors.
     */
    static volatile boolean dedicated;
    static volatile int keep;
    static volatile int maxMb;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        DEDICATED = b
                .comment("Писать запись профайлера на выделенном сервере с самого старта (файлы profiles/kcp-*.kcp).")
                .define("dedicated", true);
        KEEP = b.comment("Сколько последних записей хранить.")
                .defineInRange("keep_sessions", 14, 1, 1000);
        MAX_MB = b.comment("Потолок всех записей на диске, МБ: сверх него удаляются самые старые.")
                .defineInRange("max_total_mb", 500, 10, 100000);
        SPEC = b.build();
        // These literals must stay equal to the defaults passed to define and defineInRange, or
        // readers see different values before and after the first config event.
        dedicated = true;
        keep = 14;
        maxMb = 500;
    }

    private ProfConfig() {
    }

    /** Перечитывает значения, если событие относится к этому конфигу. */
    public static void onConfig(ModConfigEvent event) {
        // The identity check skips events that belong to other configs.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        dedicated = DEDICATED.get();
        keep = KEEP.get();
        maxMb = MAX_MB.get();
    }
}
