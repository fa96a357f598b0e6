package com.alvidor.territory;

import com.alvidor.network.KenshiPackets;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Slows block breaking for players standing on ground they may not modify. The server checks each
 * player periodically (creative and spectator players are never foreign) and syncs a foreign flag to that
 * player's client, since breaking is predicted client-side and both sides must scale the speed alike. */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class ForeignGround {
    private ForeignGround() {}

    /** Break-speed multiplier while standing on ground you may not modify. */
    public static final float SLOWDOWN = 0.1f;

    /** Ticks between foreignness checks for each player. */
    private static final int CHECK_TICKS = 20;

    /** Server side: players currently standing on foreign ground. */
    private static final Set<UUID> SERVER =
            ConcurrentHashMap.newKeySet();
    /**
     * The one flag this client holds for its own player; set by the packet handler, read by
     * break-speed events.
     */
    private static volatile boolean clientForeign = false;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp)) return;
        // Stagger by entity id so players aren't all checked on the same tick.
        if ((sp.f_19797_ + sp.m_19879_()) % CHECK_TICKS != 0) return;
        boolean foreign = !sp.m_7500_() && !sp.m_5833_()
                && !Territories.canModify(sp.m_284548_(), sp, sp.m_20183_());
        boolean was = SERVER.contains(sp.m_20148_());
        // Packets go only on a change, so the client keeps the last state it was sent.
        if (foreign == was) return;
        if (foreign) SERVER.add(sp.m_20148_()); else SERVER.remove(sp.m_20148_());
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp), new Packet(foreign));
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player p = event.getEntity();
        // Runs on both sides: the client reads the synced flag, the server its own set.
        if (p.m_7500_()) return;
        if (isForeign(p)) event.setNewSpeed(event.getNewSpeed() * SLOWDOWN);
    }

    public static boolean isForeign(Player p) {
        // Client side reads the synced flag; server side reads the set for this player.
        return p.m_9236_().m_5776_() ? clientForeign : SERVER.contains(p.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cleared on logout so that on rejoin was is false and a foreign player gets a fresh
        // packet.
        SERVER.remove(event.getEntity().m_20148_());
    }

    /** Clears the client's foreign flag. */
    public static void clientReset() { clientForeign = false; }

    public record Packet(boolean foreign) {
        public static void encode(Packet m, FriendlyByteBuf buf) {
            buf.writeBoolean(m.foreign);
        }
        public static Packet decode(FriendlyByteBuf buf) {
            return new Packet(buf.readBoolean());
        }
        public static void handle(Packet m, Supplier<NetworkEvent.Context> ctx) {
            // The flag is written on the main thread through enqueueWork; the packet is marked
            // handled at once.
            ctx.get().enqueueWork(() -> clientForeign = m.foreign);
            ctx.get().setPacketHandled(true);
        }
    }
}
