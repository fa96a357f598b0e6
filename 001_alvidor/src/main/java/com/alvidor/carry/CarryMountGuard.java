package com.alvidor.carry;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sanity guards for the carry/mount system:
 *   - a carried player cannot dismount the NPC carrying it
 *   - carried NPCs and carried players cannot be damaged
 *   - living NPCs that are not down cannot board boats
 *   - passengers are resynced when a player's riders change
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class CarryMountGuard {
    private CarryMountGuard(){}

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only dismounts are checked; mounting always passes.
        if (!event.isDismounting()) return;

        // Blocks only the carried player from leaving its own carrier. Other riders of the NPC may
        // still dismount.
        if (event.getEntityBeingMounted() instanceof KenshiMobBase km
                && event.getEntityMounting() instanceof ServerPlayer p
                && p.m_20148_().equals(km.getCarriedPlayerId())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerVehicleMountChanged(EntityMountEvent event) {
        // This fires for both mounting and dismounting, before the passenger change applies, so
        // the sync waits a tick.
        if (event.getEntityBeingMounted() instanceof ServerPlayer vehicle) {
            CarrySystem.syncPassengersNextTick(vehicle);
        }
    }

    @SubscribeEvent
    public static void onBoatMount(EntityMountEvent event) {
        if (event.isDismounting()) return;
        // NPCs that are down, or for which m_6084_() is false, may still board. Other vehicles are
        // unaffected.
        if (event.getEntityMounting() instanceof KenshiMobBase km && km.m_6084_() && !km.isDown() && event.getEntityBeingMounted() instanceof Boat)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Sources tagged f_268738_ bypass the guard and still hurt carried entities.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        LivingEntity victim = event.getEntity();
        // Since && binds tighter than ||, an NPC counts as carried when getCarrierId() is 0 or
        // more. A player counts only while riding the NPC whose carried id is its own.
        boolean carried = victim instanceof KenshiMobBase km && km.getCarrierId() >= 0
                || victim instanceof Player p
                && p.m_20202_() instanceof KenshiMobBase carrier
                && p.m_20148_().equals(carrier.getCarriedPlayerId());
        if (carried) {
            // carried NPCs and players riding their carrier take no damage
            event.setCanceled(true);
        }
    }
}
