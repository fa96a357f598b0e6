package com.alvidor.pvp;

import com.alvidor.util.Pace;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Enforces the {@link PvpConfig} modes: cancels block use, breaking,
 *  trampling and entity interaction that {@link PvpRules} forbids. Nothing
 *  is guarded while the mode is {@code OPEN}. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PvpGuardHandler {

    private PvpGuardHandler() {}

    /** Runs at highest priority so a protected block is never used by anyone
     *  the rules keep off it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // This first check returns early, and nothing is guarded while the mode is OPEN; the same
        // opening check recurs in the handlers below.
        if (event.getLevel().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return;
        var p = event.getEntity();
        if (!PvpRules.privateBlocks(p, event.getPos())) return;
        // Cancelling alone is not relied on; denying both results as well keeps both the block's
        // own use and the held item's use from going through.
        event.setCanceled(true);
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        if (p instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("alvidor.pvp.private"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return;
        if (!PvpRules.privateBlocks(event.getPlayer(), event.getPos())) return;
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("alvidor.pvp.private"), true);
        }
    }

    /** No harvesting crops or breaking through a plot's walls by hand. The
     *  message is rate-limited since left clicks repeat quickly. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return;
        if (!PvpRules.privateBlocks(event.getEntity(), event.getPos())) return;
        event.setCanceled(true);
        // Only the message is throttled, by Pace under the "pve.private" key with an interval of
        // 20; the click is cancelled every time.
        if (event.getEntity() instanceof ServerPlayer sp && Pace.ready(sp, "pve.private", 20)) {
            sp.m_5661_(Component.m_237115_("alvidor.pvp.private"), true);
        }
    }

    /** Players follow the private-plot rule; any other entity is stopped on
     *  protected land. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (event.getLevel().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return;
        // The protected-land lookup needs a ServerLevel; on any other level the trample always
        // goes ahead.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        if (event.getEntity() instanceof Player p) {
            if (PvpRules.privateBlocks(p, event.getPos())) event.setCanceled(true);
        } else if (PvpRules.isProtectedLand(sl, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Furniture and vehicles on a private plot count as the plot's property:
     *  hanging entities, armor stands, minecarts and boats. */
    private static boolean furniture(Entity e) {
        return e instanceof HangingEntity
                || e instanceof ArmorStand
                || e instanceof AbstractMinecart
                || e instanceof Boat;
    }

    private static boolean furnitureBlocked(Player p, Entity target) {
        if (p.m_9236_().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return false;
        if (!furniture(target)) return false;
        // The furniture is judged by the plot at its current position, so a boat or minecart moved
        // onto a private plot becomes guarded there.
        return PvpRules.privateBlocks(p, target.m_20183_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHitFurniture(AttackEntityEvent event) {
        if (!furnitureBlocked(event.getEntity(), event.getTarget())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("alvidor.pvp.private"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseFurnitureAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // This handler only cancels and never sends a message.
        if (furnitureBlocked(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return;
        // Interactions with other players are not guarded here.
        if (event.getTarget() instanceof Player) return;
        // Furniture on a private plot is only usable by those the plot allows.
        if (furniture(event.getTarget())
                && PvpRules.privateBlocks(event.getEntity(), event.getTarget().m_20183_())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("alvidor.pvp.private"), true);
            }
            // Returning here keeps the furniture refusal from being replaced by the
            // side-versus-side check below.
            return;
        }
        // Anything left, such as mobs, mounts and guards, falls to the general rule between the
        // actor's side and the target's side.
        if (!PvpRules.blocks(event.getEntity(), event.getTarget())) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The line sent explains which side's setting caused the block, rather than the plot
            // message.
            sp.m_5661_(PvpRules.refusal(sp.m_284548_(), sp, event.getTarget()), true);
        }
    }

}
