/*
 * Carries one hunger value to the client, where PlayerHunger.setClient stores it from the queued
 * main-thread task.
 */
package com.alvidor.network;

import com.alvidor.character.PlayerHunger;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PlayerHungerPacket(int value) {
    public static void encode(PlayerHungerPacket p, FriendlyByteBuf buf) {
        // Only the low eight bits travel and decode reads them unsigned, so the client always sees
        // 0 to 255; a value of 300 would arrive as 44.
        buf.writeByte(p.value);
    }

    public static PlayerHungerPacket decode(FriendlyByteBuf buf) {
        return new PlayerHungerPacket(buf.readUnsignedByte() );
    }

    public static void handle(PlayerHungerPacket p,
                              Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> PlayerHunger.setClient(p.value));
        ctx.get().setPacketHandled(true);
    }
}
