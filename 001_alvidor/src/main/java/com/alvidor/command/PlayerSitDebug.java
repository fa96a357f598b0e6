/*
 * Keeps a set of players in a debug sit state, keyed by UUID. Each server tick it forces a flagged
 * player's pose to sitting. The flag stays set until the player's own movement clears it.
 */
package com.alvidor.command;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerSitDebug {
    private PlayerSitDebug() {}

    /** UUIDs of players currently in debug-sit state. */
    private static final Set<UUID> SITTING =
            java.util.concurrent.ConcurrentHashMap.<UUID>newKeySet();

    /**
     * Flips membership and returns the new state, so true means the player was just added and is
     * now sitting.
     */
    static boolean toggle(UUID id) {
        boolean nowSitting = !SITTING.contains(id);
        if (nowSitting) SITTING.add(id); else SITTING.remove(id);
        return nowSitting;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both phases, and acting only on END sets the pose once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Client-side player instances are skipped, so only the server copy is posed.
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (!SITTING.contains(sp.m_20148_())) return;
        // Self-clear: moving, crouching or swimming ends the debug sit.
        boolean moved = sp.m_20184_().m_165925_() > 0.003;
        boolean swimming = sp.m_6047_() || sp.m_6069_();
        if (moved || swimming) { SITTING.remove(sp.m_20148_()); return; }
        // The pose is reapplied every tick while the flag holds.
        sp.m_20124_(Pose.SITTING);
    }
}
