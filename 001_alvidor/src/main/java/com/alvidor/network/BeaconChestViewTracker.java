package com.alvidor.network;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Tracks which players currently have a remote chest view open via the
 * beacon. Subscribes to {@link PlayerContainerEvent.Close} so that when the
 * chest container closes, a fresh {@code BeaconScreenOpenPacket} is built and
 * sent so the beacon screen reopens on tab 3.
 *
 * <p>This is an in-memory set; {@link #clearAll} empties it.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeaconChestViewTracker {

    private BeaconChestViewTracker() {}

    /**
     * Holds player ids. Each mark is consumed by at most one chest close.
     */
    private static final Set<UUID> VIEWING = ConcurrentHashMap.newKeySet();

    /**
     * After this, no pending chest close reopens the beacon screen.
     */
    public static void clearAll() {
        VIEWING.clear();
    }

    /** Mark {@code player} as currently viewing a remote chest via the beacon. */
    static void markViewing(UUID player) {
        VIEWING.add(player);
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        // Closes that are not server-side, or not of a ChestMenu, leave any mark in place.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getContainer() instanceof ChestMenu)) return;
        // The remove is also the check. Only a chest closed after markViewing reopens the screen,
        // and only once per mark.
        if (!VIEWING.remove(sp.m_20148_())) return;

        BeaconScreenOpenPacket snapshot = BeaconScreenOpenPacket.build(sp);
        if (snapshot == null) return;
        // Tab 3 is where the beacon screen returns after a remote chest closes.
        snapshot.preferredTab = 3;
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), snapshot);
    }
}
