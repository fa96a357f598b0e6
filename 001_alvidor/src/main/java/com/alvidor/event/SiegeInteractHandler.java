package com.alvidor.event;

import com.alvidor.entity.siege.CatapultEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets a player riding a catapult fire it with the held item. Both
 *  right-click events are handled; a click the catapult consumes
 *  cancels the event. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeInteractHandler {

    private SiegeInteractHandler() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (tryFire(event.getEntity(), event.getItemStack())) {
            event.setCanceled(true);
            // Block clicks report CONSUME so the use counts as handled. The item event only
            // cancels.
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (tryFire(event.getEntity(), event.getItemStack())) event.setCanceled(true);
    }

    /** Fires the catapult the server player rides with the held stack.
     *  Returns whether the click was consumed. */
    private static boolean tryFire(Player player, ItemStack stack) {
        // Calls on the client always return false, so the event is never cancelled there.
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!(sp.m_20202_() instanceof CatapultEntity cat)) return false;
        return cat.tryFireWithItem(sp, stack);
    }
}
