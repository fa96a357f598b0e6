package com.alvidor.combat.player;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side owner of each player's installed prosthetics, stored as a small
 * NBT list on the player. The {@link ProstheticContainer} handed to the UI
 * syncs limb changes back to the player.
 */
public final class PlayerProstheticState {

    private static final String NBT_KEY = "kenshiProsthetics";

    private PlayerProstheticState() {}

    /** In-memory cache while a player is online. */
    private static final Map<UUID, ItemStack[]> CACHE = new ConcurrentHashMap<>();

    public static ItemStack[] get(Player player) {
        return CACHE.computeIfAbsent(player.m_20148_(), id -> load(player));
    }

    private static ItemStack[] load(Player player) {
        // Four slots. The client mirror uses the same count.
        ItemStack[] arr = {ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_};
        // 10 = compound tag type
        ListTag list = player.getPersistentData()
                .m_128437_(NBT_KEY, 10);
        // Slots beyond our array are ignored.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.m_128728_(i);
            // Reading the byte as unsigned turns negative values into 128–255, which the bounds
            // check drops instead of producing a negative index.
            int idx = slotTag.m_128445_("Slot") & 0xFF;
            if (idx < arr.length) {
                // A repeated slot number overwrites the earlier entry.
                arr[idx] = ItemStack.m_41712_(slotTag);
            }
        }
        return arr;
    }

    public static void persist(Player player) {
        // Without a cached array there is nothing to write, and the stored list is left untouched.
        ItemStack[] arr = CACHE.get(player.m_20148_());
        if (arr == null) return;
        ListTag list = new ListTag();
        for (int i = 0; i < arr.length; i++) {
            // Empty slots are not stored. Loading fills any absent slot with the empty stack.
            if (arr[i].m_41619_()) continue;
            CompoundTag slotTag = arr[i].m_41739_(new CompoundTag());
            slotTag.m_128344_("Slot", (byte) i);
            list.add(slotTag);
        }
        // Replaces the whole list, so removed prosthetics disappear from NBT.
        player.getPersistentData().m_128365_(NBT_KEY, list);
    }

    public static void evict(UUID id) {
        CACHE.remove(id);
    }

    /** Empties every prosthetic slot and persists the result. */
    public static void clear(ServerPlayer player) {
        // Calling get first guarantees a cached array, so the in-place edits are what persist
        // writes.
        ItemStack[] arr = get(player);
        for (int i = 0; i < arr.length; i++) {
            arr[i] = ItemStack.f_41583_;
        }
        persist(player);
    }

    /** The UI binding: live cache, persistence, limb sync and visibility broadcast. */
    public static ProstheticContainer containerFor(ServerPlayer player) {
        // The suppliers read the cache on every call rather than capturing the array, so they see
        // a reload after eviction.
        return new ProstheticContainer(
                () -> get(player),
                () -> PlayerLimbState.get(player),
                limbs -> {
                    // Limb data is stored and saved first. Then prosthetics are saved, the owner
                    // is synced, and other players are told.
                    PlayerLimbState.set(player, limbs);
                    persist(player);
                    KenshiPackets.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new PlayerLimbSyncPacket(limbs.toNbt(), -1));
                    PlayerLimbHandler.broadcastLimbVisibility(player, limbs);
                });
    }

    /** Client-side inert mirror for menu construction. */
    public static ProstheticContainer clientContainer() {
        ItemStack[] local = {ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_};
        // The callback discards changes and the array is private to this container, so nothing
        // reaches the server.
        return new ProstheticContainer(() -> local,
                LimbHealthData::standard, l -> { });
    }
}
