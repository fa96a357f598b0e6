/*
 * Maps retired alvidor ids to current ones in two ways. During registration it adds an alias for
 * each entry of the rename table to the matching registry, and when a loaded world reports ids it
 * can no longer find, it remaps those in the alvidor namespace to the registered replacement.
 * register has to be given the mod bus, since onRegister listens there while onMissing goes on the
 * Forge game bus.
 */
package com.alvidor;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegisterEvent;

/** Renamed resource ids: registers aliases at registration time and remaps missing mappings
 *  to their replacements. */
public final class LegacyIds {

    private LegacyIds() {}

    /** registry key → (legacy path → replacement path). A bare path is "alvidor:x"; vanilla is "minecraft:x". */
    private static final Map<ResourceKey<?>, Map<String, String>> RENAMED = Map.of(
            Registries.f_256747_, Map.of(
                    "ballista_turret", "harpoon_autoturret", "quarry", "mine", "trader_chest", "minecraft:chest",
                    "loot_chest", "minecraft:chest",
                    "caravan_chest", "trade_chest"),
            Registries.f_256913_, Map.ofEntries(
                    Map.entry("ballista_turret", "harpoon_autoturret"),
                    Map.entry("iron_ore", "minecraft:raw_iron"), Map.entry("copper_ore", "minecraft:raw_copper"),
                    Map.entry("raw_stone", "minecraft:cobblestone"), Map.entry("cactus", "minecraft:cactus"),
                    Map.entry("wheatstraw", "minecraft:wheat"), Map.entry("cotton", "minecraft:string"),
                    Map.entry("leather", "minecraft:leather"),
                    Map.entry("quarry", "mine"), Map.entry("trader_chest", "minecraft:chest"),
                    Map.entry("loot_chest", "minecraft:chest"),
                    Map.entry("caravan_chest", "trade_chest"),
                    Map.entry("prosthetic_arm", "skeleton_arm"), Map.entry("prosthetic_leg", "skeleton_leg"),
                    Map.entry("cavalry_spawn_egg", "skeleton_mk2_spawn_egg"),
                    Map.entry("crossbow_cavalry_spawn_egg", "skeleton_mk2_spawn_egg")),
            Registries.f_256922_, Map.of(
                    "ballista_turret", "turret", "harpoon_turret", "turret", "ore_drill", "station", "quarry", "station",
                    "trader_chest", "minecraft:chest", "loot_chest", "minecraft:chest"),
            Registries.f_256939_, Map.of(
                    "ballista_bolt", "harpoon", "cavalry", "skeleton_mk2", "crossbow_cavalry", "skeleton_mk2"));

    public static void register(IEventBus modBus) {
        modBus.addListener(LegacyIds::onRegister);
        MinecraftForge.EVENT_BUS.addListener(LegacyIds::onMissing);
    }

    // addAlias lives on the concrete ForgeRegistry, not IForgeRegistry.
    public static void onRegister(RegisterEvent event) {
        // RegisterEvent fires once per registry, so registries without a table, or that aren't a
        // ForgeRegistry, are skipped.
        Map<String, String> names = RENAMED.get(event.getRegistryKey());
        if (names == null || !(event.getForgeRegistry() instanceof ForgeRegistry<?> reg)) return;
        names.forEach((from, to) -> reg.addAlias(rl(from), rl(to)));
    }

    public static void onMissing(MissingMappingsEvent event) {
        // Tries every registry in the table, since one world can be missing ids in several of
        // them.
        RENAMED.forEach((key, names) -> remap(event, key, names));
    }

    @SuppressWarnings("unchecked")
    private static <T> void remap(MissingMappingsEvent event, ResourceKey<?> key, Map<String, String> names) {
        // The cast is unchecked because the table keys are wildcards. getMappings returns only
        // missing ids in the alvidor namespace, so matching by path alone can't catch another
        // mod's id.
        List<MissingMappingsEvent.Mapping<T>> missing =
                event.getMappings((ResourceKey<? extends Registry<T>>) key, AlviDor.MOD_ID);
        for (MissingMappingsEvent.Mapping<T> m : missing) {
            String to = names.get(m.getKey().m_135815_());
            // Missing ids that have no table entry are left untouched.
            if (to == null) continue;
            IForgeRegistry<T> reg = m.getRegistry();
            T target = reg.getValue(rl(to));
            // When getValue yields null for the replacement, the mapping is left as it is.
            if (target != null) m.remap(target);
        }
    }

    private static ResourceLocation rl(String path) {
        // "mine" becomes alvidor:mine, while "minecraft:chest" is kept as is.
        return path.contains(":") ? new ResourceLocation(path) : new ResourceLocation(AlviDor.MOD_ID, path);
    }
}
