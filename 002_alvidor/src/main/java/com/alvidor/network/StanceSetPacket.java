package com.alvidor.network;

import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.PolityStances;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client → server: set this player's standing stance toward a target. The server sets it through the
 * polity stances, reports a refusal, and re-sends the relation picture so the affected row refreshes. */
public final class StanceSetPacket {

    private final UUID target;
    /**
     * The ordinal goes over the wire, so reordering the Stance constants changes what existing
     * values mean.
     */
    private final byte stance; // PlayerStances.Stance ordinal

    public StanceSetPacket(UUID target, PlayerStances.Stance s) {
        this.target = target;
        this.stance = (byte) s.ordinal();
    }

    /**
     * The raw byte is kept unchecked here so that handle can range-check it before indexing.
     */
    private StanceSetPacket(UUID target, byte stance) {
        this.target = target;
        this.stance = stance;
    }

    public static void encode(StanceSetPacket p, FriendlyByteBuf buf) { buf.m_130077_(p.target); buf.writeByte(p.stance); }
    public static StanceSetPacket decode(FriendlyByteBuf buf) { return new StanceSetPacket(buf.m_130259_(), buf.readByte()); }

    public static void handle(StanceSetPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            PlayerStances.Stance[] vs = PlayerStances.Stance.values();
            // Out-of-range bytes, negatives included, are dropped silently.
            if (p.stance < 0 || p.stance >= vs.length) return;
            Component refusal = PolityStances.set(sp, p.target, vs[p.stance]);
            // A null refusal means the stance was set.
            if (refusal != null) FeedbackPacket.reply(sp, refusal);
            // Re-send the relation picture so the row reflects the current state, also after a refusal.
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    DiplomacyRequestPacket.gather(sp.m_284548_(), sp.m_20148_()));
        });
        ctx.get().setPacketHandled(true);
    }
}
