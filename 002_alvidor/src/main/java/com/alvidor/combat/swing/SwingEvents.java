package com.alvidor.combat.swing;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Stamina;

import net.minecraft.network.chat.Component;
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
 * These handlers listen on the FORGE bus, where the attack, interact, level and reload events
 * fire.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SwingEvents {
    private SwingEvents() {}

    /** Fires when a player left-clicks an entity. Vanilla attacks on living targets are cancelled
     *  when the swing system handles the held weapon, or when another non-empty item is held in
     *  swing combat (outside creative). Otherwise the attack costs swing stamina on the server. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onVanillaAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // A weapon the swing system handles is cancelled silently, because the swing itself does
        // the damage.
        if (event.getTarget() instanceof LivingEntity
                && AttackMoves.canAttackWith(player, player.m_21205_())
                && BodyRules.canUseSwingCombat(player)) {
            event.setCanceled(true);
            return;                                                 // the swing system handles this attack
        }
        // Any other non-empty item in swing combat is blocked too, except in creative. The notice
        // is sent only where m_5776_() is false.
        if (event.getTarget() instanceof LivingEntity && !player.m_21205_().m_41619_()
                && !player.m_7500_() && BodyRules.canUseSwingCombat(player)) {
            event.setCanceled(true);
            if (!player.m_9236_().m_5776_())
                player.m_5661_(Component.m_237115_("alvidor.msg.combat.hands_busy"), true);
            return;
        }
        // This is reached only with an empty hand, or when swing combat isn't allowed. The vanilla
        // hit then goes ahead but costs swing stamina, and it is cancelled when spendSwing returns
        // false.
        if (event.getTarget() instanceof LivingEntity && !player.m_9236_().m_5776_()) {
            ItemStack st = player.m_21205_();
            if (!Stamina.spendSwing(player, st)) event.setCanceled(true); // too winded -> no attack
        }
    }

    /** Register the attack-trace data loader. */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(AttackTraces.INSTANCE);
    }

    // ---- offhand lock: while AttackMoves.offhandLocked holds for the player, right-click
    // item/block/entity uses with the OFF hand are cancelled. ----

    @SubscribeEvent
    public static void onOffhandUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getHand() == InteractionHand.OFF_HAND && AttackMoves.offhandLocked(e.getEntity()))
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onOffhandUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (e.getHand() != InteractionHand.OFF_HAND) return;
        if (!AttackMoves.offhandLocked(e.getEntity())) return;
        // Also deny the item use so the off-hand item isn't used on the block.
        e.setCanceled(true);
        e.setUseItem(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onOffhandUseEntity(PlayerInteractEvent.EntityInteract e) {
        if (e.getHand() == InteractionHand.OFF_HAND && AttackMoves.offhandLocked(e.getEntity()))
            e.setCanceled(true);
    }

    /** A living entity leaving a server level must not keep its per-entity {@link BlockDefence} state. */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent e) {
        // BlockDefence state is only cleared where m_5776_() is false.
        if (e.getLevel().m_5776_()) return;
        if (e.getEntity() instanceof LivingEntity le) {
            BlockDefence.forget(le);
        }
    }

    /** Advance every swing in this server level at the end of each tick. */
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Swings advance once per tick, in the END phase only, so START does not advance them a
        // second time.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel sl)) return;
        SwingRegistry.get(sl).tick(sl);
    }
}
