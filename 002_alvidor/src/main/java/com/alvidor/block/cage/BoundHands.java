package com.alvidor.block.cage;

import com.alvidor.lock.LockpickHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While a non-creative, non-spectator player is TIED to a pole/stocks, their hands
 * are bound: using items, using blocks/entities, attacking and breaking/placing are
 * all cancelled. Movement itself is not touched here.
 *
 * <p>Breaking is stopped via {@link PlayerEvent.BreakSpeed} and the break event,
 * placing via the place event.
 *
 * <p><b>Escape:</b> a bound player right-clicking an item or block, or left-clicking
 * a block, tries to pick the bonds via {@link LockpickHandler#selfEscape}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BoundHands {

    private BoundHands() {}

    /** Is this entity currently standing in (or just below) a pole/stocks block? */
    public static boolean bound(Entity e) {
        // A null entity or one with no level is never bound.
        if (e == null || e.m_9236_() == null) return false;
        BlockPos p = e.m_20183_();
        // Checks the entity's own block and the one above it, so an entity standing one block
        // below a rig still matches its lower half.
        return tying(e, p) || tying(e, p.m_7494_());
    }

    private static boolean tying(Entity e, BlockPos p) {
        // Only POLE and STOCKS bind; the walled cage kinds never count here.
        return e.m_9236_().m_8055_(p).m_60734_() instanceof CageBlock cb
                && (cb.kind == CageBlock.Kind.POLE || cb.kind == CageBlock.Kind.STOCKS);
    }

    private static boolean tied(Player p) {
        // Creative and spectator players are never treated as bound.
        return !p.m_7500_() && !p.m_5833_() && bound(p);
    }

    /** The escape attempt: try to pick the bonds. */
    private static void pickBonds(Player p) {
        // The pick attempt only runs for a ServerPlayer; any other Player still has the action
        // cancelled but gets no escape attempt.
        if (p instanceof ServerPlayer sp) LockpickHandler.selfEscape(sp.m_284548_(), sp);
    }

    /**
     * HIGHEST priority so the cancel happens before lower-priority handlers run; those that skip
     * cancelled events never see the action.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        // Cancel comes first, so the item is never used even if the pick attempt succeeds.
        if (tied(e.getEntity())) { e.setCanceled(true); pickBonds(e.getEntity()); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (tied(e.getEntity())) { e.setCanceled(true); pickBonds(e.getEntity()); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseEntity(PlayerInteractEvent.EntityInteract e) {
        // Entity interactions are blocked but give no escape attempt; only item and block clicks
        // pick.
        if (tied(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseEntityAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (tied(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (tied(e.getEntity())) { e.setCanceled(true); pickBonds(e.getEntity()); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent e) {
        if (tied(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUsing(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof Player p && tied(p)) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUsingTick(LivingEntityUseItemEvent.Tick e) {
        // Cancelling each tick as well as the start also stops a use that began before the player
        // was tied.
        if (e.getEntity() instanceof Player p && tied(p)) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (tied(e.getEntity())) e.setCanceled(true); // cancelled → can't break
    }

    /**
     * Backs up the BreakSpeed cancel in case a break event still arrives.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (tied(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof Player p && tied(p)) e.setCanceled(true);
    }
}
