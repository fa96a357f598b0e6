package com.alvidor.event;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Штампует timestamp (игровое время) на каждом брошенном предмете — {@code KenshiDroppedAt}
 * в persistent data сущности предмета.
 *
 * <p>{@link ItemTossEvent} срабатывает в момент, когда игрок выкидывает stack;
 * timestamp служит точкой отсчёта для обработчиков, которым нужно знать
 * время с момента броска.</p>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DroppedItemStampHandler {

    public static final String DROPPED_AT_TAG = "KenshiDroppedAt";

    private DroppedItemStampHandler() {}

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        ItemEntity item = event.getEntity();
        // server only
        if (item.m_9236_().m_5776_()) return;
        // The value is game time in ticks, which keeps counting when the time of day is changed.
        item.getPersistentData().m_128356_(DROPPED_AT_TAG, item.m_9236_().m_46467_());
    }
}
