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
import com.alvidor.sound.KenshiSounds;
import com.alvidor.weather.KenshiWeather;
import com.alvidor.worldgen.placement.KenshiPlacements;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Centralised mod content wiring: binds every deferred register of the mod to
 * the mod event bus. {@link AlviDor}'s constructor calls
 * {@link #register} once.
 */
public final class ModRegistry {

    private ModRegistry() {}

    /**
     * Must run during mod construction, while the mod bus still accepts deferred registers.
     * AlviDor calls it before adding its own listeners. Call it only once, since each register
     * is bound to the bus here.
     */
    public static void register(IEventBus modBus) {
        KenshiSounds.SOUNDS.register(modBus);
        KenshiMenuTypes.MENUS.register(modBus);
        KenshiBlocks.BLOCKS.register(modBus);
        KenshiBlockEntities.BLOCK_ENTITIES.register(modBus);
        KenshiEntities.ENTITIES.register(modBus);
        KenshiItems.ITEMS.register(modBus);
        KenshiRecipeSerializers.SERIALIZERS.register(modBus);
        KenshiCreativeTab.TABS.register(modBus);
        KenshiWeather.PARTICLES.register(modBus);
        CombatParticles.register(modBus);
        KenshiEffects.EFFECTS.register(modBus);
        KenshiPlacements.PLACEMENTS.register(modBus);
        KenshiBlood.init(modBus);
    }
}
