package com.alvidor.item;

import com.alvidor.animal.KenshiAnimalEntity;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When a medical or repair kit is used on a {@link KenshiAnimalEntity}, runs the kit's
 * entity interaction directly and cancels the event, so the animal's own interaction
 * does not run instead.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class KitBeforeMount {
    private KitBeforeMount() {}

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only targets that are both KenshiAnimalEntity and LivingEntity are handled; everything
        // else takes the normal path.
        if (!(event.getTarget() instanceof KenshiAnimalEntity) || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!(stack.m_41720_() instanceof MedicalKitItem) && !(stack.m_41720_() instanceof RepairKitItem)) {
            return;
        }
        InteractionResult r = stack.m_41720_().m_6880_(stack, event.getEntity(), target, event.getHand());
        // The event is cancelled even when the kit did nothing, so the animal's own interaction
        // never runs for a kit.
        event.setCanceled(true);
        // When the level check holds, SUCCESS is reported; otherwise the kit's own result is
        // passed on.
        event.setCancellationResult(
                event.getLevel().m_5776_() ? InteractionResult.SUCCESS : r);
    }
}
