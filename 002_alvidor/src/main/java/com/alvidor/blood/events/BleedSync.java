/*
 * Runs on server player ticks and broadcasts a player's packed bleed state to tracking clients
 * only when it differs from the last value sent. The NEXT key limits checks to one every 20 ticks,
 * and the SENT key stores the last broadcast value. Login handling acts on both keys. A new viewer
 * gets the target's levels directly, and this send does not change SENT.
 */
package com.alvidor.blood.events;

import com.alvidor.blood.BleedLevels;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.FirstAid;
import com.alvidor.network.BleedSyncPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends each player's packed bleed levels to tracking clients at most once per second,
 * and only when they changed. A viewer that starts tracking a player gets the current
 * levels at once.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BleedSync {

    private BleedSync() {
    }

    private static final String SENT = "alvidor_bleed_sent";
    private static final String NEXT = "alvidor_bleed_next";

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase and only ServerPlayer instances, so each player is checked
        // once per tick on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long now = player.m_9236_().m_46467_();
        if (now < data.m_128454_(NEXT)) {
            return;
        }
        // NEXT moves 20 ticks ahead before the comparison, so the once-per-second limit applies
        // whether or not anything is sent.
        data.m_128356_(NEXT, now + 20);
        int levels = levels(player);
        // Sends when SENT has never been stored or differs from the new value. SENT is written
        // first, so the next check compares against what was just broadcast.
        if (!data.m_128441_(SENT) || data.m_128451_(SENT) != levels) {
            data.m_128405_(SENT, levels);
            KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player),
                    new BleedSyncPacket(player.m_19879_(), levels));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Persistent data can outlive a session, so both keys are reset at login. Otherwise an old
        // SENT could block the first broadcast, or an old NEXT could delay it.
        event.getEntity().getPersistentData().m_128473_(SENT);
        event.getEntity().getPersistentData().m_128473_(NEXT);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new BleedSyncPacket(target.m_19879_(), levels(target)));
        }
    }

    /** Creative/spectator bodies hold no bleeding. */
    private static int levels(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) {
            return 0;
        }
        // pack returns 0 for missing or dead health data and for a multiplier at or below zero.
        return BleedLevels.pack(BodyRules.limbs(player), FirstAid.bleedMult(player));
    }
}
