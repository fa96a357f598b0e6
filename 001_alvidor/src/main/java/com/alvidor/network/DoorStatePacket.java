/*
 * Copies a sliding door's server-side open target and lock flag to clients. The server builds the
 * packet; on receipt, the client looks up the block entity at the position and overwrites both
 * values.
 */
package com.alvidor.network;

import com.alvidor.block.door.AbstractSlidingDoorBlockEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client sync for the sliding-door block entity: its open
 * target and its lock state.
 */
public final class DoorStatePacket {

    public final BlockPos pos;
    public final boolean isOpen;
    public final boolean isLocked;

    public DoorStatePacket(BlockPos pos, boolean isOpen, boolean isLocked) {
        this.pos = pos;
        this.isOpen = isOpen;
        this.isLocked = isLocked;
    }

    public static void encode(DoorStatePacket pkt, FriendlyByteBuf buf) {
        // Field order here must match decode, which reads the position, then isOpen, then
        // isLocked.
        buf.m_130064_(pkt.pos);
        buf.writeBoolean(pkt.isOpen);
        buf.writeBoolean(pkt.isLocked);
    }

    public static DoorStatePacket decode(FriendlyByteBuf buf) {
        return new DoorStatePacket(buf.m_130135_(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(DoorStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The client work sits behind DistExecutor so a dedicated server never runs handleClient,
        // which touches the Minecraft client class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> handleClient(pkt)));
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(DoorStatePacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // If f_91073_ is null the packet is dropped. A block entity at pos that is not a sliding
        // door is ignored in the same way.
        if (mc.f_91073_ == null) return;
        if (mc.f_91073_.m_7702_(pkt.pos) instanceof AbstractSlidingDoorBlockEntity be) {
            // Mirror the server's open target and lock state.
            be.targetOpen  = pkt.isOpen;
            be.clientSetLocked(pkt.isLocked);
        }
    }
}
