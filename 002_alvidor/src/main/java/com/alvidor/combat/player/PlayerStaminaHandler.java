package com.alvidor.combat.player;

import com.alvidor.combat.DodgeRoll;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StaminaSyncPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side stamina tick driver for players (see {@link Stamina}).
 *
 * <p>Also sends stamina client-sync packets so the HUD knows how
 * much is left. To avoid sending every tick, packets go out when
 * stamina moves by at least {@link #SYNC_STEP}, when the maximum
 * changes, on reaching zero or the cap, and as a periodic heartbeat
 * (every {@link #HEARTBEAT_TICKS} ticks).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerStaminaHandler {
    private PlayerStaminaHandler() {}

    /** Last stamina value sent to each player's client, by UUID. */
    private static final Map<UUID, Float> LAST_SENT = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> LAST_SENT_MAX = new ConcurrentHashMap<>();

    /** Re-sync to the client whenever stamina moves by at least this much. */
    private static final float SYNC_STEP = 1.0f;
    /** Re-sync every N ticks regardless of change magnitude (heartbeat). */
    private static final int HEARTBEAT_TICKS = 20;

    /**
     * Only the END phase on server players does anything. Client copies and the START phase return
     * at once.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // A held block that drains the guard replaces the normal stamina tick.
        if (BlockDefence.isBlocking(sp)) {
            // The guard drain replaces the regular tick only when the player can still block and
            // the drain reports success. Otherwise stamina ticks normally even while blocking.
            if (BlockDefence.canBlock(sp)
                    && BlockDefence.tickGuardDrain(sp)) {
                // held: no regular stamina tick this tick
            } else {
                Stamina.tick(sp, inCombat(sp));
            }
        } else {
            Stamina.tick(sp, inCombat(sp));
        }
        // The sprint cost applies every tick, whether or not the player is blocking.
        Stamina.tickSprint(sp, sp.m_20142_());

        float cur = Stamina.get(sp);
        float cap = Stamina.max(sp);
        Float last = LAST_SENT.get(sp.m_20148_());
        Float lastMax = LAST_SENT_MAX.get(sp.m_20148_());
        // A missing baseline counts as changed, so the first tick after login or respawn always
        // sends.
        boolean maxChanged = lastMax == null || !lastMax.equals(cap);

        // This lets a final step smaller than SYNC_STEP reach the client. For example, 0.4
        // dropping to 0.0 would otherwise wait for the heartbeat.
        boolean edge = cur <= 0f || cur >= cap;
        // This fires on every 20th tick of the player's counter, about once per second at 20 ticks
        // per second.
        boolean heartbeat = (sp.f_19797_ % HEARTBEAT_TICKS) == 0;

        // Send a packet if:
        //  - 1st send (no baseline)
        //  - heartbeat tick fires
        //  - max changed
        //  - moved by at least SYNC_STEP since last send
        //  - at zero / cap with a value different from the last one sent
        if (last == null
                || heartbeat
                || maxChanged
                || Math.abs(cur - last) >= SYNC_STEP
                || (edge && !last.equals(cur))) {
            // Both baselines change only when a packet goes out. Movement is therefore measured
            // from what the client last received, not from the previous tick.
            LAST_SENT.put(sp.m_20148_(), cur);
            LAST_SENT_MAX.put(sp.m_20148_(), cap);
            KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new StaminaSyncPacket(cur, cap));
        }
    }

    /** Combat = the player has exchanged blows recently. */
    private static boolean inCombat(ServerPlayer sp) {
        return Stamina.exchangedBlows(sp);
    }

    // Cleanup cached state on disconnect & refill on respawn.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Every per-UUID map has to be cleared here, or entries pile up for each player who ever
        // joined.
        Stamina.evict(event.getEntity().m_20148_());
        DodgeRoll.forget(event.getEntity().m_20148_());
        LAST_SENT.remove(event.getEntity().m_20148_());
        LAST_SENT_MAX.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Stamina.refill(event.getEntity());
        // Clearing the baselines forces a full sync of the refilled value on the next tick.
        LAST_SENT.remove(event.getEntity().m_20148_());
        LAST_SENT_MAX.remove(event.getEntity().m_20148_());
    }
}
