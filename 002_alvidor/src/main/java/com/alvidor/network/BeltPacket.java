/*
 * Carries one entity's belt, meaning the selected slot and its stacks, from the server to clients.
 * There the handler passes them to ClientBelts.set on the client side only.
 */
package com.alvidor.network;

import com.alvidor.client.ClientBelts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The belt's contents and selected slot for one entity, pushed to clients. The
 * whole belt travels in one packet; at most nine stacks are read back.
 */
public final class BeltPacket {

    final int entityId;
    final int selected;
    final ItemStack[] items;

    public BeltPacket(final int entityId, final int selected, final ItemStack[] items) {
        this.entityId = entityId;
        this.selected = selected;
        this.items = items;
    }

    /**
     * The selected slot and the stack count each go out as a single byte, followed by every stack
     * in order.
     */
    public static void encode(final BeltPacket pkt, final FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.writeByte(pkt.selected);
        buf.writeByte(pkt.items.length);
        for (final ItemStack stack : pkt.items) buf.m_130055_(stack);
    }

    public static BeltPacket decode(final FriendlyByteBuf buf) {
        final int id = buf.m_130242_();
        final int selected = buf.readByte();
        // The count is capped at nine, so the array never holds more than nine stacks, while a
        // count of 4 gives four.
        final int count = Math.min(9, buf.readByte());
        final ItemStack[] items = new ItemStack[count];
        for (int i = 0; i < count; i++) items[i] = buf.m_130267_();
        return new BeltPacket(id, selected, items);
    }

    public static void handle(final BeltPacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the update only on the client, and enqueueWork puts it on the main
        // thread rather than the network thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientBelts.set(pkt.entityId, pkt.selected, pkt.items)
        ));
        ctx.get().setPacketHandled(true);
    }
}
