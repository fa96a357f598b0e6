/*
 * Carries friendly-faction settings both ways over one packet type. A client sends a single change
 * built by toggle or toggleOwn, naming a FactionId or one of the two OWN_ markers. The server
 * applies that change through FriendlyFactions and answers with sendTo, a full sync whose one
 * field is null and whose all list holds every friendly faction name plus the two own-hit flags.
 * handle tells the two directions apart by whether the context has a sending player.
 */
package com.alvidor.network;

import com.alvidor.client.gui.FriendlyFactionsState;
import com.alvidor.combat.FriendlyFactions;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class FriendlyFactionPacket {

    /**
     * A null value marks a full sync. On the wire it travels as an empty string, and decode turns
     * the empty string back into null.
     */
    public final String one; // faction id name, or OWN_*, or null = full sync
    public final boolean value;
    public final List<String> all;
    public final boolean hitOwnSquad;
    public final boolean hitOwnFaction;

    public static final String OWN_SQUAD = "@own_squad";
    public static final String OWN_FACTION = "@own_faction";

    private FriendlyFactionPacket(String one, boolean value,
                                  List<String> all, boolean hitOwnSquad, boolean hitOwnFaction) {
        this.one = one;
        this.value = value;
        this.all = all;
        this.hitOwnSquad = hitOwnSquad;
        this.hitOwnFaction = hitOwnFaction;
    }

    /** C2S: flip one named faction. */
    public static FriendlyFactionPacket toggle(FactionId f, boolean v) {
        return new FriendlyFactionPacket(f.name(), v, List.of(), false, false);
    }

    /** C2S: toggle own-squad or own-faction immunity. {@code which} = OWN_SQUAD / OWN_FACTION. */
    public static FriendlyFactionPacket toggleOwn(String which, boolean v) {
        // Toggle packets leave all empty and both hit flags false, because the server side of
        // handle reads only one and value.
        return new FriendlyFactionPacket(which, v, List.of(), false, false);
    }

    public static void encode(FriendlyFactionPacket m, FriendlyByteBuf buf) {
        buf.m_130070_(m.one == null ? "" : m.one);
        buf.writeBoolean(m.value);
        buf.m_130130_(m.all.size());
        for (String s : m.all) buf.m_130070_(s);
        buf.writeBoolean(m.hitOwnSquad);
        buf.writeBoolean(m.hitOwnFaction);
    }

    public static FriendlyFactionPacket decode(FriendlyByteBuf buf) {
        String one = buf.m_130277_();
        boolean v = buf.readBoolean();
        int n = buf.m_130242_();
        // The initial capacity is capped by the bytes left in the buffer. A declared count of
        // 1,000,000 with 40 readable bytes reserves room for only 40 entries, and the loop still
        // reads n strings.
        List<String> all = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes())));
        for (int i = 0; i < n; i++) all.add(buf.m_130277_());
        boolean hs = buf.readBoolean();
        boolean hf = buf.readBoolean();
        return new FriendlyFactionPacket(one.isEmpty() ? null : one, v, all, hs, hf);
    }

    /** Push the player's full friendly set + own flags to their client. */
    public static void sendTo(ServerPlayer p) {
        List<String> names = new ArrayList<>();
        for (FactionId f : FriendlyFactions.of(p)) names.add(f.name());
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new FriendlyFactionPacket(null, false, names,
                        FriendlyFactions.hitsOwnSquad(p),
                        FriendlyFactions.hitsOwnFaction(p)));
    }

    public static void handle(FriendlyFactionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) {
                if (msg.one == null) return; // cannot toggle without a target name
                if (OWN_SQUAD.equals(msg.one) || OWN_FACTION.equals(msg.one)) {
                    if (OWN_SQUAD.equals(msg.one)) {
                        FriendlyFactions.setHitsOwnSquad(sender, msg.value);
                    } else {
                        FriendlyFactions.setHitsOwnFaction(sender, msg.value);
                    }
                } else {
                    // An unknown faction name makes valueOf throw, and the packet is then dropped
                    // without a resync.
                    try {
                        FriendlyFactions.set(sender, FactionId.valueOf(msg.one), msg.value);
                    } catch (IllegalArgumentException ignored) {
                        return;
                    }
                }
                // Every accepted change is followed by a full sync, so the client mirrors the
                // state the server stored.
                sendTo(sender);
            } else {
                // No sender means the packet arrived on the client, where only the full-sync
                // fields are used.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        FriendlyFactionsState.receive(msg.all, msg.hitOwnSquad, msg.hitOwnFaction));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
