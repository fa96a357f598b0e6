/*
 * Turns a configurable list of "item;chance;min;max" strings into a parsed loot table and rolls
 * that table into item stacks. onConfig reparses the list only for events that belong to SPEC and
 * then swaps in a fresh table. roll reads whichever table is current and gives each entry its own
 * independent chance. Until the first matching config event the table is empty, so roll returns no
 * items.
 */
package com.alvidor.hell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Что безумцы Кат-Лона носят с собой в аду. Настраивается в конфиге, без правки кода.
 *
 * Формат строки: {@code предмет;шанс(0..1);мин;макс}. Каждая строка бросается
 * ОТДЕЛЬНО при появлении безумца, так что можно дать всё вместе.
 */
public final class HellConfig {
    public static final ForgeConfigSpec SPEC;

    /**
     * Entries are only checked to be strings here; their format is checked later in onConfig.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> LOOT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        LOOT = b.comment(
                "Что безумцы Кат-Лона носят с собой в аду (достаётся с трупа). Строка: предмет;шанс 0..1;мин;макс.",
                "Каждая строка бросается отдельно при появлении безумца. Пустой список - безумцы ничего адского не несут."
        ).defineListAllowEmpty("madness_loot", List.of(
                "minecraft:netherite_scrap;0.02;1;1",
                "minecraft:netherite_ingot;0.002;1;1",
                "minecraft:blaze_rod;0.10;1;2",
                "minecraft:ghast_tear;0.03;1;1",
                "minecraft:magma_cream;0.06;1;2",
                "minecraft:quartz;0.25;1;3",
                "minecraft:glowstone_dust;0.20;1;4",
                "minecraft:nether_wart;0.15;1;3",
                "minecraft:gold_nugget;0.30;2;6",
                "minecraft:wither_skeleton_skull;0.004;1;1",
                "minecraft:soul_sand;0.10;1;2"
        ), o -> o instanceof String);
        SPEC = b.build();
    }

    private HellConfig() {
    }

    private record Entry(Item item, float chance, int min, int max) {
    }

    /**
     * Volatile and replaced as a whole, so roll iterates either the old list or the fully built
     * new one, never a half-filled list.
     */
    private static volatile List<Entry> table = List.of();

    /** Вызывается при загрузке/перезагрузке конфига - разбираем один раз, не на каждого моба. */
    public static void onConfig(ModConfigEvent event) {
        // Events for other configs reach this handler too and must not reset the table.
        if (event.getConfig().getSpec() != SPEC) return;
        List<Entry> out = new ArrayList<>();
        for (String line : LOOT.get()) {
            String[] p = line.split(";");
            // Lines with fewer than four fields are skipped, and any fields after the fourth are
            // ignored.
            if (p.length < 4) continue;
            // Any runtime exception while parsing, such as a malformed number, drops only that
            // line and keeps the rest.
            try {
                ResourceLocation id = new ResourceLocation(p[0].trim());
                if (!BuiltInRegistries.f_257033_.m_7804_(id)) continue;
                // Example: "minecraft:quartz;0.25;1;3" gives chance 0.25, min 1 and max 3. A min
                // below 1 is raised to 1, a max below min becomes min, and a comma is accepted as
                // the decimal mark.
                int min = Math.max(1, Integer.parseInt(p[2].trim()));
                out.add(new Entry(BuiltInRegistries.f_257033_.m_7745_(id),
                        Float.parseFloat(p[1].trim().replace(',', '.')),
                        min,
                        Math.max(min, Integer.parseInt(p[3].trim()))));
            } catch (RuntimeException ignored) {
            }
        }
        table = out;
    }

    /** Бросок дропа с одного безумца: независимый шанс на каждую строку таблицы. */
    public static List<ItemStack> roll(RandomSource rnd) {
        List<ItemStack> r = new ArrayList<>(2);
        for (Entry e : table) {
            if (rnd.m_188501_() < e.chance) {
                // max - min + 1 is the size of the inclusive range, so gold_nugget with 2;6 adds
                // one of 5 possible values to 2.
                r.add(new ItemStack(e.item, e.min + rnd.m_188503_(e.max - e.min + 1)));
            }
        }
        return r;
    }
}
