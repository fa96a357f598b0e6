package com.alvidor.carry;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-clicking a bed with the main hand lays the carried body on it. If
 * nothing is laid down, the normal block use goes ahead untouched.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class CarryBedHandler {
    private CarryBedHandler() {}

    @SubscribeEvent
    public static void onUseBed(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Only the server side and the main hand go on. Otherwise one click could lay the body
        // down twice.
        if (player.m_9236_().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Clicks on anything but a bed pass through untouched.
        if (!(player.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BedBlock)) return;
        if (CarrySystem.layOnBed(player, event.getPos())) {
            // Consume the click so the bed itself is not used as well.
            event.setCanceled(true);
            // When nothing is laid down, the event is left alone and the bed works as usual.
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }
}
