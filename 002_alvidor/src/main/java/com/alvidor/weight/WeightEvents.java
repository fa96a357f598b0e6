package com.alvidor.weight;

import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Сброс кэша веса предметов при перезагрузке тегов: вес блоков зависит от тегов.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeightEvents {
    private WeightEvents() {}

    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent e) {
        // Tag membership drives block density, so cached weights must be recomputed after every
        // tag reload.
        ItemWeights.clearCache();
    }
}
