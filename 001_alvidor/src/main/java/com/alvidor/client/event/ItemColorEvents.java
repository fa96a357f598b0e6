/*
 * Registers one item colour handler for the saber, cleaver, plank and club. Tint layer 0 takes the
 * blade colour of the stack's WeaponQuality, and every other layer returns 0xFFFFFF, which leaves
 * it untinted.
 */
package com.alvidor.client.event;

import com.alvidor.item.KenshiItems;
import com.alvidor.item.WeaponQuality;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Colors tint layer 0 per-stack by {@link WeaponQuality}. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ItemColorEvents {

    private ItemColorEvents() {}

    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // The lambda is evaluated for each stack, so two stacks of the same item can show
        // different blade colours when their qualities differ.
        event.register(
                (stack, tintIndex) -> tintIndex == 0
                        ? WeaponQuality.bladeColor(WeaponQuality.get(stack))
                        : 0xFFFFFF,
                new ItemLike[]{
                        KenshiItems.saber(),
                        KenshiItems.cleaver(),
                        KenshiItems.plank(),
                        KenshiItems.club()});
    }
}
