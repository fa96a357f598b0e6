/*
 * Sends one player their whole war tab. sendTo builds the cards with WarTab.cards for that player
 * and sends them on KenshiPackets.CHANNEL to that player alone. encode writes the cards field by
 * field, and decode must read them back in exactly the same order and with the same string caps
 * (64, or 160 for journal lines). Any change to one side of this format has to be mirrored on the
 * other. handle passes the decoded list to WarScreen.
 */
package com.alvidor.war.view;

import com.alvidor.client.ui.war.WarScreen;
import com.alvidor.network.KenshiPackets;
import com.alvidor.war.Campaign;
import com.alvidor.war.Intel;
import com.alvidor.war.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server → client. The whole war tab, at most MAX cards. */
public final class WarTabPacket
{
    /**
     * encode keeps only the first 32 cards. WarTab.cards puts incoming cards first, so those
     * survive ahead of the player's own campaigns.
     */
    static final int MAX = 32;

    public final List<WarTab.Card> cards;

    public WarTabPacket(List<WarTab.Card> cards) { this.cards = cards; }

    public static void sendTo(ServerPlayer sp)
    {
        KenshiPackets.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> sp),
            new WarTabPacket(WarTab.cards(sp)));
    }

    public static void encode(WarTabPacket p, FriendlyByteBuf b)
    {
        // The clipped count is what gets written, so decode reads exactly n cards, not the list's
        // full size.
        int n = Math.min(MAX, p.cards.size());
        b.m_130130_(n);
        for (int i = 0; i < n; i++)
        {
            WarTab.Card c = p.cards.get(i);
            b.m_130077_(c.id());
            b.writeBoolean(c.incoming());
            b.m_130068_(c.kind());
            b.m_130072_(c.faction(), 64);
            b.m_130072_(c.who(), 64);
            b.m_130072_(c.target(), 64);
            b.m_130068_(c.stage());
            b.m_130130_(c.eta() + 1);       // -1 → 0 so it is a varint, not 5 bytes of 1s
            b.m_130130_(c.alive());
            b.m_130130_(c.start());
            b.m_130130_(c.wounded());
            b.m_130130_(c.loot());
            // The journal is sent as a count followed by that many strings, which decode uses to
            // size its loop.
            b.m_130130_(c.journal().size());
            for (String s : c.journal()) b.m_130072_(s, 160);
            // This presence flag comes before the intel fields. decode reads those fields only
            // when the flag is true.
            b.writeBoolean(c.intel() != null);
            if (c.intel() != null)
            {
                Intel t = c.intel();
                b.writeLong(t.tick());
                b.m_130130_(t.count());
                b.writeByte(t.strength());
                b.writeByte(t.armour());
                b.m_130130_(t.armed());
                b.m_130130_(t.machines());
                b.writeBoolean(t.siege());
            }
            b.writeBoolean(c.scouting());
        }
    }

    public static WarTabPacket decode(FriendlyByteBuf b)
    {
        int n = b.m_130242_();
        List<WarTab.Card> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
        {
            UUID id = b.m_130259_();
            boolean in = b.readBoolean();
            Campaign.Kind kind = b.m_130066_(Campaign.Kind.class);
            String faction = b.m_130136_(64);
            String who = b.m_130136_(64);
            String target = b.m_130136_(64);
            Stage stage = b.m_130066_(Stage.class);
            // This undoes encode's +1: a 0 on the wire becomes -1 (no ETA), and 13 becomes 12
            // seconds.
            int eta = b.m_130242_() - 1;
            int alive = b.m_130242_(), start = b.m_130242_(), wounded = b.m_130242_(), loot = b.m_130242_();
            int jn = b.m_130242_();
            List<String> j = new ArrayList<>(jn);
            for (int k = 0; k < jn; k++) j.add(b.m_130136_(160));
            Intel intel = null;
            // The Intel is rebuilt with the card's own id, because no separate id is sent. Java
            // evaluates arguments left to right, so the reads follow the wire order.
            if (b.readBoolean())
                intel = new Intel(id, b.readLong(), b.m_130242_(),
                    b.readByte(), b.readByte(), b.m_130242_(), b.m_130242_(), b.readBoolean());
            boolean scouting = b.readBoolean();
            out.add(new WarTab.Card(id, in, kind, faction, who, target, stage, eta, alive, start,
                wounded, loot, j, intel, scouting));
        }
        return new WarTabPacket(out);
    }

    public static void handle(WarTabPacket p, Supplier<NetworkEvent.Context> ctx)
    {
        // The decoded cards go to WarScreen.receive through KenshiPackets.onClient.
        KenshiPackets.onClient(ctx, () ->
            WarScreen.receive(p.cards));
    }
}
