package com.alvidor.character;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stops players from eating non-Kenshi food that would not raise their
 * hunger, since such food only fills up to {@link Hunger#VANILLA_CAP}.
 * Always-edible food, Kenshi food and instant-build players are left alone.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HungerEvents {
    private HungerEvents() {}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem e) {
        Player p = e.getEntity();
        ItemStack stack = e.getItemStack();
        FoodProperties fp = stack.m_41720_().m_41473_();
        if (fp == null || fp.m_38747_() || p.m_150110_().f_35934_) return;
        if (Hunger.isKenshiFood(stack)) return;

        float hunger = Hunger.of(p);
        // At 99.5 or more this handler never blocks. Below that, it blocks only food that
        // wouldFeed rejects.
        if (hunger >= 99.5F || Hunger.wouldFeed(hunger, stack)) return;

        // The event is cancelled on both sides so they agree. The message is only sent from the
        // server side, so it shows once.
        e.setCanceled(true);
        if (!p.m_9236_().m_5776_()) {
            p.m_5661_(Component.m_237115_("alvidor.hunger.vanilla_cap"), true);
        }
    }
}
