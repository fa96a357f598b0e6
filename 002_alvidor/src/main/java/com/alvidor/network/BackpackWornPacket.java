package com.alvidor.network;

import com.alvidor.client.layer.BackpackLayer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Бродкаст надетого рюкзака (S2C): какой рюкзак сейчас на юните (тип или -1).
 * Клиентский слой {@link BackpackLayer} рисует его.
 */
public record BackpackWornPacket(int entityId, int type) {

    /**
     * Type 3 goes out as 4, and -1 as 0.
     */
    public static void encode(BackpackWornPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.entityId);
        b.m_130130_(p.type + 1); // -1 смещаем в 0, чтобы VarInt оставался коротким
    }

    public static BackpackWornPacket decode(FriendlyByteBuf b) {
        // Subtracting one restores the original type, so 0 on the wire means no backpack.
        return new BackpackWornPacket(b.m_130242_(), b.m_130242_() - 1);
    }

    public static void handle(BackpackWornPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> BackpackLayer.set(p.entityId, p.type));
    }
}
