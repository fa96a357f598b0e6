/*
 * Registers every game system of the mod on the mod event bus from one static entry point, so the
 * caller passes the bus once; the private constructor keeps the class from being instantiated.
 */
package com.alvidor;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.blood.KenshiBlood;
import com.alvidor.combat.swing.CombatParticles;
import com.alvidor.crime.KenshiEffects;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.inventory.KenshiMenuTypes;
import com.alvidor.item.KenshiCreativeTab;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.KenshiRecipeSerializers;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.ruin.RuinBlocks;
import com.alvidor.sound.KenshiSounds;
import com.alvidor.weather.KenshiWeather;
import com.alvidor.worldgen.placement.KenshiPlacements;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Регистрация всех игровых систем в шине событий мода.
 */
public final class ModRegistry {

    private ModRegistry() {}

    /** Регистрирует все системы на переданной шине событий мода. */
    public static void register(IEventBus modBus) {
        KenshiSounds.SOUNDS.register(modBus);

        KenshiMenuTypes.MENUS.register(modBus);

        // RuinBlocks.init runs just before the block register is attached, and KenshiArmors.init
        // just before the item register, so keep each init above the register call it sits beside
        // when reordering this list.
        RuinBlocks.init();
        KenshiBlocks.BLOCKS.register(modBus);
        KenshiBlockEntities.BLOCK_ENTITIES.register(modBus);

        KenshiEntities.ENTITIES.register(modBus);

        KenshiArmors.init();
        KenshiItems.ITEMS.register(modBus);

        KenshiRecipeSerializers.SERIALIZERS.register(modBus);

        KenshiCreativeTab.TABS.register(modBus);

        KenshiWeather.PARTICLES.register(modBus);

        CombatParticles.register(modBus);

        KenshiEffects.EFFECTS.register(modBus);

        KenshiPlacements.PLACEMENTS.register(modBus);

        // KenshiBlood, CombatParticles and LegacyIds receive the bus themselves instead of
        // exposing a register field.
        KenshiBlood.init(modBus);

        LegacyIds.register(modBus);
    }
}
