package com.alvidor.production;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Leather dropped by a dying creature becomes {@link KMaterial#ANIMAL_SKIN} instead,
 * except when the dying entity is a player or a {@link KenshiMobBase}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnimalHides {
    private AnimalHides() {}

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Players and KenshiMobBase mobs keep their drops unchanged.
        if (event.getEntity() instanceof Player || event.getEntity() instanceof KenshiMobBase) return;

        // Drops are changed in place rather than added or removed, so iterating the live
        // collection is fine.
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.m_32055_();
            // Only leather is swapped, and the count is kept, so 3 leather become 3 skins.
            if (!stack.m_150930_(Items.f_42454_)) continue;
            // Replace the entity's contents in place so the drop keeps its position and motion.
            drop.m_32045_(new ItemStack(KMaterial.ANIMAL_SKIN.item(), stack.m_41613_()));
        }
    }
}
