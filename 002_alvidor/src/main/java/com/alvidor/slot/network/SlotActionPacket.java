/*
 * Carries a slot-machine action from a client to the server as an entity id plus a one-byte action
 * code. handle runs the work on the server thread, looks the entity up in the sender's level,
 * drops requests from senders that are too far away, and forwards the action to the machine.
 */
package com.alvidor.slot.network;

import com.alvidor.slot.SlotMachineEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server interaction with a slot machine: bet up/down, or pull. The entity id is resolved
 * server-side and the sender must be within reach (6 blocks) of the machine.
 */
public final class SlotActionPacket {

    /**
     * The codes travel as a raw byte, so both sides must agree on these values.
     */
    public static final byte BET_UP = 0;
    public static final byte BET_DOWN = 1;
    public static final byte PULL = 2;

    private final int entityId;
    private final byte action;

    public SlotActionPacket(int entityId, byte action) {
        this.entityId = entityId;
        this.action = action;
    }

    public static void encode(SlotActionPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeByte(p.action);
    }

    public static SlotActionPacket decode(FriendlyByteBuf buf) {
        return new SlotActionPacket(buf.m_130242_(), buf.readByte());
    }

    public static void handle(SlotActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            Entity e = sender.m_284548_().m_6815_(p.entityId);
            // Stops unless the id names a slot machine and the sender's m_20280_ value is at most
            // 36 (6 × 6).
            if (!(e instanceof SlotMachineEntity m) || sender.m_20280_(m) > 36.0D) return;
            // A byte other than the three codes matches no case and is silently ignored.
            switch (p.action) {
                case BET_UP -> m.changeBet(sender, true);
                case BET_DOWN -> m.changeBet(sender, false);
                case PULL -> m.pull(sender);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
