/*
 * Carries a player's current emote from server to client: encode writes the player id and the
 * emote shifted up by one, decode shifts it back, and handle queues a ClientEmotes update on the
 * main thread that runs only on the client dist.
 */
package com.alvidor.network;

import com.alvidor.client.cosmetic.ClientEmotes;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -&gt; client: the current emote of a player.
 */
public record EmoteStatePacket(UUID player, int emote) {

    /** Stored as (emote+1) so -1 ships as 0 in the var-int. */
    public static void encode(EmoteStatePacket p, FriendlyByteBuf b) {
        b.m_130077_(p.player); b.m_130130_(p.emote + 1);
    }
    public static EmoteStatePacket decode(FriendlyByteBuf b) {
        // Subtracting 1 undoes the shift in encode, e.g. a shipped 0 decodes to emote -1 and a
        // shipped 4 to emote 3.
        return new EmoteStatePacket(b.m_130259_(), b.m_130242_() - 1);
    }

    public static void handle(EmoteStatePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientEmotes.accept(p.player(), p.emote())));
        ctx.get().setPacketHandled(true);
    }
}
