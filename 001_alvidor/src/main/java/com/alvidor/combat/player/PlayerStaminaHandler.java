package com.alvidor.combat.player;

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

/** Per-tick regeneration, client sync, logout eviction and pool resets for the
 *  Kenshi stamina meter (server side). */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerStaminaHandler {

    private PlayerStaminaHandler() {}

    /** Minimum change worth a packet. */
    private static final float SYNC_STEP = 1F;
    private static final int HEARTBEAT_TICKS = 20;

    /** Last values sent to each player. */
    private static final Map<UUID, Float> LAST_SENT = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> LAST_SENT_MAX = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in both phases. Handling only END keeps drain and regen to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer sp) {
            // While guarding, the guard drain replaces regeneration.
            if (BlockDefence.isBlocking(sp)
                    && BlockDefence.canBlock(sp)) {
                BlockDefence.tickGuardDrain(sp);
            } else {
                PlayerStamina.tick(sp, inCombat(sp));
            }
            // Regen just ran, so this reads the post-tick meter. Resync when
            // it moved by SYNC_STEP, the pool cap changed, it reached an
            // edge, or every second for drift safety.
            float cur = PlayerStamina.get(sp);
            float cap = PlayerStamina.max(sp);
            Float last = LAST_SENT.get(sp.m_20148_());
            Float lastMax = LAST_SENT_MAX.get(sp.m_20148_());
            // Hitting empty or full always syncs, even when the move was below SYNC_STEP, so the
            // client shows the exact edge value.
            boolean edge = cur <= 0F || cur >= cap;
            // Once per second at 20 ticks/s.
            boolean heartbeat = sp.f_19797_ % HEARTBEAT_TICKS == 0;
            // A missing last value after login or respawn forces an immediate send. The boxed
            // equals handles a missing lastMax.
            if (last == null || heartbeat || !Float.valueOf(cap).equals(lastMax)
                    || Math.abs(cur - last) >= SYNC_STEP
                    || (edge && !last.equals(cur))) {
                LAST_SENT.put(sp.m_20148_(), cur);
                LAST_SENT_MAX.put(sp.m_20148_(), cap);
                KenshiPackets.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new StaminaSyncPacket(cur, cap));
            }
        }
    }

    /** "In combat" lapses 30 s (600 ticks) after the player was last hurt. */
    private static boolean inCombat(ServerPlayer sp) {
        // A zero or negative value never counts as combat.
        return sp.m_21213_() > 0
                && sp.f_19797_ - sp.m_21213_() < 600L;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All three maps are cleared, so the next login starts at a full pool and sends a sync on
        // its first tick.
        PlayerStamina.evict(event.getEntity().m_20148_());
        LAST_SENT.remove(event.getEntity().m_20148_());
        LAST_SENT_MAX.remove(event.getEntity().m_20148_());
    }

    /** A fresh body: back at the cap. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        PlayerStamina.refill(event.getEntity());
        // Clearing the sent values makes the next tick sync the refilled pool at once.
        LAST_SENT.remove(event.getEntity().m_20148_());
        LAST_SENT_MAX.remove(event.getEntity().m_20148_());
    }
}
