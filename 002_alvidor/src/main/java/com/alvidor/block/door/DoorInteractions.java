package com.alvidor.block.door;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.KenshiWrenchItem;
import com.alvidor.network.DoorStatePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.pvp.PvpRules;
import com.alvidor.territory.Territories;
import com.alvidor.war.siege.BreakIn;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * The shared right-click behaviour of door masters — locking, the territory owner's bypass, and the
 * wrench repair — plus the pathfinding checks for locked doors and gates.
 *
 * <p>The open/close <em>toggle</em> stays in each block, passed in here as
 * {@code clientPredict} and {@code serverToggle}.
 */
public final class DoorInteractions {

    /**
     * Whether a pathfinding {@code actor} may pass a locked node whose key is {@code lockKeyId}.
     * A lock other than the neutral {@link KenshiDoorBlock#NPC_LOCK} opens for mobs whose side owns
     * or is allied with the territory there; the neutral lock opens for mobs of the faction that
     * currently holds the city at that spot.
     */
    public static boolean mobMayPassLock(Level level, BlockPos pos, UUID lockKeyId,
                                         @Nullable LivingEntity actor) {
        // Client-side calls and actors that are not a KenshiMobBase, players included, never pass
        // a lock here, because the ownership lookups need a ServerLevel.
        if (!(actor instanceof KenshiMobBase mob) || !(level instanceof ServerLevel sl)) return false;
        // For any lock other than the neutral one, territory ownership decides the pass and the
        // key id is never compared.
        if (!KenshiDoorBlock.NPC_LOCK.equals(lockKeyId)) {
            UUID side = PvpRules.sideOf(mob);
            // A mob with no side never passes.
            return side != null && Territories.isOwnerOrAllyAt(sl, side, pos);
        }
        // The neutral lock is judged by the city at this X and Z, and outside any city it stays
        // shut.
        CitySites.City city = Territories.cityAt(sl, pos.m_123341_(), pos.m_123343_());
        if (city == null) return false;
        return CityOwnership.currentFaction(sl, city).toFactionId() == mob.getFactionId();
    }

    /**
     * Whether a pathfinding {@code actor} may open a gate at {@code pos}. Where no beacon claims the
     * spot, anyone passes. Where one does, a mob passes only if its side is the beacon's owner or an
     * ally of it; raiders are exempt, and non-mob actors always pass.
     */
    public static boolean mobMayOpenGate(Level level, BlockPos pos, @Nullable LivingEntity actor) {
        // The client never blocks a gate, because the claim lookup only runs on the server.
        if (!(level instanceof ServerLevel sl)) return true;
        UUID owner = Territories.beaconOwnerAt(sl, pos.m_123341_(), pos.m_123343_());
        if (owner == null) return true;
        // Players and other entities that are not a KenshiMobBase always pass a claimed gate.
        if (!(actor instanceof KenshiMobBase mob)) return true;
        // Raiders pass whatever the claim says.
        if (BreakIn.raider(mob)) return true;
        UUID side = PvpRules.sideOf(mob);
        return side != null && Territories.isOwnerOrAlly(sl, owner, side);
    }

    private DoorInteractions() {
    }

    /**
     * Interact with door master {@code masterPos}. Territory owners and allies pass locked doors; a
     * wrench repairs a broken lock for someone allowed to modify the area; a key item fits a lock to
     * a closed, unlocked door; otherwise the door toggles.
     *
     * @param isOpenNow     whether the door is currently open
     * @param clientPredict smooth client-side toggle
     * @param serverToggle  authoritative toggle
     */
    public static InteractionResult use(Level level, BlockPos masterPos, Player player, InteractionHand hand,
                       AbstractSlidingDoorBlockEntity be, Component lockName,
                       BooleanSupplier isOpenNow, Runnable clientPredict, Runnable serverToggle) {
        ItemStack held = player.m_21120_(hand);

        // Owners and allies of the territory open a locked door without its key.
        boolean bypassLock = !level.f_46443_
                && player instanceof ServerPlayer bsp && level instanceof ServerLevel bsl
                && Territories.isOwnerOrAllyAt(bsl, bsp.m_20148_(), masterPos);
        // bypassLock can only be true on the server, so this branch always runs serverToggle. The
        // client falls through to the locked branch below and shows no prediction.
        if (bypassLock && be.isLocked()) {
            if (level.f_46443_) clientPredict.run(); else serverToggle.run();
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // Wrench repairs a broken lock.
        if (be.hasAnyLock() && be.isLockBroken() && held.m_41720_() instanceof KenshiWrenchItem) {
            // The client consumes the click without repairing. On the server, a player without
            // modify rights gets no message, but the click is still consumed.
            if (!level.f_46443_ && player instanceof ServerPlayer sp
                    && level instanceof ServerLevel sl && Territories.canModify(sl, sp, masterPos)) {
                be.repair();
                level.m_5594_(null, masterPos, SoundEvents.f_12011_, SoundSource.BLOCKS, 0.8f, 1.4f);
                player.m_5661_(Component.m_237115_("alvidor.msg.lock.repaired"), true);
                // The lock state changed without a toggle, so trackers only learn of it from this
                // packet.
                broadcast(level, masterPos, be);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // A locked door can't be toggled.
        if (be.isLocked()) {
            if (!level.f_46443_) {
                player.m_5661_(Component.m_237115_("alvidor.msg.door.locked"), true);
                level.m_5594_(null, masterPos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1.0f, 0.6f);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // A key item fits a lock of its tier, used up in the process.
        if (held.m_41720_() instanceof KenshiKeyItem lockItem) {
            // This uses hasAnyLock rather than isLocked, so any lock already fitted, whatever its
            // state, refuses a second one.
            if (be.hasAnyLock()) { // no stacking locks
                if (!level.f_46443_) player.m_5661_(Component.m_237115_("alvidor.msg.lock.already_has_one"), true);
                return InteractionResult.m_19078_(level.f_46443_);
            }
            if (be.isOpen()) { // only a closed door takes a lock
                if (!level.f_46443_) player.m_5661_(Component.m_237115_("alvidor.msg.door.close_first"), true);
                return InteractionResult.m_19078_(level.f_46443_);
            }
            // The client only flips its shown locked flag. The tier, the item use and the packet
            // are left to the server.
            if (level.f_46443_) be.clientSetLocked(true);
            else {
                be.lockWith(lockItem.tier());
                // One key is used up even in creative.
                held.m_41774_(1);
                level.m_5594_(null, masterPos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1.0f, 1.5f);
                player.m_5661_(Component.m_237110_("alvidor.msg.door.locked_with_key", lockName), true);
                broadcast(level, masterPos, be);
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Plain open / close.
        if (level.f_46443_) clientPredict.run(); else serverToggle.run();
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Push a {@link DoorStatePacket} to every tracker of the door's chunk. */
    public static void broadcast(Level level, BlockPos masterPos, AbstractSlidingDoorBlockEntity be) {
        // isOpen and isLocked are read when the packet is built, so call this only after changing
        // the door's state.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(masterPos)),
                new DoorStatePacket(masterPos, be.isOpen(), be.isLocked()));
    }
}
