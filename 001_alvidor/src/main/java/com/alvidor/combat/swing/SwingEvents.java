package com.alvidor.combat.swing;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.player.PlayerStamina;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event hooks for swing combat: vanilla attacks, off-hand use, reload listeners,
 * cleanup on leave, and ticking the per-level swing registry.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SwingEvents {

    private SwingEvents() {}

    // A melee weapon's vanilla attack is replaced by the swing system.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onVanillaAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (event.getTarget() instanceof LivingEntity
                && AttackMoves.isMeleeWeapon(player.m_21205_())
                && BodyRules.canUseSwingCombat(player)) {
            // Cancelled before the stamina branch below, so this path charges no stamina.
            event.setCanceled(true);
            return;     // the swing system handles this attack
        }

        // Any other attack on a living target still costs a swing's stamina.
        if (event.getTarget() instanceof LivingEntity && !player.m_9236_().m_5776_()) {
            ItemStack st = player.m_21205_();
            // A false return from spendSwing cancels the attack outright.
            if (!PlayerStamina.spendSwing(player, st)) {
                event.setCanceled(true);     // too spent to attack
            }
        }
    }

    /** Registers the attack traces so they reload with the data packs. */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(AttackTraces.INSTANCE);
    }

    // ── While the off hand is locked, it cannot use items, blocks or entities. ────────────────

    @SubscribeEvent
    public static void onOffhandUseItem(PlayerInteractEvent.RightClickItem event) {
        // Item, block and entity use are each cancelled by their own handler.
        if (event.getHand() == InteractionHand.OFF_HAND && AttackMoves.offhandLocked(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onOffhandUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.OFF_HAND) return;
        if (!AttackMoves.offhandLocked(event.getEntity())) return;
        event.setCanceled(true);
        // Denying the item use as well stops the held item acting on the clicked block.
        event.setUseItem(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onOffhandUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() == InteractionHand.OFF_HAND && AttackMoves.offhandLocked(event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // BlockDefence bookkeeping is server-side. This skips leaves on the other side.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof LivingEntity le) BlockDefence.forget(le);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // END phase only, so each registry advances once per level tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.level instanceof ServerLevel sl) {
            // Only server levels get a registry ticked.
            SwingRegistry.get(sl).tick(sl);
        }
    }
}
