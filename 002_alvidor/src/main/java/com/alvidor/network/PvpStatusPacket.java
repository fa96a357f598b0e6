/*
 * Sends a snapshot of a player's and their country's PvP state from the server to the client.
 * Encode and decode walk the eleven record fields in one fixed order. Each nullable Component is
 * preceded by a presence boolean, and the city list is preceded by its count. Any change to the
 * field order must be made in both methods. The handler stores the decoded record through
 * PvpClientState.set.
 */
package com.alvidor.network;

import com.alvidor.client.PvpClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Сервер → клиент: текущий PvP-статус игрока и его страны. */
public record PvpStatusPacket(
        int mode,
        boolean pvp,
        boolean factionPvp,
        boolean canCommand,
        long minLeftMs,
        long fightLeftMs,
        @Nullable Component campaign,
        List<String> cities,
        @Nullable Component notice,
        long minPvpMs,
        long cooldownMs
) {
    public static void encode(PvpStatusPacket p, FriendlyByteBuf b) {
        b.writeByte(p.mode);
        b.writeBoolean(p.pvp);
        b.writeBoolean(p.factionPvp);
        b.writeBoolean(p.canCommand);
        b.m_130103_(p.minLeftMs);
        b.m_130103_(p.fightLeftMs);
        // A true flag means a Component follows; false means nothing follows, and decode then sets
        // campaign to null.
        b.writeBoolean(p.campaign != null);
        if (p.campaign != null) b.m_130083_(p.campaign);
        // Encode writes the capped count, so a list of 300 cities sends only the first 256. Decode
        // applies the same 256 cap, and each name uses a length limit of 128 on both sides.
        int n = Math.min(p.cities.size(), 256); // порог от вранья в размере
        b.m_130130_(n);
        for (int i = 0; i < n; i++) b.m_130072_(p.cities.get(i), 128);
        // The notice uses the same presence-flag scheme as campaign.
        b.writeBoolean(p.notice != null);
        if (p.notice != null) b.m_130083_(p.notice);
        b.m_130103_(p.minPvpMs);
        b.m_130103_(p.cooldownMs);
    }

    public static PvpStatusPacket decode(FriendlyByteBuf b) {
        int mode = b.readByte();
        boolean pvp = b.readBoolean();
        boolean fpvp = b.readBoolean();
        boolean cmd = b.readBoolean();
        long minLeft = b.m_130258_();
        long fightLeft = b.m_130258_();
        Component campaign;
        if (b.readBoolean()) {
            campaign = b.m_130238_();
        } else {
            campaign = null;
        }
        // This cap mirrors the one in encode, so a well-formed buffer is read exactly as far as it
        // was written.
        int n = Math.min(b.m_130242_(), 256);
        List<String> cities = new ArrayList<>(n);
        for (int i = 0; i < n; i++) cities.add(b.m_130136_(128));
        Component notice;
        if (b.readBoolean()) {
            notice = b.m_130238_();
        } else {
            notice = null;
        }
        // The last two reads run in argument order, left to right, so minPvpMs is read before
        // cooldownMs, which matches encode.
        return new PvpStatusPacket(mode, pvp, fpvp, cmd, minLeft, fightLeft, campaign,
                cities, notice, b.m_130258_(), b.m_130258_());
    }

    public static void handle(PvpStatusPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> PvpClientState.set(p));
    }
}
