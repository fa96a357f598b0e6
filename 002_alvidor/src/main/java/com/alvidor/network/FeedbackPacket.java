/*
 * Shows a message from the server on the client, through Notify, either in chat or above the
 * hotbar according to the overlay flag. Server code calls reply, which wraps the text in a packet
 * addressed to one player. encode and decode carry the text first and the flag second.
 */
package com.alvidor.network;

import com.alvidor.client.ui.Notify;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server → client: a message shown to the player.
 *
 * <p>{@code overlay}: false → chat, true → the line above the hotbar.
 */
public final class FeedbackPacket {

    private final Component text;
    private final boolean overlay;

    public FeedbackPacket(Component text, boolean overlay) {
        this.text = text;
        this.overlay = overlay;
    }

    /** No-op with a non-ServerPlayer. */
    public static void reply(Player p, Component text,
                             boolean overlay) {
        if (p instanceof ServerPlayer sp)
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new FeedbackPacket(text, overlay));
    }

    /** Shorthand with {@code overlay} off. */
    public static void reply(Player p, Component text) {
        reply(p, text, false);
    }

    public static void encode(FeedbackPacket p, FriendlyByteBuf b) {
        // The text is written before the flag, and decode must read them in that same order.
        b.m_130083_(p.text); b.writeBoolean(p.overlay);
    }
    public static FeedbackPacket decode(FriendlyByteBuf b) {
        return new FeedbackPacket(b.m_130238_(), b.readBoolean());
    }

    public static void handle(FeedbackPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Scheduling and the client-side run are left to KenshiPackets.onClient rather than
        // enqueued here, as the faction packets do.
        KenshiPackets.onClient(ctx, () -> Notify.serverReply(p.text, p.overlay));
    }
}
