/*
 * Client-to-server packet carrying one boolean. On the server thread it passes that flag to
 * `PlayerRaceState.setWantsKeepModel` for the sending player, and ignores the packet when there is
 * no sender player.
 */
package com.alvidor.network;

import com.alvidor.limbo.PlayerRaceState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SetRaceModelChoicePacket {
    public final boolean keep;

    public SetRaceModelChoicePacket(boolean keep) {
        this.keep = keep;
    }

    public static void encode(SetRaceModelChoicePacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.keep);
    }

    public static SetRaceModelChoicePacket decode(FriendlyByteBuf buf) {
        return new SetRaceModelChoicePacket(buf.readBoolean());
    }

    public static void handle(SetRaceModelChoicePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            PlayerRaceState.setWantsKeepModel(player, pkt.keep);
        });
        ctx.get().setPacketHandled(true);
    }
}
