package com.alvidor.territory;

import com.alvidor.network.KenshiPackets;
import com.alvidor.pvp.PvpRules;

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

/**
 * Ломание блоков на чужой земле замедлено до {@link #SLOWDOWN} от обычного.
 * Чужая ли земля, решает сервер раз в {@link #CHECK_TICKS} тиков и при
 * изменении сообщает клиенту пакетом.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class ForeignGround {

    private ForeignGround() {}

    /** Множитель скорости ломания на чужой земле. */
    public static final float SLOWDOWN = 0.1f;

    private static final int CHECK_TICKS = 20;

    /** Игроки, стоящие сейчас на чужой земле (сервер). */
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();

    /** Клиентский флаг, приходит пакетом с сервера. */
    private static volatile boolean clientForeign;

    /**
     * Серверная проверка: раз в {@link #CHECK_TICKS} тиков пересчитать,
     * на чужой ли земле игрок, и при изменении отправить ему пакет.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Only the END phase is used, so the check runs once per tick, not twice.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        // Adding the entity id spreads checks across ticks. Players with ids 5 and 6 are checked
        // on different ticks.
        if ((sp.f_19797_ + sp.m_19879_()) % CHECK_TICKS != 0) return;

        // Creative and spectator players never count as foreign, and neither does open abandoned
        // land.
        boolean foreign = !sp.m_7500_() && !sp.m_5833_()
                && !Territories.canModify(sp.m_284548_(), sp, sp.m_20183_())
                && !PvpRules.abandonedOpen(sp.m_284548_(), sp.m_20183_());
        boolean was = SERVER.contains(sp.m_20148_());
        // A packet goes out only on change, so the client flag holds until the next change.
        if (foreign == was) return;
        if (foreign) SERVER.add(sp.m_20148_()); else SERVER.remove(sp.m_20148_());
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new Packet(foreign));
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        Player p = e.getEntity();
        // Creative players skip the slowdown even on the client, where the flag may still be set.
        if (p.m_7500_()) return;
        // With SLOWDOWN 0.1, breaking takes ten times as long.
        if (isForeign(p)) e.setNewSpeed(e.getNewSpeed() * SLOWDOWN);
    }

    public static boolean isForeign(Player p) {
        // On the client the flag from the last packet is used; on the server, the set is used.
        return p.m_9236_().m_5776_() ? clientForeign : SERVER.contains(p.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Clearing on logout makes a rejoining player start as not foreign, so a packet is sent
        // again if needed.
        SERVER.remove(e.getEntity().m_20148_());
    }

    /** Сбросить клиентский флаг. */
    public static void clientReset() { clientForeign = false; }

    /** Сервер → клиент: стоит ли игрок на чужой земле. */
    public record Packet(boolean foreign) {
        public static void encode(Packet m, FriendlyByteBuf buf) { buf.writeBoolean(m.foreign); }
        public static Packet decode(FriendlyByteBuf buf) { return new Packet(buf.readBoolean()); }
        public static void handle(Packet m, Supplier<NetworkEvent.Context> ctx) {
            // The flag is set from the queued task, not directly in the network handler.
            ctx.get().enqueueWork(() -> clientForeign = m.foreign);
            ctx.get().setPacketHandled(true);
        }
    }
}
