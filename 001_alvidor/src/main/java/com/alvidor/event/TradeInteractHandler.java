/*
 * Opens the shop when a player right-clicks a trader NPC on the server. The event is checked step
 * by step and left alone for an off hand, a client player, a non-KenshiMobBase target, any role
 * other than TRADER or a downed NPC.
 */
package com.alvidor.event;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-click on a trader opens the shop menu.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TradeInteractHandler {

    private TradeInteractHandler() {}

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Right-clicks fire once per hand, so checking the main hand keeps the shop from opening
        // twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getTarget() instanceof KenshiMobBase kmb)) return;
        if (kmb.brain().role() != BehaviorRole.TRADER) return;
        if (kmb.isDown()) return;

        ShopTrade.open(sp.m_284548_(), kmb, sp);
        // Cancelling with SUCCESS stops the default entity interaction from also running.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
