package com.alvidor.carry;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.captivity.Captivity;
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
 * Keeps mounting and dismounting from interfering with bodies the carry
 * system is using.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class CarryMountGuard {
    private CarryMountGuard() {}

    /**
     * A carried player cannot dismount on their own: neither from a carrying
     * mob nor from a carrying player, unless that carrier is letting go.
     */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Mounting is never blocked here. Both checks below may cancel the same event.
        if (!event.isDismounting()) return;
        // A player carried by a mob stays on it.
        if (event.getEntityBeingMounted() instanceof KenshiMobBase vehicle
                && event.getEntityMounting() instanceof ServerPlayer rider
                && rider.m_20148_().equals(vehicle.getCarriedPlayerId())) {
            event.setCanceled(true);
        }
        // A player held on another player's shoulder stays there until the
        // carrier lets go.
        if (event.getEntityMounting() instanceof ServerPlayer r
                && event.getEntityBeingMounted() instanceof ServerPlayer carrier
                && !CarrySystem.LETTING_GO.get()
                && Captivity.heldOnShoulder(r, carrier)) {
            event.setCanceled(true);
        }
    }

    /** Whenever a player gains or loses a passenger, its passengers are
     *  resynced on the next tick. */
    @SubscribeEvent
    public static void onPlayerVehicleMountChanged(EntityMountEvent event) {
        // Runs on both mount and dismount, and only when the vehicle is a player.
        if (!(event.getEntityBeingMounted() instanceof ServerPlayer vehicle)) return;
        CarrySystem.syncPassengersNextTick(vehicle);
    }

    /** Living Kenshi mobs that are not down never board boats. */
    @SubscribeEvent
    public static void onBoatMount(EntityMountEvent event) {
        // Only boarding is blocked, so a mob already in a boat can still leave it.
        if (event.isDismounting()) return;
        if (event.getEntityMounting() instanceof KenshiMobBase m
                && m.m_6084_() && !m.isDown()
                && event.getEntityBeingMounted() instanceof Boat) {
            event.setCanceled(true);
        }
    }

    /** A carried animal cannot be mounted. */
    @SubscribeEvent
    public static void onMountCarried(EntityMountEvent event) {
        if (event.isDismounting()) return;
        // A carrier id >= 0 marks the animal as carried.
        if (event.getEntityBeingMounted() instanceof KenshiAnimalEntity a
                && a.body().carrierId() >= 0) {
            event.setCanceled(true);
        }
    }

    /** Carried bodies, mobs or players on a mob, take no attacks, except
     *  damage that bypasses invulnerability. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Damage tagged as bypassing invulnerability is never cancelled.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        LivingEntity victim = event.getEntity();
        // A player counts only when the mob they ride names them as its carried player. A player
        // held on another player is not covered.
        boolean carried = (victim instanceof KenshiMobBase km && km.getCarrierId() >= 0)
                || (victim instanceof Player p && p.m_20202_() instanceof KenshiMobBase carrier
                    && p.m_20148_().equals(carrier.getCarriedPlayerId()));
        if (carried) event.setCanceled(true);
    }
}
